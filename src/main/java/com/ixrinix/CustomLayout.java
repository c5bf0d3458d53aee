/*
 * A RelativeLayout that also serves as a Picasso Target, so an image Picasso loads becomes the
 * layout's background. A load that fails or has not started yet leaves the current background
 * unchanged.
 */
package com.ixrinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CustomLayout extends RelativeLayout implements Target {

    public CustomLayout(Context context) {
        super(context);
    }

    public CustomLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomLayout(Context context, AttributeSet attr, int style) {
        super(context, attr, style);

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable. Both branches wrap the bitmap with this view's Resources, so the
        // drawable takes the display density.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackgroundDrawable(new BitmapDrawable(this.getResources(), bitmap));
        } else {
            this.setBackground(new BitmapDrawable(this.getResources(), bitmap));
        }
    }

    /**
     * This and onPrepareLoad are left empty, so neither a placeholder nor an error drawable is
     * ever shown.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
