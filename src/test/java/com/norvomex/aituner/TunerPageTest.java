/*
 * Drives the tuner page through its user-facing jobs and checks what the tuner exposes afterwards:
 * target and current frequency, mode, the private tunerState, string heat levels and the texts the
 * meter draws. Each test starts the app with startOnTunerPage, which stores the page's Tuner in
 * the shared tuner field for the checks and helpers that follow. A test plays a note by setting
 * the inherited toneFrequency (0 means silence) and then polls with waitFor, because pitch
 * detection runs asynchronously. meterTexts swaps the meter's canvas, so any texts a test reads
 * are those drawn after that call.
 */
package com.norvomex.aituner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tuner page's jobs as a user runs them: start, slide to the page, play a note, touch the
 * controls. Buttons: 0 automatic, 1 manual, 2 closest string, 3 closest note.
 */
public class TunerPageTest extends AppTestBase {
    /**
     * Value of the tuner's private tunerState while it is paused, as read by the picker and
     * tuned-window tests.
     */
    private static final int PAUSED = 2;
    private Tuner tuner;

    @Test
    public void meterShowsCurrentTargetAndDeviationInNotesAndHz() throws Exception {
        startOnTunerPage();
        tapModeButton(2);
        toneFrequency = 111; // the guitar's A string (110 Hz) a little sharp
        // Both conditions must hold together so the meter is read only once the target has locked
        // on 110 and the detected pitch has settled on 111.
        assertTrue(waitFor(() -> tuner.getTargetFrequency() == 110f && Math.abs(tuner.getCurrentFrequency() - 111) < 0.05, 3000));
        List<String> texts = meterTexts();
        // Lets the meter redraw so the recording canvas collects a full frame of texts.
        idle(100);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("A2", "/", "15", "+")));
        ((SwitchCompat) field(activity, "switchTunerMode")).setChecked(true);
        // Cleared so the next check sees only texts drawn after the switch to Hz; 111 minus 110
        // gives the expected 1.00.
        texts.clear();
        idle(100);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hz", "111.00", "/", "110.00", "1.00", "+")));
    }

    @Test
    public void closestStringIsTargetedAndLitUntilSilence() throws Exception {
        startOnTunerPage();
        tapModeButton(2);
        toneFrequency = 147;
        // 147 Hz lies nearest D3 at 146.83, the third of the six guitar strings.
        assertTrue(waitFor(() -> Math.abs(tuner.getTargetFrequency() - 146.83f) < 0.01, 3000));
        idle(100);
        TunerString[] strings = ((StringsPanel) field(tuner, "stringsPanel")).getStrings();
        // Only index 2, the D string, may have a positive heat level; every other string must stay
        // unlit.
        for (int i = 0; i < strings.length; i++) {
            assertEquals("string " + i, i == 2, (float) field(strings[i], "stringHeatLevel") > 0);
        }
        toneFrequency = 0;
        // After silence, the target must be dropped within four seconds.
        assertTrue(waitFor(() -> !tuner.isTarget(), 4000));
    }

    @Test
    public void closestNoteIsTargeted() throws Exception {
        startOnTunerPage();
        tapModeButton(3);
        toneFrequency = 225;
        assertTrue(waitFor(() -> tuner.getCurrentFrequency() > 224, 3000));
        idle(100);
        // 225 Hz is nearest A3, so the closest-note target is 220.
        assertEquals(220f, tuner.getTargetFrequency(), 0.01f);
    }

    @Test
    public void manualButtonOpensPickerWhoseTuneUpSetsTarget() throws Exception {
        startOnTunerPage();
        tapModeButton(3);
        tapModeButton(1);
        AlertDialog dialog = (AlertDialog) field(field(activity, "notePickerDialog"), "notePickerDialog");
        assertTrue(waitFor(dialog::isShowing, 2000));
        // The tuner stays paused while the picker is open.
        assertEquals(PAUSED, field(tuner, "tunerState"));
        ((EditText) field(field(activity, "notePickerDialog"), "frequencyEdit")).setText("110");
        View tuneUp = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A down then up at the same point makes a tap the button handles as a click.
        tuneUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        tuneUp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertTrue(waitFor(() -> tuner.getTargetFrequency() == 110f, 2000));
        idle(100);
        assertEquals(Tuner.MANUAL_MODE, tuner.getMode());
        // Index 1 is the A string, which a 110 Hz target should light.
        TunerString aString = ((StringsPanel) field(tuner, "stringsPanel")).getStrings()[1];
        assertTrue((float) field(aString, "stringHeatLevel") > 0);
    }

    @Test
    public void automaticTunesStringsFromLowestUpThenGoesManual() throws Exception {
        // a soprano ukulele, G4 C4 E4 A4: the lowest string is not the first
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("user_instruments.xml", 0);
        // The saved setup lists G4 first, but the lowest note is C4.
        out.write(("<instruments selected=\"0\"><savedInstrument tag=\"Uke\" instrument_id=\"2\""
                + " instrument_strings_count_id=\"4\" tuning_value=\"G4 C4 E4 A4\"/></instruments>").getBytes());
        out.close();
        startOnTunerPage();
        tapModeButton(0);
        // Cleared so the tuned alert checked at the end can only come from this run.
        sounds().clearPlayed();
        List<Integer> targets = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Waits for a target not yet seen, so each pass records a new string.
            assertTrue(waitFor(() -> tuner.isTarget() && !targets.contains(Math.round(tuner.getTargetFrequency())), 4000));
            targets.add(Math.round(tuner.getTargetFrequency()));
            // Playing the target exactly tunes that string, which moves automatic mode on to the
            // next one.
            toneFrequency = tuner.getTargetFrequency();
        }
        // Targets come in rising pitch, C4 E4 G4 A4, not in the order the file lists them.
        assertEquals(Arrays.asList(262, 330, 392, 440), targets); // C4 E4 G4 A4
        assertTrue(waitFor(() -> tuner.getMode() == Tuner.MANUAL_MODE, 3000));
        // Reports the alert sound as loaded before checking that it was played.
        sounds().notifyResourceLoaded(R.raw.tuned_alert, true);
        assertTrue(sounds().wasResourcePlayed(R.raw.tuned_alert));
    }

    @Test
    public void laterRoundGoesOnAfterAStringThatNeededATry() {
        ASTATuningAlgorithm asta = new ASTATuningAlgorithm();
        asta.initASTA(new float[]{110, 147});
        // round 0: the first string sounds for over 2.8 s, so a second round follows
        asta.updateASTA(110, 3000);
        assertFalse(asta.notifyASTATuned());
        assertFalse(asta.notifyASTATuned());
        // round 1: a string that needed a try does not end the tuning, one tuned at once does
        asta.updateASTA(0, 25);
        asta.updateASTA(110, 900);
        asta.updateASTA(0, 25);
        assertFalse(asta.notifyASTATuned());
        // The target has moved on to the second string.
        assertEquals(1, asta.getASTATargetString());
        assertTrue(asta.notifyASTATuned());
    }

    @Test
    public void meterSwitchedOffWhileTunedShowsNeitherTunedDisplayNorSector() {
        startOnTunerPage();
        tapModeButton(3);
        toneFrequency = 116.54f;
        assertTrue(waitFor(() -> tuner.isTuned(), 3000));
        // Turning the controls off while the meter still shows a tuned note.
        tuner.turnControlsOff(true);
        FreqOMeter meter = (FreqOMeter) field(tuner, "freqOMeter");
        assertEquals(field(meter, "colorFreqOMeterDisplayOff"), field(meter, "colorFreqOMeterDisplay"));
        // -1 means no sector of the tuning panel is active.
        assertEquals(-1, field(meter, "freqOMeterToneTuningPanelActiveSector"));
    }

    @Test
    public void heldInTuneNoteAlertsAndPausesForTheTunedWindow() throws Exception {
        startOnTunerPage();
        ((SwitchCompat) field(activity, "switchAccidental")).setChecked(true); // flats
        tapModeButton(3);
        sounds().clearPlayed();
        List<String> texts = meterTexts();
        // Measured from the moment the tone starts, to show a tuned note needs at least half a
        // second of steady pitch.
        long start = System.currentTimeMillis();
        toneFrequency = 116.54f; // B flat 2, in tune
        assertTrue(waitFor(() -> tuner.isTuned(), 3000));
        assertTrue(System.currentTimeMillis() - start >= 500);
        idle(50);
        // the note is spelled as chosen before and while it is tuned
        assertTrue(texts.toString(), texts.contains("B\u266D2") && !texts.contains("A#2"));
        toneFrequency = 0;
        idle(100);
        // Silence does not end the pause that follows a tuned note.
        assertEquals(PAUSED, field(tuner, "tunerState"));
        sounds().notifyResourceLoaded(R.raw.tuned_alert, true);
        assertTrue(sounds().wasResourcePlayed(R.raw.tuned_alert));
        // Still paused 600 ms later, yet it must leave the pause within two more seconds, which
        // bounds the tuned window.
        idle(600);
        assertEquals(PAUSED, field(tuner, "tunerState"));
        assertTrue(waitFor(() -> (int) field(tuner, "tunerState") != PAUSED, 2000));
    }

    @Test
    public void stringButtonOpensPickerAtItsNote() throws Exception {
        startOnTunerPage();
        NotePickerDialog picker = (NotePickerDialog) field(activity, "notePickerDialog");
        // a note out of the picker's range, asked for before it was ever shown, opens nothing
        picker.showWithFrequency(1400);
        assertFalse(picker.isShowing());
        StringsPanel panel = (StringsPanel) field(tuner, "stringsPanel");
        RectF area = panel.getParentDrawRectF();
        // A first tap on the panel shows its string buttons, which sets their positions.
        tapTunerPage(area.left + 2, area.top + 2);
        assertTrue(waitFor(() -> field(panel, "buttonsPositions") != null, 2000));
        // Button positions are relative to the panel's area, so taps add area.left and area.top.
        PointF aButton = ((PointF[]) field(panel, "buttonsPositions"))[1];
        // once the buttons have hidden again, a tap where one stood only shows them
        assertTrue(waitFor(() -> !panel.isButtonsPanelActive(), 4000));
        tapTunerPage(area.left + aButton.x, area.top + aButton.y);
        idle(100);
        assertFalse(picker.isShowing());
        tapTunerPage(area.left + aButton.x, area.top + aButton.y);
        assertTrue(waitFor(picker::isShowing, 2000));
        // The A string's 110 Hz fills the field and sets note, octave and accidental pickers to 5,
        // 2 and 0.
        assertEquals("110", ((EditText) field(picker, "frequencyEdit")).getText().toString());
        assertArrayEquals(new int[]{5, 2, 0}, new int[]{((ValuePicker) field(picker, "notePicker")).getValue(),
                ((ValuePicker) field(picker, "octavePicker")).getValue(), ((ValuePicker) field(picker, "accidentalsPicker")).getValue()});
    }

    @Test
    public void pauseReleasesMicrophoneAndResumeListensAgain() throws Exception {
        startOnTunerPage();
        toneFrequency = 110;
        assertTrue(waitFor(() -> Math.abs(tuner.getCurrentFrequency() - 110) < 0.5, 3000));
        AudioCapturer microphone = (AudioCapturer) field(tuner, "microphone");
        controller.pause();
        // Pausing the activity must stop recording and release the AudioRecord, leaving it
        // uninitialized.
        assertFalse(microphone.isRecording());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) field(microphone, "audioRecord")).getState());
        toneFrequency = 220;
        idle(300);
        // A tone changed while paused must not reach the tuner, which keeps its last reading.
        assertEquals(110, tuner.getCurrentFrequency(), 0.5);
        controller.resume();
        // The field is read again rather than reusing the earlier reference, so the check applies
        // to whatever object the tuner holds after resume.
        assertTrue(((AudioCapturer) field(tuner, "microphone")).isRecording());
        assertTrue(waitFor(() -> Math.abs(tuner.getCurrentFrequency() - 220) < 0.5, 3000));
    }

    /** Not the first start, on the tuner page with its controls up. */
    private void startOnTunerPage() {
        startAppAfterFirstRun();
        // Kept in the shared field that the tests and meterTexts read.
        tuner = super.openTunerPage();
    }

    /** Gives the meter a canvas that also keeps every text drawn on it. */
    private List<String> meterTexts() throws Exception {
        // The list returned is live: callers clear it and read it after idling, and each redraw
        // appends to it.
        FreqOMeter meter = (FreqOMeter) field(tuner, "freqOMeter");
        List<String> texts = new ArrayList<>();
        // The canvas field is private, so it is replaced by reflection.
        Field canvas = FreqOMeter.class.getDeclaredField("freqOMeterCanvas");
        canvas.setAccessible(true);
        // The new canvas draws on the meter's own bitmap, and drawText forwards to the base class,
        // so the rendering is unchanged while every text is recorded.
        canvas.set(meter, new Canvas((Bitmap) field(meter, "freqOMeterBitmap")) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }
}
