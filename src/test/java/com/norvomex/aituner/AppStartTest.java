/*
 * Two Robolectric checks of the app's start, both entering through startAppAfterFirstRun so the
 * demo tour stays away: one checks the active page and the instrument texts once loading ends, and
 * the other drives SplashScreen frame by frame until it reports that it can close.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import com.norvomex.viewsslider.ViewsSlider;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: loading finishes and the main page shows the current instrument.
 */
public class AppStartTest extends AppTestBase {
    @Test
    public void startShowsCurrentInstrumentOnMainPage() {
        startAppAfterFirstRun();
        assertSame(field(activity, "mainView"), ViewsSlider.getActiveView());
        assertNotNull(field(activity, "tunerDrawView"));
        assertNotNull(field(activity, "optionsView"));
        assertEquals("Guitar", ((TextView) activity.findViewById(R.id.instrumentTagTextView)).getText().toString());
        assertEquals("E2 A2 D3 G3 B3 E4", ((TextView) activity.findViewById(R.id.instrumentInfoTextView)).getText().toString());
    }

    @Test
    public void splashClosesAfterASingleCompletionNotice() throws Exception {
        SplashScreen splash = new SplashScreen(startAppAfterFirstRun());
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        splash.draw(screen);
        // A progress of 1f is the single completion notice; the loop after it only draws frames,
        // since the splash moves only when it is drawn.
        splash.notifySystemLoadProgress(1f);
        // About 4 seconds of real time at roughly 20 ms a frame; if isReadyToClose is still false
        // then, the assert below fails.
        long end = System.currentTimeMillis() + 4000;
        while (!splash.isReadyToClose() && System.currentTimeMillis() < end) {
            splash.draw(screen);
            Thread.sleep(20);
        }
        assertTrue(splash.isReadyToClose());
    }
}
