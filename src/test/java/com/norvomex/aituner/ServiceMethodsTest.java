/*
 * Tests the jobs ServiceMethods does for MainActivity: saving options across a restart, letting
 * only one dialog open at a time, silencing sounds with the sound switch, and playing the note
 * picker's tone while its button is held. Two further tests call floatToString and
 * loadTextFromFile directly. The app tests start MainActivity through the inherited helpers and
 * reach its views and dialogs through reflected field names. Sound and tone output are observed
 * through Robolectric's SoundPool and AudioTrack shadows.
 */
package com.norvomex.aituner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ServiceMethods' jobs as MainActivity uses them (saved options, the dialog gate, the sound
 * switch, the note picker's tone), then its rules.
 */
public class ServiceMethodsTest extends AppTestBase {

    @Test
    public void optionsSurviveRestart() {
        startAppAfterFirstRun();
        ((SwitchCompat) field(activity, "switchAccidental")).performClick();
        ((SwitchCompat) field(activity, "switchTunerMode")).performClick();
        ((SwitchCompat) field(activity, "switchAnimation")).performClick();
        // Two steps up from 440 make 442, the value read back after restart.
        activity.onPitchforkUpClick(null);
        activity.onPitchforkUpClick(null);
        controller.pause().stop().destroy();
        // Destroying the activity and starting a fresh process leaves the saved file as the only
        // source of the options.
        freshProcess();

        startApp();
        assertTrue(((SwitchCompat) field(activity, "switchAccidental")).isChecked());
        assertTrue(((SwitchCompat) field(activity, "switchTunerMode")).isChecked());
        assertTrue(((SwitchCompat) field(activity, "switchAnimation")).isChecked());
        assertTrue(((TextView) field(activity, "textViewPitchforkValue")).getText().toString().startsWith("442 "));
    }

    @Test
    public void backOpensOneQuitQuestionAtATime() {
        startAppAfterFirstRun();
        AlertDialog exitDialog = (AlertDialog) field(activity, "exitDialog");
        NotePickerDialog notePicker = (NotePickerDialog) field(activity, "notePickerDialog");
        activity.onBackPressed();
        assertTrue(exitDialog.isShowing());
        // A second Back while the quit question is open must not stack another dialog.
        activity.onBackPressed();
        notePicker.show();
        // The note picker is refused while the quit question is showing.
        assertFalse(notePicker.isShowing());

        exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(exitDialog.isShowing());
        // Once the question is closed with No, Back can open it again.
        activity.onBackPressed();
        assertTrue(exitDialog.isShowing());
    }

    @Test
    public void soundSwitchSilencesAppSounds() throws Exception {
        startAppAfterFirstRun();
        // Policy access lets the sound switch actually lower the system volume.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        openTunerPage();
        ShadowSoundPool sounds = sounds();
        sounds.clearPlayed();
        tapModeButton(2);
        // The shadow pool plays a sound only after it is marked loaded, so this confirms the first
        // button sound went out.
        sounds.notifyResourceLoaded(R.raw.button_down, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.button_down));

        ((SwitchCompat) field(activity, "switchSound")).performClick();
        assertEquals(0, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
        sounds.clearPlayed();
        // A different mode button, pressed after the switch, must play nothing.
        tapModeButton(3);
        assertFalse(sounds.wasResourcePlayed(R.raw.button_down));
    }

    @Test
    public void notePickerPlaysToneWhileHeld() {
        startAppAfterFirstRun();
        openTunerPage();
        tapModeButton(1);
        // The AlertDialog the user sees sits inside the NotePickerDialog wrapper's own field.
        AlertDialog dialog = (AlertDialog) field(field(activity, "notePickerDialog"), "notePickerDialog");
        assertTrue(dialog.isShowing());
        idle(50); // onShow attaches the buttons' touch handlers
        View play = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        final AtomicInteger written = new AtomicInteger();
        // The listener counts each write of audio data to an AudioTrack, a sign that the tone is
        // playing.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.incrementAndGet();
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            play.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
            // Waits up to five seconds for the first write, since the tone starts asynchronously.
            long end = System.currentTimeMillis() + 5000;
            while (written.get() == 0 && System.currentTimeMillis() < end)
                idle(20);
            assertTrue(written.get() > 0);
            play.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
            // Half a second lets playback stop; the further 300 ms must then pass with no new
            // writes.
            idle(500);
            int afterRelease = written.get();
            idle(300);
            assertEquals(afterRelease, written.get());
        } finally {
            // The listener is registered on the shadow class, so it is removed even when an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** NotePickerDialog parses the text back with Float.parseFloat, so a German comma would break it. */
    @Test
    public void floatToStringUsesPointAndDropsTrailingZerosUnderDecimalCommaLocale() {
        Locale saved = Locale.getDefault();
        // German formatting uses a decimal comma, so the output shows whether floatToString
        // ignores the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("440", ServiceMethods.floatToString(440f, 4));
            assertEquals("27.5", ServiceMethods.floatToString(27.5f, 4));
            // Four digits after the point round 466.16376 up to 466.1638, while 440 and 27.5 lose
            // their trailing zeros.
            assertEquals("466.1638", ServiceMethods.floatToString(466.16376f, 4));
        } finally {
            // The default locale is global, so it is restored for the tests that follow.
            Locale.setDefault(saved);
        }
    }

    /** loadOptions reads null as "no saved options". */
    @Test
    public void loadTextFromMissingFileIsNull() {
        assertNull(ServiceMethods.loadTextFromFile(RuntimeEnvironment.getApplication(), "missing.dat"));
    }
}
