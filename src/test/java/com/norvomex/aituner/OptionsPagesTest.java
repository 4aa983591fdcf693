/*
 * Drives MainActivity under Robolectric as a user would: page swipes, option switches, the fork
 * arrows, the defaults and exit dialogs, the microphone permission and the ad banner. Switches and
 * views are reached by reflected field names on the activity. Dialogs are checked through
 * ShadowAlertDialog. Extra windows are found in WindowManagerGlobal's view list: the banner as an
 * AdView, the slider's touch overlay by its FLAG_WATCH_OUTSIDE_TOUCH flag. drag sends touch events
 * to that overlay, and swipe then keeps idling and drawing the decor view until ViewsSlider
 * reports it has stopped sliding.
 */
package com.norvomex.aituner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.norvomex.adviewbanner.AdViewBanner;
import com.norvomex.viewsslider.ViewsSlider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.function.Predicate;

/**
 * The options page, the page swipe, exit, the microphone permission and the ad banner, each run
 * as a user runs it from MainActivity.
 */
public class OptionsPagesTest extends AppTestBase {

    @Test
    public void swipeSlidesBetweenPagesAndShortSwipeSpringsBack() {
        startAppAfterFirstRun();
        float w = activity.getResources().getDisplayMetrics().widthPixels;
        // A finger moving from 90% to 10% of the width drags the pages left, which moves to the
        // next page index.
        swipe(0.9f * w, 0.1f * w);
        assertEquals(1, ViewsSlider.getActiveViewNum());
        swipe(0.9f * w, 0.1f * w);
        assertEquals(2, ViewsSlider.getActiveViewNum());
        // The opposite direction moves one page back.
        swipe(0.1f * w, 0.9f * w);
        assertEquals(1, ViewsSlider.getActiveViewNum());
        // out past the sliding threshold and back short of the page threshold
        swipe(0.9f * w, 0.2f * w, 0.8f * w);
        assertEquals(1, ViewsSlider.getActiveViewNum());
        // half a page on, then caught mid-way and dragged back short of the threshold
        drag(0.9f * w, 0.4f * w);
        swipe(0.4f * w, 0.75f * w);
        assertEquals(1, ViewsSlider.getActiveViewNum());
    }

    @Test
    public void switchesRespellNotesTurnMeterToHzAndAnimationsOff() {
        SavedInstruments saved = new SavedInstruments();
        // The instrument is written with sharps before startApp, so the app loads it from
        // user_instruments.xml and the switch has stored names to respell.
        saved.addInstrument("Down", 1, 1, "D#2 G#2 C#3 F#3 A#3 D#4", false);
        saved.saveToFile(RuntimeEnvironment.getApplication(), "user_instruments.xml");
        startApp();
        click("switchAccidental");
        assertEquals("E♭2 A♭2 D♭3 G♭3 B♭3 E♭4", text("instrumentInfoTextView"));
        SavedInstrumentsItems items = (SavedInstrumentsItems) field(activity, "savedInstrumentsItems");
        // A null convertView makes the adapter build a fresh row, so the row text comes from the
        // respelled data.
        View row = items.getView(0, null, (ListView) field(activity, "yourInstrumentsListView"));
        assertEquals("E♭2 A♭2 D♭3 G♭3 B♭3 E♭4", ((TextView) row.findViewById(R.id.rowSubCaption)).getText().toString());
        assertFalse(NoteAnalyzer.isDefaultAccidentalSharp());   // what the tuner's names are drawn from

        click("switchTunerMode");
        assertEquals(FreqOMeter.DISPLAY_MODE_HZ, ((Tuner) field(activity, "tuner")).getDisplayFreqOMeterMode());

        click("switchAnimation");
        // Opening the formations selector builds the tunings list, whose animations flag must
        // follow the switch.
        activity.onButtonFormationsSelectorClick(null);
        idle(50);
        assertEquals(false, field(field(activity, "tuningsSingleChoiceItems"), "animations"));
    }

    @Test
    public void soundSwitchWithoutPolicyAccessOnlyExplains() {
        startAppAfterFirstRun();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A known nonzero volume lets the test show the switch leaves it untouched without
        // notification policy access.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        click("switchSound");
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        assertEquals(activity.getString(R.string.notification_policy_access_explanation), message(explanation));
        // The sound option stays on; the switch only shows the explanation.
        assertTrue(activity.isSounds());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        // Yes on the explanation opens the system settings page for notification policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pitchforkArrowsStepWithinLimitsAndShowDisabledImages() {
        startAppAfterFirstRun();
        ImageButton up = (ImageButton) field(activity, "imageButtonPitchforkUp");
        ImageButton down = (ImageButton) field(activity, "imageButtonPitchforkDown");
        // Twelve steps from 440 would pass 450, so the shown value proves the upper limit holds.
        for (int i = 0; i < 12; i++)
            up.performClick();
        assertEquals("450 " + activity.getString(R.string.hz), text("textViewPitchforkValue"));
        assertEquals(450f, NoteAnalyzer.getForkFrequency(), 0);
        assertEquals(R.drawable.btn_inc_disable, image(up));
        assertEquals(R.drawable.btn_dec_selector, image(down));
        // Twenty-five steps down from 450 would reach 425; the value stops at 430.
        for (int i = 0; i < 25; i++)
            down.performClick();
        assertEquals(430f, NoteAnalyzer.getForkFrequency(), 0);
        assertEquals(R.drawable.btn_dec_disable, image(down));
        assertEquals(R.drawable.btn_inc_selector, image(up));
    }

    @Test
    public void defaultsAsksFirstThenPutsEveryOptionBack() {
        startAppAfterFirstRun();
        // With policy access granted, the sound switch really silences the system stream, as the
        // volume check after the clicks shows.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        for (String s : new String[]{"switchAccidental", "switchTunerMode", "switchAnimation", "switchSound"})
            click(s);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        // One step down gives 439 Hz, one more option that Defaults must restore.
        activity.onPitchforkDownClick(null);
        // The dialog is read from its field before the button is pressed, and both presses of
        // Defaults are expected to show this same dialog.
        AlertDialog ask = (AlertDialog) field(activity, "defaultsDialog");

        ((View) field(activity, "buttonDefaults")).performClick();
        assertTrue(ask.isShowing());
        // No leaves every changed option as it was, as the checks on accidental and fork show.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(NoteAnalyzer.isDefaultAccidentalSharp());
        assertEquals(439f, NoteAnalyzer.getForkFrequency(), 0);

        ((View) field(activity, "buttonDefaults")).performClick();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(ask.isShowing());
        assertTrue(NoteAnalyzer.isDefaultAccidentalSharp());
        assertEquals(FreqOMeter.DISPLAY_MODE_NOTE, ((Tuner) field(activity, "tuner")).getDisplayFreqOMeterMode());
        assertTrue(activity.isAnimations());
        assertTrue(activity.isSounds());
        // Yes also brings the system volume back to the 5 it had before the sound switch.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(440f, NoteAnalyzer.getForkFrequency(), 0);
        for (String s : new String[]{"switchAccidental", "switchTunerMode", "switchAnimation", "switchSound"})
            assertFalse(((SwitchCompat) field(activity, s)).isChecked());
    }

    /** ServiceMethodsTest has Back's question and its gate; here the key itself, No, and Yes. */
    @Test
    public void backKeyAsksNoKeepsYesSavesAndEnds() {
        startAppAfterFirstRun();
        AlertDialog quit = (AlertDialog) field(activity, "exitDialog");
        pressBack();
        assertTrue(quit.isShowing());
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(activity.isFinishing());

        // A saved instrument and a 441 Hz fork give Yes something to write, checked in the files
        // after exit.
        activity.onButtonInstrumentSaveClick(null);
        activity.onPitchforkUpClick(null);
        pressBack();
        SecurityManager before = System.getSecurityManager();
        // The replacement manager permits everything except exit, so the app's System.exit call
        // surfaces as a SecurityException carrying its status instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(50);
            // Reached only if no exit was attempted.
            throw new AssertionError("Yes did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run with the original manager.
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
        assertTrue(ServiceMethods.loadTextFromFile(activity, "options.dat").contains("pitch fork value=441"));
        assertEquals("Guitar", SavedInstruments.createFromFile(activity, "user_instruments.xml").getTagsArray()[0]);
    }

    @Test
    public void deniedMicrophoneShowsTheExplanation() {
        startAppAfterFirstRun();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A granted result must not raise a new dialog, so the latest dialog stays the same
        // object.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(before, explanation);
        assertTrue(explanation.isShowing());
        assertEquals(activity.getString(R.string.audio_record_explanation), message(explanation));

        // denied once, the next start explains and asks again
        controller.pause().stop().destroy();
        // Tells the shadow package manager that a rationale should be shown for the microphone, as
        // after an earlier denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        startApp();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.getString(R.string.audio_record_explanation), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void bannerSitsAtTheBottomAndFollowsTheActivity() {
        startAppAfterFirstRun();
        AdView banner = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (window instanceof AdView)
                banner = (AdView) window;
        // The banner must be attached and visible as its own window.
        assertTrue(banner.isAttachedToWindow() && banner.getVisibility() == View.VISIBLE);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) banner.getLayoutParams()).gravity);
        assertFalse(banner.isPaused());
        // Pausing, resuming and destroying the activity must pause, resume and destroy the banner
        // in step.
        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
        controller.pause().stop().destroy();
        activity = null;
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void bannerMadeAgainReplacesTheShownOneAndItsRefreshLoop() throws Exception {
        startAppAfterFirstRun();
        // A second banner is created and shown while the first exists, with a 30-second refresh
        // period.
        AdViewBanner.create(activity, "unit", Gravity.BOTTOM, 30000);
        AdViewBanner.show();
        idle(50);
        // Still one banner window, so the new one took the old one's place.
        assertEquals(1, windows(BANNER));
        // one period on, only the new banner's loop is scheduled again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        int refreshes = 0;
        // The main queue's pending messages form a linked list reachable only through the private
        // fields mMessages and next.
        Field next = Message.class.getDeclaredField("next");
        Field messages = MessageQueue.class.getDeclaredField("mMessages");
        next.setAccessible(true);
        messages.setAccessible(true);
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(AdViewBanner.class.getName()))
                refreshes++;
        // Exactly one means only the new banner's loop is still running.
        assertEquals(1, refreshes);
    }

    @Test
    public void secondShowKeepsOneOverlayAndBothLeaveWithTheActivity() {
        startAppAfterFirstRun();
        // A second show must not add a second overlay window.
        ViewsSlider.show();
        idle(50);
        assertEquals(1, windows(OVERLAY));
        controller.pause().stop().destroy();
        activity = null;
        idle(50);
        // Destroying the activity must remove both the overlay and the banner windows.
        assertEquals(0, windows(OVERLAY));
        assertEquals(0, windows(BANNER));
    }

    private static final Predicate<View> BANNER = window -> window instanceof AdView;
    /**
     * The overlay is told apart from other windows by its FLAG_WATCH_OUTSIDE_TOUCH flag.
     */
    private static final Predicate<View> OVERLAY = window ->
            (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0;

    private static int windows(Predicate<View> kind) {
        int count = 0;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (kind.test(window))
                count++;
        return count;
    }

    /** A finger down at xs[0], moved through the rest and lifted, on the slider's touch overlay. */
    private void drag(float... xs) {
        // If more than one window matches, the last one listed is used.
        View overlay = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (OVERLAY.test(window))
                overlay = window;
        // One timestamp serves every event of the gesture.
        long t = SystemClock.uptimeMillis();
        // y = 4 px lies in the pages' padding, so the drag presses nothing underneath
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 4, 0));
        for (int i = 1; i < xs.length; i++)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xs[i], 4, 0));
        // The finger lifts where the last move left it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs[xs.length - 1], 4, 0));
    }

    /** Drags, then draws frames until the slide has come to rest. */
    private void swipe(float... xs) {
        drag(xs);
        View screen = activity.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view gives the drawing a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // A five-second deadline keeps a slide that never settles from hanging the test; the
        // assertion after the loop then fails.
        long end = System.currentTimeMillis() + 5000;
        do {
            idle(20);
            screen.draw(canvas);
        } while (ViewsSlider.isSliding() && System.currentTimeMillis() < end);
        assertFalse(ViewsSlider.isSliding());
    }

    private void click(String switchName) {
        ((SwitchCompat) field(activity, switchName)).performClick();
    }

    private String text(String name) {
        return ((TextView) field(activity, name)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int image(ImageButton button) {
        // The shadow reports which drawable resource the button shows, so enabled and disabled
        // images can be compared by id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void pressBack() {
        // Back is sent as a down and an up event, then the looper is idled so the dialog it opens
        // is showing before the caller checks it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(50);
    }
}
