/*
 * Shows an output level as a horizontal meter: the inactive bitmap is drawn in full, with the
 * active bitmap over it clipped to the drawn level's share of its width. setLevel only sets a
 * target. A running animation thread moves the drawn level toward that target about 60 times a
 * second and posts redraws through the handler. Stopping or restarting the animation joins that
 * thread and resets both levels to zero.
 */
package com.ixrinix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ixrinix.R;

public class OutputLevelView extends View {
    /**
     * Created with the view, so it is bound to the looper of the thread that builds the view, and
     * redraws posted from the animation thread run there.
     */
    private Handler mHandler = new Handler();
    private Paint mPaint;

    private Bitmap mInactive;

    private Bitmap mActive;

    private OutputLevelAnimation mOutputLevelAnimation;
    private volatile float mLevel;
    private float mDrawLevel;

    public OutputLevelView(Context context) {
        super(context);
        init();
    }

    public OutputLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mInactive = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.equalizer_inactive);
        mActive = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.equalizer_active);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(mInactive, 0, 0, mPaint);
        // With an active bitmap 200 px wide and a drawn level of 0.5, only the left 100 px of the
        // active bitmap show.
        canvas.clipRect(0, 0, (int)(mActive.getWidth() * mDrawLevel), getHeight(), Region.Op.INTERSECT);
        canvas.drawBitmap(mActive, 0, 0, mPaint);
    }

    public void setLevel(float level) {
        // Volatile so the animation thread sees the new target; the drawn level does not change
        // here.
        mLevel = level;
    }

    // Steps the drawn level toward the target level and requests a redraw on each frame.
    private class OutputLevelAnimation extends Thread {
        private static final int TARGET_FPS = 16;
        private static final long DURATION = 250;

        private volatile boolean mDone;

        private float mOrig;

        private Runnable mInvalidate = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };

        public void kill() {
            mDone = true;
            try {
                // Waits for the loop to exit before the reset, so the thread cannot step the drawn
                // level away from zero afterward.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDrawLevel = mLevel = 0.0f;
            mHandler.post(mInvalidate);
        }

        @Override
        public void run() {
            long ts = System.currentTimeMillis();
            while (!mDone) {
                long nowTs = System.currentTimeMillis();
                long diff = nowTs - ts;
                // Paces frames at 16 ms: if 5 ms have passed, it sleeps 11 ms; a late frame runs
                // at once.
                if (diff < 1000 / 60) {
                    try {
                        Thread.sleep(1000 / 60 - diff);
                    } catch (InterruptedException e) {

                    }
                    ts = System.currentTimeMillis();
                } else {
                    ts = nowTs;
                }

                if (mDrawLevel < mLevel) {
                    // At 0.05 a frame, going from 0 to 1 takes 20 frames, about 320 ms.
                    // The last step stops at the level.
                    mDrawLevel = Math.min(mDrawLevel + 0.05f, mLevel);
                } else if (mDrawLevel > mLevel) {
                    mDrawLevel = Math.max(mDrawLevel - 0.05f, mLevel);
                }

                mHandler.post(mInvalidate);
            }
        }
    }

    public void startAnimation() {
        if (mOutputLevelAnimation != null) {
            // Restarting resets the level to zero, so the new animation starts from an empty
            // meter.
            mOutputLevelAnimation.kill();
        }
        mOutputLevelAnimation = new OutputLevelAnimation();
        mOutputLevelAnimation.start();
    }

    public void stopAnimation() {
        if (mOutputLevelAnimation == null) {
            return;
        }
        mOutputLevelAnimation.kill();
        // A finished thread cannot be started again, so the next start creates a new one.
        mOutputLevelAnimation = null;
    }
}
