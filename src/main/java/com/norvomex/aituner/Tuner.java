/*
 * Drives a tuner screen: a timer thread turns microphone buffers into a detected frequency, and
 * the UI side calls update() each frame to choose a target frequency by mode, track how long the
 * pitch stays near it, and redraw a frequency meter, a strings panel and a mode button panel onto
 * one bitmap. Layout and controls are built by prepareTunerView once a canvas size is known, and
 * update() relies on them existing. Named pause tags stop detection and pause the controls until
 * every tag is released. Actions chosen while tuning are stored in lateAction and run only after
 * drawing. A demo mode swaps in fresh controls and later restores the stashed ones.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.norvomex.viewsslider.ViewsSlider;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class Tuner {

    public static final int AUTOMATIC_MODE = 0;
    public static final int MANUAL_MODE = 1;
    public static final int CLOSEST_STRING_MODE = 2;
    public static final int CLOSEST_NOTE_MODE = 3;
    public static final int CONTROLS_ACTIVATING = 0;
    public static final int CONTROLS_ACTIVE = 1;
    public static final int CONTROLS_INACTIVE = 2;
    private static final int TUNER_ACTIVATING = 0;
    private static final int TUNER_ACTIVE = 1;
    private static final int TUNER_PAUSED = 2;
    private final int colorBackground = Color.rgb(0, 0, 0);
    /**
     * Once a tune-up completes, isTuned() reports true for this long, and update() skips tuning()
     * during that window.
     */
    private final long tunedPause = 1500; //in milliseconds
    private final long tuneUpTargetTime = 500; //in milliseconds
    /**
     * Tolerance shared by tune-up detection and by manual mode when matching the picked note to
     * strings.
     */
    private final float targetFrequencyDeviationInCents = 5.5f;
    private int tunerState;
    private float df;
    private int mode;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Written by the timer thread in runProcessing and read on the caller's thread, so volatile
     * makes each new value visible without locking.
     */
    private volatile float currentFrequency;
    /**
     * Target from the previous tuning() call; the tune-up counter only builds while the target is
     * unchanged between calls.
     */
    private float prevTargetFrequency;
    private float targetFrequency;
    private float freqOMeterSize;
    private float stringsPanelSize;
    private float stringsPanelWidth;
    private float radioButtonsRadius;
    private float buttonsDistInR;
    private float[] magnitudes;
    private int[] fieryColors;
    private float[] stringsTuning;
    /**
     * Deferred action code: -1 none, 0 open note picker, 1 tuned alert, 2 tuned alert plus switch
     * to manual, 3 switch to manual; consumed and reset by lateActions().
     */
    private int lateAction;
    /**
     * Milliseconds spent within tolerance, raised and lowered by each frame's updateDt and floored
     * at zero.
     */
    private long tuneUpTimeDone;
    /**
     * Start time of the tuned hold window, or -1 when no hold is running.
     */
    private long tunedPauseStart;
    private long updateDt;
    private long prevUpdateTime;
    private boolean stringsUpdateNeeded;
    private int controlsActiveState;
    /**
     * Tags currently holding the tuner paused; as a set, adding the same tag twice still needs
     * only one acquireResume to remove it.
     */
    HashSet<String> pauseInitiators;
    private Bitmap tunerBitmap;
    private Canvas tunerCanvas;
    private Paint paint;
    private FreqOMeter freqOMeter;
    private FreqOMeter freqOMeterBuffer;
    private StringsPanel stringsPanel;
    private StringsPanel stringsPanelBuffer;
    private RadioButtonsPanel radioButtonsPanel;
    private RadioButtonsPanel radioButtonsPanelBuffer;
    private AudioCapturer microphone;
    private Timer micTimer;
    private MainActivity mainActivity;
    private NotePickerDialog notePickerDialog;
    private int notePickerDialogPositiveButtonClicks;
    private ASTATuningAlgorithm astaTuningAlgorithm;
    private ASTATuningAlgorithm astaTuningAlgorithmBuffer;
    private float notePickerDialogTargetBuffer;
    private int controlsActiveStateBuffer;
    private int modeBuffer;
    private float currentFrequencyBuffer;
    private float targetFrequencyBuffer;
    private boolean demo;
    private int demoElement;

    /**
     * Leaves bitmap, canvas and controls unbuilt; prepareTunerView must be called with a size
     * before update(), drawing or touch handling.
     */
    Tuner(MainActivity mainActivity, NotePickerDialog notePickerDialog) {
        this.mainActivity = mainActivity;
        this.notePickerDialog = notePickerDialog;
        this.mode = MANUAL_MODE;
        this.currentFrequency = 0;
        this.targetFrequency = 0;
        this.lateAction = -1;
        this.stringsUpdateNeeded = false;
        this.tunerState = TUNER_ACTIVATING;
        this.freqOMeterSize = 0;
        this.stringsPanelSize = 0;
        this.stringsPanelWidth = 0;
        this.radioButtonsRadius = 0;
        this.buttonsDistInR = 0;
        this.tuneUpTimeDone = 0;
        this.tunedPauseStart = -1;
        this.updateDt = 0;
        this.prevUpdateTime = -1;
        // Snapshot of the dialog's positive-button count; tuning() detects a new pick when the
        // live count differs from it.
        this.notePickerDialogPositiveButtonClicks = notePickerDialog.getButtonClickCounter(NotePickerDialog.BUTTON_POSITIVE);
        this.pauseInitiators = new HashSet<>();
        this.controlsActiveState = Tuner.CONTROLS_INACTIVE;
        this.astaTuningAlgorithm = new ASTATuningAlgorithm();
        this.demo = false;
        this.demoElement = -1;
    }

    /**
     * Runs prepareTunerView while the state is still TUNER_ACTIVATING, so the controls are ready
     * once construction ends.
     */
    Tuner(MainActivity mainActivity, int canvasWidth, int canvasHeight, NotePickerDialog notePickerDialog) {
        this.mainActivity = mainActivity;
        this.notePickerDialog = notePickerDialog;
        this.mode = MANUAL_MODE;
        this.currentFrequency = 0;
        this.targetFrequency = 0;
        this.tunerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        this.tunerCanvas = new Canvas();
        this.tunerCanvas.setBitmap(tunerBitmap);
        this.tunerState = TUNER_ACTIVATING;
        this.freqOMeterSize = 0;
        this.stringsPanelSize = 0;
        this.stringsPanelWidth = 0;
        this.radioButtonsRadius = 0;
        this.buttonsDistInR = 0;
        prepareTunerView(canvasWidth, canvasHeight);
        this.lateAction = -1;
        this.stringsUpdateNeeded = false;
        this.tuneUpTimeDone = 0;
        this.tunedPauseStart = -1;
        this.updateDt = 0;
        this.prevUpdateTime = -1;
        this.notePickerDialogPositiveButtonClicks = notePickerDialog.getButtonClickCounter(NotePickerDialog.BUTTON_POSITIVE);
        this.pauseInitiators = new HashSet<>();
        this.controlsActiveState = Tuner.CONTROLS_INACTIVE;
        this.astaTuningAlgorithm = new ASTATuningAlgorithm();
        this.demo = false;
        this.demoElement = -1;
    }

    /**
     * Builds the bitmap and controls only while the state is TUNER_ACTIVATING, then moves to
     * TUNER_ACTIVE, so any later call does nothing. Sizes scale with height but are capped by
     * width: on 1080x1920 the meter is min(0.6*1920=1152, 0.9*1080=972)=972 and the button radius
     * is min(153.6, 140.4)=140.4.
     */
    public void prepareTunerView(int canvasWidth, int canvasHeight) {
        if (tunerState == TUNER_ACTIVATING) {
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.tunerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            this.tunerCanvas = new Canvas();
            this.tunerCanvas.setBitmap(tunerBitmap);
            float freqOMeterSizeRatio = 0.6f; //freqOMeterSize = freqOMeterSizeRatio * canvasHeight, at most 0.9 * canvasWidth
            this.freqOMeterSize = freqOMeterSizeRatio * canvasHeight;
            if (freqOMeterSize > 0.9f * canvasWidth) {
                freqOMeterSize = 0.9f * canvasWidth;
            }
            this.freqOMeter = new FreqOMeter(this, mainActivity, 0.5f * canvasWidth, 0.22f * canvasHeight, freqOMeterSize, 0);
            float radioButtonsRadiusRatio = 0.08f; //radioButtonsRadius = radioButtonsRadiusRatio * canvasHeight, at most 0.13 * canvasWidth
            this.radioButtonsRadius = radioButtonsRadiusRatio * canvasHeight;
            if (radioButtonsRadius > 0.13f * canvasWidth) {
                radioButtonsRadius = 0.13f * canvasWidth;
            }
            // Spacing between buttons as a quarter of the width in radii; with the sizes above,
            // 270/140.4 is about 1.92.
            this.buttonsDistInR = (canvasWidth / 4.0f) / this.radioButtonsRadius;
            this.radioButtonsPanel = new RadioButtonsPanel(this, mainActivity, 0.5f * canvasWidth, 0.53f * canvasHeight, 4, this.radioButtonsRadius, new Bitmap[]{BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.auto), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.manual), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.closest_string), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.closest_note)}, new float[]{0.5f, 0.5f, 0.5f, 0.5f}, new float[]{1, this.buttonsDistInR, this.buttonsDistInR, this.buttonsDistInR}, new float[]{1, 0, 0, 0}, mode);
            tunerState = TUNER_ACTIVE;

            // default tuning: a single string at the fork frequency
            stringsTuning = new float[] {NoteAnalyzer.getForkFrequency()};
            fieryColors = new int[]{NoteAnalyzer.getKeyColor(NoteAnalyzer.getFrequencyKey(stringsTuning[0]))};
            // The state is now TUNER_ACTIVE, so updateStrings builds the strings panel right away
            // instead of waiting for the first update().
            stringsUpdateNeeded = true;
            updateStrings();
        }
    }

    public int getControlsActiveState() {
        return this.controlsActiveState;
    }

    /**
     * Stashes the real algorithm, dialog target, control state, mode, frequencies and controls in
     * the buffer fields and replaces them with demo values (manual mode, target 440). setDemoOff
     * must follow, because it copies the buffers back unconditionally.
     */
    public void setDemoOn() {
        astaTuningAlgorithmBuffer = astaTuningAlgorithm;
        astaTuningAlgorithm = new ASTATuningAlgorithm();
        notePickerDialogTargetBuffer = notePickerDialog.getTargetFrequencyA4in440();
        notePickerDialog.setTargetFrequency(440);
        controlsActiveStateBuffer = controlsActiveState;
        controlsActiveState = CONTROLS_INACTIVE;
        modeBuffer = mode;
        mode = MANUAL_MODE;
        currentFrequencyBuffer = currentFrequency;
        currentFrequency = 0;
        targetFrequencyBuffer = targetFrequency;
        targetFrequency = 440;
        freqOMeterBuffer = freqOMeter;
        stringsPanelBuffer = stringsPanel;
        radioButtonsPanelBuffer = radioButtonsPanel;
        //create new demo controls, keeping the real ones in the buffers:
        freqOMeter = new FreqOMeter(this, mainActivity, 0.5f * canvasWidth, 0.22f * canvasHeight, freqOMeterSize, 1);
        stringsPanel = new StringsPanel(this, 0.5f * canvasWidth, 0.8f * canvasHeight, stringsTuning, fieryColors, 0.2f, 0.55f, stringsPanelSize, stringsPanelWidth, true);
        radioButtonsPanel = new RadioButtonsPanel(this, mainActivity, 0.5f * canvasWidth, 0.53f * canvasHeight, 4, this.radioButtonsRadius, new Bitmap[]{BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.auto), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.manual), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.closest_string), BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.closest_note)}, new float[]{0.5f, 0.5f, 0.5f, 0.5f}, new float[]{1, this.buttonsDistInR, this.buttonsDistInR, this.buttonsDistInR}, new float[]{1, 0, 0, 0}, mode);
        // New controls start unpaused, so they are paused to match a tuner that is already paused.
        if (tunerState == TUNER_PAUSED) {
            freqOMeter.pause();
            stringsPanel.pause();
            radioButtonsPanel.pause();
        }
        //activate and show demo controls:
        turnControlsOn(true);
        demo = true;
    }

    /**
     * Selects the demo step and returns the on-screen rectangle of the element being shown. Steps
     * 1 to 5 switch the button panel to the matching mode only when the current mode differs.
     */
    public RectF setDemoElement(int elemNum) { // returns null for unknown elements and for 7
        demoElement = elemNum;
        RectF elemRect = null;
        switch (demoElement) {
            case 0: //frequency meter
                elemRect = freqOMeter.getParentDrawRectF();
                break;
            case 1: //automatic mode button
                if (mode != AUTOMATIC_MODE) {
                    radioButtonsPanel.activateButton(AUTOMATIC_MODE);
                    radioButtonsPanel.update();
                }
                elemRect = radioButtonsPanel.getParentDrawRectF();
                break;
            case 2: //manual mode button
                if (mode != MANUAL_MODE) {
                    radioButtonsPanel.activateButton(MANUAL_MODE);
                    radioButtonsPanel.update();
                }
                elemRect = radioButtonsPanel.getParentDrawRectF();
                break;
            case 3: //closest string mode button
                if (mode != CLOSEST_STRING_MODE) {
                    radioButtonsPanel.activateButton(CLOSEST_STRING_MODE);
                    radioButtonsPanel.update();
                }
                elemRect = radioButtonsPanel.getParentDrawRectF();
                break;
            case 4: //closest note mode button
                if (mode != CLOSEST_NOTE_MODE) {
                    radioButtonsPanel.activateButton(CLOSEST_NOTE_MODE);
                    radioButtonsPanel.update();
                }
                elemRect = radioButtonsPanel.getParentDrawRectF();
                break;
            case 5: //strings panel
                if (mode != MANUAL_MODE) {
                    radioButtonsPanel.activateButton(MANUAL_MODE);
                    radioButtonsPanel.update();
                }
                elemRect = stringsPanel.getParentDrawRectF();
                break;
            // drawTuner also reactivates these buttons on every frame while this step stays
            // selected.
            case 6: //strings panel buttons on
                if (stringsPanel != null) {
                    stringsPanel.activateButtons();
                    stringsPanel.update(false);
                }
                elemRect = stringsPanel.getParentDrawRectF();
                break;
            case 7: //strings panel buttons off
                if (stringsPanel != null && stringsPanel.isButtonsPanelActive()) {
                    stringsPanel.deactivateButtons();
                    stringsPanel.update(false);
                }
                break;
        }
        return elemRect;
    }

    /**
     * Reverses setDemoOn by turning the demo controls off and restoring every stashed value;
     * clearing stringsUpdateNeeded drops any strings rebuild queued during the demo.
     */
    public void setDemoOff() {
        turnControlsOff(true);
        freqOMeter = freqOMeterBuffer;
        stringsPanel = stringsPanelBuffer;
        radioButtonsPanel = radioButtonsPanelBuffer;
        controlsActiveState = controlsActiveStateBuffer;
        mode = modeBuffer;
        currentFrequency = currentFrequencyBuffer;
        targetFrequency = targetFrequencyBuffer;
        notePickerDialog.setTargetFrequency(notePickerDialogTargetBuffer);
        astaTuningAlgorithm = astaTuningAlgorithmBuffer;
        stringsUpdateNeeded = false;
        demo = false;
        demoElement = -1;
    }

    /**
     * Instant activation marks the controls active at once; otherwise they stay
     * CONTROLS_ACTIVATING until update() sees the meter report itself on.
     */
    public void turnControlsOn(boolean instantActivation) {
        int bufferTunerState = tunerState;
        if (instantActivation) {
            controlsActiveState = CONTROLS_ACTIVE;
        } else {
            controlsActiveState = CONTROLS_ACTIVATING;
        }
        // If the tuner is paused, controls are resumed around the turnOn calls and paused again
        // afterwards; tunerState itself is never changed here.
        if (instantActivation) {
            if (bufferTunerState == TUNER_PAUSED) {
                manualResume();
            }
        }
        freqOMeter.turnOn(instantActivation);
        radioButtonsPanel.turnOn(instantActivation);
        if (instantActivation) {
            if (bufferTunerState == TUNER_PAUSED) {
                manualPause();
            }
        }
    }

    /**
     * Like turnControlsOn, briefly resumes paused controls so the turnOff calls run, then pauses
     * them again and marks the controls inactive.
     */
    public void turnControlsOff(boolean instantDeactivation) {
        int bufferTunerState = tunerState;
        if (bufferTunerState == TUNER_PAUSED) {
            manualResume();
        }
        freqOMeter.turnOff(instantDeactivation);
        radioButtonsPanel.turnOff();
        if (bufferTunerState == TUNER_PAUSED) {
            manualPause();
        }
        this.controlsActiveState = CONTROLS_INACTIVE;
    }

    /**
     * Lets active controls follow the pitch even while paused. tunerState stays TUNER_PAUSED, so
     * tuning() updates targets and strings but skips tune-up detection.
     */
    public void updateControls() {
        if (controlsActiveState == Tuner.CONTROLS_ACTIVE) {
            int bufferTunerState = tunerState;
            if (bufferTunerState == TUNER_PAUSED) {
                manualResume();
            }
            tuning();
            freqOMeter.update();
            if (bufferTunerState == TUNER_PAUSED) {
                manualPause();
            }
        }
    }

    /**
     * Gives the anonymous TimerTask in runProcessing a way to reach this instance's state.
     */
    public Tuner getParent() {
        return this;
    }

    public void runProcessing() {
        // set capturer
        microphone = new AudioCapturer();
        microphone.start();
        // Hertz per spectrum bin, passed to findNoteFrequency; for example 44100 samples per
        // second over a 4096-sample buffer gives about 10.77.
        this.df = (float)microphone.samplePerSec / (float)microphone.buffDataSize;

        // start audio data processing
        micTimer = new Timer();
        micTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Detection runs only while active, so during a pause currentFrequency keeps its
                // last value.
                if (getParent().tunerState == TUNER_ACTIVE) {
                    magnitudes = ServiceMethods.audio2Spectrum(microphone.buffData);
                    // An empty or null spectrum leaves the previous frequency unchanged instead of
                    // writing a new one.
                    if (microphone != null && magnitudes != null && magnitudes.length > 0) {
                        currentFrequency = NoteAnalyzer.findNoteFrequency(magnitudes, df);
                    }
                }
            }
        }, 0, 25); // timerTask every 25 ms
    }

    /**
     * Safe to call before runProcessing, since each step checks for null; cancel stops the timer
     * and purge drops its cancelled tasks.
     */
    public void stopProcessing() {
        if (microphone != null && microphone.isRecording()) {
            microphone.stop();
        }
        if (micTimer != null) {
            micTimer.cancel();
            micTimer.purge();
        }
    }

    /**
     * Clears the canvas to black, then draws meter, strings panel and buttons in that order, so
     * later bitmaps cover earlier ones where they overlap.
     */
    private void drawTuner() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (demo && demoElement >= 0) {
            if (demoElement == 6) {//strings panel buttons on
                stringsPanel.activateButtons();
                stringsPanel.update(false);
            }
        }
        tunerCanvas.drawColor(colorBackground);
        tunerCanvas.drawBitmap(freqOMeter.getBitmap(), freqOMeter.getParentDrawRectF().left, freqOMeter.getParentDrawRectF().top, paint);
        if (stringsPanel != null) {
            tunerCanvas.drawBitmap(stringsPanel.getBitmap(), stringsPanel.getParentDrawRectF().left, stringsPanel.getParentDrawRectF().top, paint);
        }
        tunerCanvas.drawBitmap(radioButtonsPanel.getBitmap(), radioButtonsPanel.getParentDrawRectF().left, radioButtonsPanel.getParentDrawRectF().top, paint);
    }

    /**
     * Shows the picker and pauses with the same tag that update() releases once the dialog is
     * closed.
     */
    public void showManualDialogWithFrequency(float frequency) {
        notePickerDialog.showWithFrequency(frequency);
        acquirePause("note_picker_dialog");
    }

    /**
     * Runs after drawTuner within update(), so a pause or mode switch chosen by tuning() takes
     * effect after the current frame is drawn.
     */
    private void lateActions() {
        switch (lateAction) {
            case 0: //manual dialog call
                ViewsSlider.preventSliding();
                if (!notePickerDialog.isShowing()) {
                    notePickerDialog.show();
                }
                acquirePause("note_picker_dialog");
                break;
            // The pause tag is released by update() once isTuned() stops reporting the hold
            // window.
            case 1: //tuned - play alert
                ServiceMethods.playSound(mainActivity, R.raw.tuned_alert, "tuned_alert");
                acquirePause("tuned_alert");
                break;
            case 2: //tuned - stop and move to manual
                ServiceMethods.playSound(mainActivity, R.raw.tuned_alert, "tuned_alert");
                acquirePause("tuned_alert");
                radioButtonsPanel.activateButton(MANUAL_MODE);
                radioButtonsPanel.setActiveButtonFlashing(0L);
                break;
            case 3: //note picked in the dialog - move to manual
                radioButtonsPanel.activateButton(MANUAL_MODE);
                break;
        }
        // Reset after every call so each deferred action runs only once.
        lateAction = -1;
    }

    /**
     * Returns true for tunedPause ms after a completed tune-up. The first call after the window
     * ends clears tunedPauseStart and returns false; for example, tuned at 10000 ms, true through
     * 11500, false at 11501.
     */
    public boolean isTuned() {
        if (tunedPauseStart >= 0) {
            if (System.currentTimeMillis() - tunedPauseStart > tunedPause) {
                tunedPauseStart = -1;
            } else {
                return true;
            }
        }
        return false;
    }

    public void setDisplayFreqOMeterMode(int mode) {
        freqOMeter.setDisplayMode(mode);
    }

    public void accidentalSignUpdate() {
        freqOMeter.accidentalSignUpdate();
    }

    public int getDisplayFreqOMeterMode() {
        return freqOMeter.getDisplayMode();
    }

    /**
     * Per-frame driver; the order matters. It computes the frame time, releases pause tags whose
     * cause has ended, rebuilds strings if queued, tunes outside the tuned hold, updates and draws
     * controls, then runs deferred actions.
     */
    public void update() {
        long currentTime = System.currentTimeMillis();
        // On the first frame the previous time is set to now, so updateDt starts at 0 rather than
        // the full clock value.
        if (prevUpdateTime < 0) {
            prevUpdateTime = currentTime;
        }
        updateDt = currentTime - prevUpdateTime;
        if (tunerState == TUNER_PAUSED) {
            if (!notePickerDialog.isShowing()) {
                acquireResume("note_picker_dialog");
            }
            if (!isTuned()) {
                acquireResume("tuned_alert");
            }
        }
        updateStrings();
        //check and tune
        if (!isTuned()) {
            tuning();
        }
        freqOMeter.update();
        radioButtonsPanel.update();
        drawTuner();
        lateActions();
        prevUpdateTime = currentTime;
        // Completes a non-instant turnControlsOn once the meter reports that it is on.
        if (controlsActiveState == CONTROLS_ACTIVATING && freqOMeter.isFreqOMeterOn()) {
            controlsActiveState = CONTROLS_ACTIVE;
        }
    }

    /**
     * Reads the instrument's selected tuning as space-separated note names and converts each to a
     * frequency and a key color, one per string. The actual panel rebuild waits for the next
     * update().
     */
    public boolean setInstrument(Instrument instrument) {
        String[] splittedStringNotes;
        float[] stringsTuning;
        int[] fieryColors;

        // extract tuner strings from the selected instrument tuning
        splittedStringNotes = instrument.getSelectedStringsCount().getSelectedTuning().getValue().split(" ");
        stringsTuning = new float[splittedStringNotes.length];
        fieryColors = new int[splittedStringNotes.length];
        for (int i = 0; i < splittedStringNotes.length; ++i) {
            int keyNum = NoteAnalyzer.getKeyFromKeyName(splittedStringNotes[i], NoteAnalyzer.ACCIDENTALS_DEFAULT);
            stringsTuning[i] = NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(keyNum), true);
            fieryColors[i] = NoteAnalyzer.getKeyColor(keyNum);
        }
        setTunerStrings(stringsTuning, fieryColors);

        return false;
    }

    /**
     * Queues a strings rebuild when either stored array is missing, the lengths differ, or any
     * frequency or color differs; identical input leaves the flag as it was. The caller's arrays
     * are kept as they are, not copied.
     */
    private void setTunerStrings(float[] stringsTuning, int fieryColors[]) {
        if (this.stringsTuning == null || this.fieryColors == null) {
            stringsUpdateNeeded = true;
        } else {
            if (this.stringsTuning.length == stringsTuning.length && this.fieryColors.length == fieryColors.length) {
                for (int i = 0; i < stringsTuning.length; ++i) {
                    if (this.stringsTuning[i] != stringsTuning[i] || this.fieryColors[i] != fieryColors[i]) {
                        stringsUpdateNeeded = true;
                    }
                }
            } else {
                stringsUpdateNeeded = true;
            }
        }
        if (stringsUpdateNeeded) {
            this.stringsTuning = stringsTuning;
            this.fieryColors = fieryColors;
        }
    }

    /**
     * Runs only after layout exists. It rebuilds the panel at 0.28 of the height, capped at 0.45
     * of the width (on 1080x1920: min(537.6, 486)=486), spanning the full width, and reinitialises
     * the automatic algorithm for the new strings.
     */
    private void updateStrings() {
        if (tunerState != TUNER_ACTIVATING) {
            if (stringsUpdateNeeded) {
                float stringsPanelSizeRatio = 0.28f; //stringsPanelSize = stringsPanelSizeRatio * canvasHeight, at most 0.45 * canvasWidth
                this.stringsPanelSize = stringsPanelSizeRatio * canvasHeight;
                if (stringsPanelSize > 0.45f * canvasWidth) {
                    stringsPanelSize = 0.45f * canvasWidth;
                }
                this.stringsPanelWidth = canvasWidth;
                stringsPanel = new StringsPanel(this, 0.5f * canvasWidth, 0.8f * canvasHeight, stringsTuning, fieryColors, 0.2f, 0.55f, stringsPanelSize, stringsPanelWidth, true);
                if (tunerState == TUNER_PAUSED) {
                    stringsPanel.pause();
                }
                stringsUpdateNeeded = false;
                if (mode == AUTOMATIC_MODE) {
                    astaTuningAlgorithm.initASTA(stringsTuning);
                }
            }
        }
    }

    private void manualPause() {
        freqOMeter.pause();
        if (stringsPanel != null) {
            stringsPanel.pause();
        }
        radioButtonsPanel.pause();
    }

    private void manualResume() {
        freqOMeter.resume();
        if (stringsPanel != null) {
            stringsPanel.resume();
        }
        radioButtonsPanel.resume();
    }

    /**
     * Pauses controls and detection only on the first tag from the active state; further tags only
     * add to the set.
     */
    public void acquirePause(String tag) {
        pauseInitiators.add(tag);
        if (tunerState == TUNER_ACTIVE) {
            manualPause();
            tunerState = TUNER_PAUSED;
        }
    }

    /**
     * Resumes only when the last tag is gone, so a tag that was never added still triggers a
     * resume if the set is empty.
     */
    public void acquireResume(String tag) {
        pauseInitiators.remove(tag);
        if (pauseInitiators.size() == 0 && tunerState == TUNER_PAUSED) {
            manualResume();
            tunerState = TUNER_ACTIVE;
        }
    }

    public Bitmap getBitmap() {
        return tunerBitmap;
    }

    public float getCurrentFrequency() {
        return currentFrequency;
    }

    public float getTargetFrequency() {
        return targetFrequency;

    }

    /**
     * The detector leaves zero for no pitch, so zero counts as silence; the constructors and demo
     * also start from zero.
     */
    public boolean isSilence() {
        return currentFrequency == 0;
    }

    public boolean isTarget() {
        return targetFrequency != 0;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Stops any flashing, sets up mode-specific work (algorithm init and 1000L flashing for
     * automatic, a deferred note-picker opening for manual), then zeroes the target and the
     * tune-up counter so detection starts over.
     */
    public void setMode(int mode) {
        this.mode = mode;
        radioButtonsPanel.setActiveButtonFlashing(0L);
        switch (this.mode) {
            case AUTOMATIC_MODE:
                astaTuningAlgorithm.initASTA(stringsTuning);
                radioButtonsPanel.setActiveButtonFlashing(1000L);
                break;
            case MANUAL_MODE:
                lateAction = 0;
                break;
            case CLOSEST_STRING_MODE:
                break;
            case CLOSEST_NOTE_MODE:
                break;
        }
        tuneUpTimeDone = 0;
        targetFrequency = 0;
    }

    /**
     * Linear scan by absolute difference in hertz; strict less-than keeps the lower index on ties.
     * For strings 82.4 and 110 with a current 95, the distances are 12.6 and 15, so it picks 0.
     * Returns -1 on silence or no strings.
     */
    private int getClosestStringNum() {
        int stringNum = -1;
        if (!isSilence() && stringsTuning != null && stringsTuning.length > 0) {
            float minDist = Float.MAX_VALUE;
            float dist;
            for (int i = 0; i < stringsTuning.length; ++i) {
                dist = Math.abs(currentFrequency - stringsTuning[i]);
                if (dist < minDist) {
                    minDist = dist;
                    stringNum = i;
                }
            }
        }
        return stringNum;
    }

    /**
     * Picks the target for the current mode, highlights strings, then counts how long the pitch
     * stays within tolerance of an unchanged target.
     */
    private void tuning() {
        int stringNum;
        float distInCents;

        //check if notePickerDialog have been clicked (manual mode)
        if (notePickerDialogPositiveButtonClicks != notePickerDialog.getButtonClickCounter(NotePickerDialog.BUTTON_POSITIVE)) {
            if (mode != MANUAL_MODE) {
                lateAction = 3;
            }
            notePickerDialogPositiveButtonClicks = notePickerDialog.getButtonClickCounter(NotePickerDialog.BUTTON_POSITIVE);
        }

        switch (mode) {
            case AUTOMATIC_MODE:
                stringNum = astaTuningAlgorithm.getASTATargetString();
                if (stringNum >= 0) {
                    // The algorithm chooses the string; the target is updated only when it returns
                    // a valid index, so a negative result keeps the previous target.
                    targetFrequency = NoteAnalyzer.getA4PitchedFrequency(stringsTuning[stringNum], false);
                    stringsPanel.activateString(stringNum);
                }
                astaTuningAlgorithm.updateASTA(currentFrequency, updateDt);
                stringsPanel.update(false);
                break;
            case MANUAL_MODE:
                targetFrequency = notePickerDialog.getTargetFrequency();
                // Highlights every string within tolerance of the picked note, so several strings
                // can light up if their frequencies are that close.
                for (int i = 0; i < stringsPanel.getStrings().length; ++i) {
                    if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(NoteAnalyzer.getA4PitchedFrequency(targetFrequency, true), stringsPanel.getStrings()[i].getFrequency())) < targetFrequencyDeviationInCents) {
                        stringsPanel.activateString(i);
                    }
                }
                stringsPanel.update(false);
                break;
            case CLOSEST_STRING_MODE:
                stringNum = getClosestStringNum();
                if (stringNum >= 0) {
                    targetFrequency = NoteAnalyzer.getA4PitchedFrequency(stringsTuning[stringNum], false);
                    stringsPanel.activateString(stringNum);
                } else {
                    targetFrequency = 0;
                }
                stringsPanel.update(false);
                break;
            case CLOSEST_NOTE_MODE:
                targetFrequency = NoteAnalyzer.getTunedFrequency(currentFrequency);
                stringsPanel.update(true);
                // Checked after getTunedFrequency, so silence always ends with no target whatever
                // that call returns.
                if (isSilence()) {
                    targetFrequency = 0;
                }
                break;
        }
        // check if frequency is tuned (only if the tuner is in active state)
        if (tunerState == TUNER_ACTIVE) {
            if (isTarget() && !isSilence()) {
                // Exact float equality: any change of target restarts the count from zero in the
                // else branch.
                if (prevTargetFrequency == targetFrequency) {
                    distInCents = Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(targetFrequency, currentFrequency));
                    if (distInCents <= targetFrequencyDeviationInCents) {
                        tuneUpTimeDone += updateDt;
                    } else {
                        // Drifting out of tolerance takes time back rather than resetting; with 50
                        // ms frames, 9 frames in tune and 1 out leaves 400 ms, not 0.
                        tuneUpTimeDone -= updateDt;
                    }
                    if (tuneUpTimeDone < 0) {
                        tuneUpTimeDone = 0;
                    }
                    // After 500 ms of net in-tune time, the hold window starts and action 1 is
                    // queued; in automatic mode, a true result from notifyASTATuned upgrades it to
                    // action 2.
                    if (tuneUpTimeDone >= tuneUpTargetTime) {
                        tunedPauseStart = System.currentTimeMillis();
                        lateAction = 1; // tuned - play alert
                        if (mode == AUTOMATIC_MODE) {
                            if (astaTuningAlgorithm.notifyASTATuned()) { // automatic tuning finished - stop and move to manual
                                lateAction = 2;
                            }
                        }
                        tuneUpTimeDone = 0;
                    }
                } else {
                    tuneUpTimeDone = 0;
                }
            }
        }
        // Recorded even when detection was skipped, so the next call compares against this call's
        // target.
        prevTargetFrequency = targetFrequency;
    }

    /**
     * Sends each touch to all three controls without checking where it landed, and always reports
     * it as handled.
     */
    public boolean touchEvent(MotionEvent motionEvent) {
        freqOMeter.touchEvent(motionEvent);
        radioButtonsPanel.touchEvent(motionEvent);
        stringsPanel.touchEvent(motionEvent);
        return true;
    }

}
