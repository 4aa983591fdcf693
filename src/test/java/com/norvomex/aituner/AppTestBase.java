package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSoundPool;

import com.norvomex.viewsslider.ViewsSlider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the device does and plays a tone into its microphone: the tests' shared
 * way into the app. The tone is a sine of toneFrequency Hz (0 is silence).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static volatile float toneFrequency = 0;
    private static double tonePhase = 0;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            double step = 2 * Math.PI * toneFrequency / 44100.0;
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = (short) (toneFrequency > 0 ? 12000 * Math.sin(tonePhase) : 0);
                tonePhase += step;
            }
            if (isBlocking) {
                try {
                    // Plays the part of the device's clock: a blocking read waits for its samples.
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return sizeInShorts;
        }
    };

    /**
     * Each test is a fresh start of the app's process: Robolectric keeps the app's static state
     * between tests, so the shared gate, pitch fork, accidental and sound switch are put back here.
     */
    @Before
    public void freshProcess() {
        toneFrequency = 0;
        ShadowAudioRecord.setSource(TONE);
        ServiceMethods.dialogIsClosed();
        ServiceMethods.setSoundsState(true);
        NoteAnalyzer.setForkFrequency(440f);
        NoteAnalyzer.setDefaultAccidentalSharp(true);
    }

    @After
    public void closeApp() {
        if (activity != null && !activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the activity and runs the main looper until loading and show() have finished. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        long end = System.currentTimeMillis() + 30000;
        while (!isActive(activity)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MainActivity did not finish loading");
            }
            idle(20);
        }
        idle(50);
        return activity;
    }

    /** A start after the first: user_instruments.xml exists, so the demo tour does not run. */
    protected MainActivity startAppAfterFirstRun() {
        try {
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "user_instruments.xml").createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return startApp();
    }

    /**
     * Lets ms of real time pass while the main looper runs and the screen refreshes, as on a
     * device: Robolectric draws no frames by itself, and the splash screen, the slider and the
     * tuner page move only in onDraw.
     */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // the next frame comes a little after what the looper ran, as at a display's refresh
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drawFrame();
        } while (System.currentTimeMillis() < end);
    }

    /** Draws every window the app has open, as the display does on each frame. */
    static void drawFrame() {
        DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Canvas canvas = new Canvas(Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getVisibility() == View.VISIBLE && window.getWidth() > 0) {
                window.draw(canvas);
            }
        }
    }

    /**
     * Slides to the tuner page and waits until its controls are up, with animations off so they
     * come up at once. Returns the tuner.
     */
    protected Tuner openTunerPage() {
        ((SwitchCompat) field(activity, "switchAnimation")).setChecked(true);
        final Tuner tuner = (Tuner) field(activity, "tuner");
        ViewsSlider.slideToView((View) field(activity, "tunerDrawView"), 100);
        assertTrue(waitFor(() -> tuner.getControlsActiveState() == Tuner.CONTROLS_ACTIVE, 20000));
        return tuner;
    }

    /** Taps the tuner's mode button i (0 auto, 1 manual, 2 closest string, 3 closest note). */
    protected void tapModeButton(int i) {
        RadioButtonsPanel buttons = (RadioButtonsPanel) field(field(activity, "tuner"), "radioButtonsPanel");
        float radius = (float) field(buttons, "buttonsRadius");
        float[] xOffsets = (float[]) field(buttons, "xOffsets");
        float[] yOffsets = (float[]) field(buttons, "yOffsets");
        RectF area = buttons.getParentDrawRectF();
        float x = area.left, y = area.top;
        for (int k = 0; k <= i; k++) {
            x += xOffsets[k] * radius;
            y += yOffsets[k] * radius;
        }
        tapTunerPage(x, y);
        idle(250); // past the button's 200 ms release time
    }

    /** A finger down and up at (x, y) of the tuner page, as the screen reports it to the activity. */
    protected void tapTunerPage(float x, float y) {
        y -= ((View) field(activity, "tunerDrawView")).getHeight() - ServiceMethods.getDisplaySize(activity).y;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        idle(50);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Runs frames until done holds or ms pass; returns whether it holds. */
    static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
        }
        return done.getAsBoolean();
    }

    /** What the app's sounds play through. */
    static ShadowSoundPool sounds() {
        return shadowOf((SoundPool) staticField(ServiceMethods.class, "soundPool"));
    }

    static boolean isActive(MainActivity activity) {
        return (int) field(activity, "state") == 2;
    }

    static Object staticField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads one of the app's private fields, which the tests inspect as a user sees the screen. */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
