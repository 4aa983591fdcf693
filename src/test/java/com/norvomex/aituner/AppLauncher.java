package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here, where Robolectric is the device: plays a tone of -Dtone Hz (110 by
 * default) into the microphone, lets the app run for -Dseconds (8 by default) and writes every
 * window it has open into target/screen.png. Run: mvn test -Dtest=AppLauncher -Dtone=110
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {
    @Test
    public void run() throws Exception {
        startApp();
        toneFrequency = Float.parseFloat(System.getProperty("tone", "110"));
        idle((long) (Float.parseFloat(System.getProperty("seconds", "8")) * 1000));

        View content = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getVisibility() == View.VISIBLE && window.getWidth() > 0) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                // Robolectric lays every window out at the top; a bottom window (the banner) goes down.
                if ((((WindowManager.LayoutParams) window.getLayoutParams()).gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    at[1] = screen.getHeight() - window.getHeight();
                }
                canvas.save();
                canvas.translate(at[0], at[1]);
                canvas.clipRect(0, 0, window.getWidth(), window.getHeight());
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
