package com.ixrinix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric launches MainActivity from the launcher intent as a user's tap would,
 * the picture of the main screen goes to target/main-screen.png, and the controls that show are
 * printed. Run it with: mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
    @Test
    public void start() throws Exception {
        launch();
        waitFor(() -> activity.findViewById(R.id.main_layout).getBackground() instanceof BitmapDrawable);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen drawn to target/main-screen.png");
        for (int id : new int[] {R.id.speakerbox, R.id.output_level, R.id.toggle_connection, R.id.toggle_comment,
                R.id.toggle_raisehand, R.id.toggle_output, R.id.settings}) {
            View control = activity.findViewById(id);
            System.out.println(app.getResources().getResourceEntryName(id) + (control.isShown() ? ": shows" : ": hidden"));
        }
    }
}
