/*
 * Draws an animated, lamp-lit analogue frequency meter into an offscreen bitmap, which a parent
 * view places using getParentDrawRectF. Each update() advances the switch-on animation and turns
 * the tuner's current and target frequencies into needle angles. It then eases the needle, picks
 * the highlighted sector of the tone-tuning fan and repaints. drawFreqOMeter builds the output
 * from layers: a body with lamp and scale arc, a glowing rim, the sector fan, the needle, a
 * clipping pass, and an oval display with text. The static layers are rebuilt only when
 * redrawFreqOMeter is set, and body outlines are cached in freqOMeterPathsBuffer. turnOn and
 * turnOff start or end the powered state, optionally with a timed warm-up and sounds, while pause
 * and resume freeze and shift the clocks.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * One meter instance; id is appended to its sound keys so instances do not share sounds. The
 * Paint, layer bitmaps and timestamps are plain fields with no synchronization, and every drawing
 * step reuses the single Paint, so each step sets its own colour, style, shader and xfermode.
 */
public class FreqOMeter {
    /**
     * Fixed off and on colour pairs. The switch-on animation, setFreqOMeterOn,
     * setFreqOMeterDisplayOn and the tuned-state swap move the mutable colour fields further down
     * between these values. The alpha-0 variants let a gradient fade a layer in from fully
     * transparent.
     */
    private final int colorFreqOMeterBaseOff = Color.rgb(40, 40, 40);
    private final int colorFreqOMeterBaseLight = Color.rgb(200, 85, 5);
    private final int colorFreqOMeterGlowOff = Color.argb(0, 200, 85, 5);
    private final int colorFreqOMeterGlowOn = Color.argb(100, 200, 85, 5);
    private final int colorFreqOMeterLampOff = Color.argb(0, 255, 255, 255);
    private final int colorFreqOMeterLampOn = Color.argb(255, 255, 230, 75);
    private final int colorFreqOMeterHotspotOn = Color.argb(0, 255, 255, 255);
    private final int colorFreqOMeterHotspotOff = Color.argb(0, 255, 255, 255);
    private final int colorFreqOMeterOffRim = Color.rgb(32, 20, 6);
    private final int colorFreqOMeterOnRim = Color.rgb(100, 55, 9);
    private final int colorFreqOMeterOffDeepening = Color.rgb(28, 18, 6);
    private final int colorFreqOMeterOnDeepening = Color.rgb(101, 40, 3);
    private final int colorFreqOMeterDisplayOffDeepening = Color.rgb(28, 18, 6);
    private final int colorFreqOMeterDisplayOnDeepening = Color.rgb(53, 90, 135);
    private final int colorFreqOMeterDisplayTunedDeepening = Color.rgb(53, 135, 90);
    private final int colorFreqOMeterArrowOn = Color.rgb(150, 0, 0);
    private final int colorFreqOMeterArrowOff = Color.rgb(50, 0, 0);
    private final int colorFreqOMeterScaleArcOn = Color.argb(150, 200, 0, 0);
    private final int colorFreqOMeterScaleArcOff = Color.argb(100, 50, 0, 0);
    private final int colorFreqOMeterDisplayOn = Color.rgb(63, 149, 255);
    private final int colorFreqOMeterDisplayTuned = Color.rgb(63, 255, 149);
    private final int colorFreqOMeterDisplayOff = Color.rgb(31, 36, 44);
    private final int colorFreqOMeterDisplayGlowOff = Color.argb(0, 63, 149, 255);
    private final int colorFreqOMeterDisplayGlowOn = Color.argb(100, 63, 149, 255);
    private final int colorFreqOMeterDisplayGlowTuned = Color.argb(70, 63, 255, 149);
    private final int colorFreqOMeterDisplayTextOn = Color.rgb(0, 71, 159);
    private final int colorFreqOMeterDisplayTextTuned = Color.rgb(0, 159, 71);
    private final int colorFreqOMeterToneTuningPanelBordersOn = Color.rgb(160, 82, 10);
    private final int colorFreqOMeterToneTuningPanelBordersOff = Color.rgb(30, 30, 30);
    private final int colorFreqOMeterToneTuningPanelCenterSector = Color.rgb(0, 255, 0);
    private final int colorFreqOMeterToneTuningPanelEdgeSector = Color.rgb(127, 0, 0);
    /**
     * The display colour fade lasts 2500 ms. It starts at the same moment as the body switch-on,
     * so both finish together.
     */
    private final long freqOMeterDisplaySwitchingOnDuration = 2500;
    /**
     * Total length of the body switch-on; once this many ms have passed, switchingFreqOMeter calls
     * setFreqOMeterOn.
     */
    private final long freqOMeterSwitchingOnDuration = 2500;
    /**
     * Phase boundaries in ms after switch-on. From 0 to 855 the body warms up. The boundaries at
     * 855, 1025 and 1100 start alternating dark and lit flickers. From 1175 to the 2500 ms end the
     * lamp fades in. switchingFreqOMeter counts how many entries have passed to find the phase.
     */
    private final long freqOMeterSwitchingOnPath[] = {
            0,
            855,
            1025,
            1100,
            1175,
    };
    /**
     * Needle angles in degrees for the lowest and highest scale value. The needle path points left
     * at 0 degrees and canvas rotation is clockwise, so 40 is up-left, 90 is straight up and 140
     * is up-right.
     */
    private final float freqOMeterMinValueAngle = 40.0f;
    private final float freqOMeterMaxValueAngle = 140.0f;
    /**
     * Vertical squash of the body: the main oval is 2 × radius wide and 2 × 0.63 × radius tall.
     */
    private final float freqOMeterFlattenK = 0.63f;
    /**
     * The fan oval grows the bottom oval by (1.55 − 1) × its height on every side. The fan covers
     * 140 degrees split into the sector count below.
     */
    private final float freqOMeterToneTuningPanelSize = 1.55f;
    private final float freqOMeterToneTuningPanelSectorsAngle = 140.0f;
    /**
     * Must equal the length of both sector colour arrays. The tuned-state highlight at index 4 in
     * drawFreqOMeterToneTuningPanel relies on 9 sectors, so that index is the middle one.
     */
    private final int freqOMeterToneTuningPanelSectorsNum = 9;
    /**
     * The screen oval is 0.95 of the bottom oval and the display rim is half the body rim width.
     * The two deepening values inset the recessed band by 0.2 × body rim width.
     */
    private final float freqOMeterDisplaySize = 0.95f;
    private final float freqOMeterDisplayRimSize = 0.5f;
    private final float freqOMeterDisplayDeepeningValue = 0.2f;
    private final float freqOMeterDeepeningValue = 0.2f;
    /**
     * Bitmap size factors: the width is exactly the glow diameter, and the height gets 10% extra
     * over the squashed glow diameter.
     */
    private final float canvasWidthSizeK = 1.0f;
    private final float canvasHeightSizeK = 1.1f;
    /**
     * Hz mode maps frequency / 1300 linearly. Note mode passes the 20–1300 range to NoteAnalyzer.
     */
    private final float minFreqOMeterFrequency = 20.0f;
    private final float maxFreqOMeterFrequency = 1300.0f;
    /**
     * Width of the tone-tuning fan in cents. The fan starts half of this below the target
     * frequency.
     */
    private final float freqOMeterToneTuningPanelRangeInCents = 100.0f;
    /**
     * Colours actually used for painting. They start at the off values and are rewritten by the
     * switching methods, by setFreqOMeterOn and setFreqOMeterDisplayOn, and by the tuned swap in
     * drawFreqOMeter.
     */
    private int colorFreqOMeterBase = colorFreqOMeterBaseOff;
    private int colorFreqOMeterGlow = colorFreqOMeterGlowOff;
    private int colorFreqOMeterDisplayGlow = colorFreqOMeterDisplayGlowOff;
    private int colorFreqOMeterLamp = colorFreqOMeterLampOff;
    private int colorFreqOMeterHotspot = colorFreqOMeterHotspotOn;
    private int colorFreqOMeterRim = colorFreqOMeterOffRim;
    private int colorFreqOMeterArrow = colorFreqOMeterArrowOff;
    private int colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOff;
    private int colorFreqOMeterDisplay = colorFreqOMeterDisplayOff;
    private int colorFreqOMeterDisplayDeepening = colorFreqOMeterDisplayOffDeepening;
    private int colorFreqOMeterDeepening = colorFreqOMeterOffDeepening;
    private int colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOff;
    private int colorFreqOMeterDisplayText = colorFreqOMeterDisplayTextOn;
    /**
     * Saved display glow, screen, recess and text colours, in that order, taken when the tuned
     * colours are swapped in. It is non-null while the swap is in effect; drawFreqOMeter restores
     * from it and sets it back to null.
     */
    private int colorBuff[];
    /**
     * Sharp sector colours, symmetric around the middle entry. They are painted over the blurred
     * glow in the sector strip.
     */
    private int[] colorFreqOMeterToneTuningPanelSectors = new int[]{
            Color.rgb(220, 0, 0),
            Color.rgb(255, 100, 0),
            Color.rgb(255, 220, 23),
            Color.rgb(200, 255, 32),
            Color.rgb(45, 255, 0),
            Color.rgb(200, 255, 32),
            Color.rgb(255, 220, 23),
            Color.rgb(255, 100, 0),
            Color.rgb(220, 0, 0),
    };
    /**
     * One glow colour per sector index. Each is painted before the blur to form that sector's
     * halo.
     */
    private int[] colorFreqOMeterToneTuningPanelSectorsGlow = new int[]{
            Color.rgb(224, 45, 45),
            Color.rgb(255, 100, 30),
            Color.rgb(235, 235, 80),
            Color.rgb(229, 237, 116),
            Color.rgb(97, 194, 90),
            Color.rgb(229, 237, 116),
            Color.rgb(235, 235, 80),
            Color.rgb(255, 100, 30),
            Color.rgb(224, 45, 45),
    };
    /**
     * Centre of this meter in the parent's coordinates. It is only used to place the bitmap in
     * getParentDrawRectF.
     */
    private float parentCanvasCenterX;
    private float parentCanvasCenterY;
    /**
     * Full width of the meter including its glow. drawFreqOMeter derives every other dimension
     * from it.
     */
    private float freqOMeterSize;
    private int id;
    private Paint paint;
    /**
     * Composited output. The base, rim, tone-panel and display bitmaps are separate layers drawn
     * into it on each call, and each has its own Canvas bound once.
     */
    private Bitmap freqOMeterBitmap;
    private Canvas freqOMeterCanvas;
    private Bitmap freqOMeterBaseBitmap;
    private Canvas freqOMeterBaseCanvas;
    private Bitmap freqOMeterRimBitmap;
    private Canvas freqOMeterRimCanvas;
    private Bitmap freqOMeterToneTuningPanelBitmap;
    private Canvas freqOMeterToneTuningPanelCanvas;
    /**
     * Strip holding every sector with its blurred glow side by side. It is built once and
     * afterwards only copied from.
     */
    private Bitmap freqOMeterToneTuningPanelSectorBitmap;
    private Canvas freqOMeterToneTuningPanelSectorCanvas;
    /**
     * For each sector: its path, its slot in the strip (src) and its glow-padded place on the
     * panel layer (dst). Index 0 is the rightmost sector and 8 the leftmost.
     */
    private Path[] freqOMeterToneTuningPanelSectorsPathBuffer = null;
    private Rect[] freqOMeterToneTuningPanelSectorsPathSrcRectBuffer = null;
    private RectF[] freqOMeterToneTuningPanelSectorsPathDstRectBuffer = null;
    private Bitmap freqOMeterDisplayBitmap;
    private Canvas freqOMeterDisplayCanvas;
    /**
     * Needle outline, built once pointing left from the pivot; each frame only rotates the canvas
     * before drawing it.
     */
    private Path freqOMeterArrowPath;
    private float[] freqOMeterClipGlowAngles;
    private float[] freqOMeterAnglesOutBuffer;
    /**
     * Recomputed on every draw. mainOval is the squashed body ellipse and displayScreenOval is the
     * screen area the text is laid out in.
     */
    private RectF mainOval = null;
    private RectF displayScreenOval = null;
    /**
     * Set whenever colours or the mode change, so the next draw repaints the base, rim and display
     * overlay. Starts true so the first draw builds every layer, and is cleared at the end of
     * drawFreqOMeter.
     */
    private boolean redrawFreqOMeter = true;
    /**
     * Highlighted fan sector, 0..8, or −1 while the meter is off.
     */
    private int freqOMeterToneTuningPanelActiveSector = -1;
    /**
     * freqOMeterOn becomes true only when the warm-up completes or on an instant switch-on.
     * freqOMeterDisplayOn works the same way for the display.
     */
    private boolean freqOMeterOn = false;
    private boolean freqOMeterDisplayOn = false;
    /**
     * Angles in degrees: the destination the needle eases toward, the angle it is drawn at, and
     * the target frequency's angle drawn as an outline. The drawn angle and the target are clamped
     * to 0..180.
     */
    private float freqOMeterDestinationValue = 0.0f;
    private float freqOMeterValue = 0.0f;
    private float freqOMeterTargetValue = 0.0f;
    /**
     * Start times of the switch-on animations in ms, or −1 when none is running. resume() shifts
     * them by the pause length.
     */
    private long freqOMeterSwitchingOnStartTime = -1;
    private long freqOMeterDisplaySwitchingOnStartTime = -1;
    private int colorFreqOMeterToneTuningPanelActiveSector = -1;
    /**
     * Lazily built outlines, indexed 0 body, 1 rim, 2 recess, 3 clip mask. Each is appended the
     * first time it is needed. The index order holds only because the first draw runs with
     * redrawFreqOMeter true, so 0, 1 and 2 are added before the clip mask.
     */
    private Vector<Path> freqOMeterPathsBuffer = new Vector<>();
    private int displayMode = DISPLAY_MODE_NOTE;
    /**
     * Current phase of the body switch-on. It advances by at most one per update, so each phase is
     * shown for at least one frame.
     */
    private int freqOMeterSwitchingState;
    /**
     * Wall-clock time pause() was called, or −1 while running. update() does nothing while it is
     * set.
     */
    private long pauseTime = -1;
    /**
     * Time of the previous physics step, used to turn needle speed into a per-frame step.
     */
    private long prevTime;
    private Tuner tuner;
    private MainActivity mainActivity;
    public static final int DISPLAY_MODE_HZ = 0;
    public static final int DISPLAY_MODE_NOTE = 1;

    /**
     * tuner must be non-null: the constructor's update() reads its frequencies and silence state
     * straight away.
     */
    public FreqOMeter(Tuner tuner, MainActivity mainActivity, float parentCanvasCenterX, float parentCanvasCenterY, float freqOMeterSize, int id) {
        this.tuner = tuner;
        this.mainActivity = mainActivity;
        this.parentCanvasCenterX = parentCanvasCenterX;
        this.parentCanvasCenterY = parentCanvasCenterY;
        this.freqOMeterSize = freqOMeterSize;
        this.id = id;
        // Runs before prevTime is set, so the first physics step sees prevTime 0. That gives a
        // huge dt, and the needle lands directly on its destination. The call also creates the
        // bitmaps, so getBitmap and getParentDrawRectF are usable right after construction.
        update();
        // Switching starts at −1 here; switchFreqOMeter resets it to 0 whenever a warm-up begins.
        freqOMeterSwitchingState = -1;
        prevTime = System.currentTimeMillis();
    }

    /**
     * One frame, skipped entirely while paused. The order matters. The switching methods update
     * freqOMeterOn and the colours, which the value setters, panel value and drawing then read.
     * Physics must run after the new destination is set.
     */
    public void update() {
        if (pauseTime == -1) {
            switchingFreqOMeter();
            switchingFreqOMeterDisplay();
            // Angles are recomputed from the tuner on every frame. setFreqOMeterValue yields 0
            // while the meter is off, so the needle sinks back to horizontal.
            setFreqOMeterValue(getFreqOMeterValueFromFreq(tuner.getCurrentFrequency()));
            setFreqOMeterTargetValue(getFreqOMeterValueFromFreq(tuner.getTargetFrequency()));
            runFreqOMeterPhysics();
            updateFreqOMeterToneTuningPanelValue();
            drawFreqOMeter();
        }
    }

    /**
     * Freezes the meter: update() becomes a no-op and the switch-on sound under this instance's
     * key is paused.
     */
    public void pause() {
        pauseTime = System.currentTimeMillis();
        ServiceMethods.pauseSound("freqometer_on" + id);
    }

    public void resume() {
        long currentTime = System.currentTimeMillis();
        // Each running timestamp moves forward by the pause length, so elapsed times stay
        // unchanged. For example, a switch-on started at 1000, paused at 2000 and resumed at 5000
        // becomes 4000, still 1000 ms in. Start times at −1 are left alone so they keep meaning
        // "not running".
        if (prevTime >= 0) prevTime = prevTime - pauseTime + currentTime;
        if (freqOMeterDisplaySwitchingOnStartTime >= 0)
            freqOMeterDisplaySwitchingOnStartTime = freqOMeterDisplaySwitchingOnStartTime - pauseTime + currentTime;
        if (freqOMeterSwitchingOnStartTime >= 0)
            freqOMeterSwitchingOnStartTime = freqOMeterSwitchingOnStartTime - pauseTime + currentTime;
        // Clearing pauseTime lets update() run again.
        pauseTime = -1;
        ServiceMethods.resumeSound("freqometer_on" + id);
    }

    /**
     * Maps a frequency to a needle angle for the current display mode. The scale arc uses it too,
     * so the tick positions follow the mode.
     */
    private float getFreqOMeterValueFromFreq(float freq) {
        float value = 0.0f;
        switch (displayMode) {
            case DISPLAY_MODE_HZ:
                // Example: 650 Hz gives 0.5 and 440 Hz gives about 0.338.
                value = (freq) / (maxFreqOMeterFrequency);
                break;
            case DISPLAY_MODE_NOTE:
                value = NoteAnalyzer.getRankedFrequencyValue(freq, minFreqOMeterFrequency, maxFreqOMeterFrequency);
                break;
        }
        // Linear onto 40..140 degrees: 0.5 gives 40 + 100 × 0.5 = 90, straight up, and 0.338 gives
        // about 73.8. The result itself is not clamped here.
        return freqOMeterMinValueAngle +
                ((freqOMeterMaxValueAngle - freqOMeterMinValueAngle) * value);
    }

    /**
     * Clamped to 0..180 so the target outline never rotates past horizontal on either side.
     */
    private void setFreqOMeterTargetValue(float value) {
        freqOMeterTargetValue = value;
        if (freqOMeterTargetValue < 0.0f) freqOMeterTargetValue = 0.0f;
        if (freqOMeterTargetValue > 180.0f) freqOMeterTargetValue = 180.0f;
    }

    /**
     * Sets only the destination; runFreqOMeterPhysics moves the drawn needle toward it over later
     * frames.
     */
    private void setFreqOMeterValue(float value) {
        if (freqOMeterOn) { //если прибор включён
            freqOMeterDestinationValue = value;
        } else { //если прибор выключен, ставим стрелку на ноль
            freqOMeterDestinationValue = 0.0f;
        }
    }

    private void updateFreqOMeterToneTuningPanelValue() {
        // Silence sends −1. While the meter is on this becomes sector 0, but the panel draws no
        // highlight during silence.
        if (tuner.isSilence()) {
            setFreqOMeterToneTuningPanelValue(-1.0f);
        } else {
            // The fan value is the cents distance from a point half the fan range below the target
            // to the current pitch, divided by the 100-cent range. A distance of 50 cents gives
            // 0.5, which becomes the middle sector 4 after × 9 and truncation.
            float lowEdgeFrequency = NoteAnalyzer.getPitchedInCentsFrequency(tuner.getTargetFrequency(), -freqOMeterToneTuningPanelRangeInCents / 2.0f);
            setFreqOMeterToneTuningPanelValue(NoteAnalyzer.getFrequenciesDistanceInCents(lowEdgeFrequency, tuner.getCurrentFrequency()) / freqOMeterToneTuningPanelRangeInCents);
        }
    }

    //0 - прибор выключен, 1 - в процессе включения, 2 - включён
    public int isActive() {
        // During warm-up this reports 1 until setFreqOMeterOn runs; that call resets the start
        // time to −1 and sets freqOMeterOn.
        return freqOMeterOn ? 2 : (freqOMeterSwitchingOnStartTime >= 0 ? 1 : 0);
    }

    public Bitmap getBitmap() {
        return freqOMeterBitmap;
    }

    /**
     * A rectangle of the bitmap's size centred on the parent coordinates. It needs the bitmap,
     * which the constructor's first draw creates.
     */
    public RectF getParentDrawRectF() {
        return new RectF(parentCanvasCenterX - freqOMeterBitmap.getWidth() / 2.0f, parentCanvasCenterY - freqOMeterBitmap.getHeight() / 2.0f, parentCanvasCenterX + freqOMeterBitmap.getWidth() / 2.0f, parentCanvasCenterY + freqOMeterBitmap.getHeight() / 2.0f);
    }

    public boolean isFreqOMeterOn() {
        return freqOMeterOn;
    }

    /**
     * Intersection of two ellipses that share a centre x, with B shifted down by y0. Returns [A
     * lower-left, A lower-right, B start, B end] as parameter angles in y-up degrees. Callers
     * negate them for the clockwise, y-down angles of arcTo. The B pair always spans the top of B.
     */
    private float[] solveEllipsesIntersectionAngles(RectF ellipseA, RectF ellipseB) {
        /*переносим начало координат в центр эллипса А, уравнения эллипсов:
          1: x^2/a1^2 + y^2/b1^2 - 1 = 0
          2: x^2/a2^2 + (y-y0)^2/b2^2 - 1 = 0

          h - координата точки пересечения вдоль оси Y,
          s - её координата вдоль оси X
         */
        //радиусы эллипсов
        double a1 = ellipseA.width() / 2.0;
        double b1 = ellipseA.height() / 2.0;
        double a2 = ellipseB.width() / 2.0;
        double b2 = ellipseB.height() / 2.0;
        //смещение центра эллипса B относительно центра A вдоль оси Y
        double y0 = ellipseB.centerY() - ellipseA.centerY();
        //коэффициенты решения квадратного уравнения относительно h
        double eq1 = Math.pow(Math.pow(a1, 4) * Math.pow(b2, 2.0) - Math.pow(a1, 2) * Math.pow(a2, 2) * Math.pow(b1, 2.0) - Math.pow(a1, 2) * Math.pow(a2, 2) * Math.pow(b2, 2) + Math.pow(a1, 2) * Math.pow(a2, 2) * Math.pow(y0, 2.0) + Math.pow(a2, 4) * Math.pow(b1, 2.0), 0.5);
        double eq2 = Math.pow(a2, 2) * b1 * y0;
        double eq3 = Math.pow(a1, 2.0) * Math.pow(b2, 2.0) - Math.pow(a2, 2.0) * Math.pow(b1, 2.0);
        double h;
        // When a1·b2 equals a2·b1 the quadratic term vanishes. The fallback is the value two
        // circles of radii a1 and a2 would give, h = (a1² − a2² + y0²)/(2·y0), which needs y0 ≠ 0.
        if (Math.abs(eq3) > 0.000001f) {
            h = (b2 * eq1 - eq2) * b1 / eq3;
            // The first root is kept only if it lies between A's centre and one full height of A
            // below it; otherwise the other root is taken.
            if (h < 0 || h > ellipseA.height()) {
                h = -(b2 * eq1 + eq2) * b1 / eq3;
            }
        } else {
            h = (Math.pow(a1, 2.0) - Math.pow(a2, 2.0) + Math.pow(y0, 2.0)) / (2.0 * y0);
        }
        // s is A's half-width at depth h, from s²/a1² + h²/b1² = 1; the two intersection points
        // sit at ±s.
        double s = Math.sqrt((1.0 - Math.pow(h, 2.0) / Math.pow(b1, 2.0)) * Math.pow(a1, 2.0));
        //углы точек пересечения на эллипсах A и B
        float ellipseAAngle = (float) Math.toDegrees(Math.atan(s / h));
        float ellipseA1Angle = restoreEllipseAngle(ellipseA, 270.0f - ellipseAAngle);
        float ellipseA2Angle = restoreEllipseAngle(ellipseA, 270.0f + ellipseAAngle);
        // Seen from B's centre, the same point lies y0 − h above it; a negative angle means it
        // lies below B's centre.
        float ellipseBAngle = (float) Math.toDegrees(Math.atan(s / (y0 - h)));
        float ellipseB1Angle;
        float ellipseB2Angle;
        // Both branches return two angles whose difference, used as a positive sweep, runs over
        // the top of B. In the below-centre case, subtracting 360 from the second makes that
        // difference the long way round. For example, β = −30 gives directions 240 and −60, a span
        // of 300 degrees.
        if (ellipseBAngle < 0) {
            ellipseB1Angle = restoreEllipseAngle(ellipseB, 270.0f + ellipseBAngle);
            ellipseB2Angle = restoreEllipseAngle(ellipseB, 270.0f - ellipseBAngle) - 360.0f;
        } else {
            ellipseB1Angle = restoreEllipseAngle(ellipseB, 90.0f + ellipseBAngle);
            ellipseB2Angle = restoreEllipseAngle(ellipseB, 90.0f - ellipseBAngle);
        }
        return new float[]{ellipseA1Angle, ellipseA2Angle, ellipseB1Angle, ellipseB2Angle};
    }

    /**
     * Converts a direction angle from the ellipse centre into the parameter t of the point (a cos
     * t, b sin t) on that ray, in 0..360. Example with a = 2, b = 1: at 45 degrees the ray meets
     * the ellipse at x = 2/√5 ≈ 0.894, so cos t = 0.447 and t ≈ 63.4. At 225 degrees the
     * lower-half reflection gives 360 − 116.6 = 243.4.
     */
    private float restoreEllipseAngle(RectF ellipse, float angle) {
        double a = ellipse.width() / 2.0;
        double b = ellipse.height() / 2.0;
        //тангенс исходного угла
        double k = Math.tan(Math.toRadians(angle));
        // Magnitude of x where the line y = kx meets x²/a² + y²/b² = 1.
        double dxNew = a * b / Math.pow(Math.pow(a, 2) * Math.pow(k, 2) + Math.pow(b, 2), 0.5);
        //вычисляем угол по отношению dxNew к a
        float restoredAngle = (float) Math.toDegrees(Math.acos(dxNew * Math.signum(Math.cos(Math.toRadians(angle))) / a));
        //для углов в нижней полуплоскости отражаем результат
        if (Math.sin(Math.toRadians(angle)) < 0) {
            restoredAngle = 180.0f + (180.0f - restoredAngle);
        }
        return restoredAngle;
    }

    /**
     * Radial fade from the current lamp colour at the centre to the same colour at zero alpha at
     * radius r. With the off lamp colour both ends are transparent, so the lamp vanishes.
     */
    private Shader createFreqOMeterLampShader(float cx, float cy, float r) {
        int alphaColorFreqOMeterLamp1 = colorFreqOMeterLamp;
        int alphaColorFreqOMeterLamp2 = Color.argb(0, Color.red(colorFreqOMeterLamp), Color.green(colorFreqOMeterLamp), Color.blue(colorFreqOMeterLamp));
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, r,
                        alphaColorFreqOMeterLamp1,
                        alphaColorFreqOMeterLamp2,
                        Shader.TileMode.MIRROR);
        return shader;
    }

    private Shader createFreqOMeterHotspotShader(float cx, float cy, float r) {
        int alphaColorFreqOMeterLamp1 = colorFreqOMeterHotspot;
        int alphaColorFreqOMeterLamp2 = Color.argb(0, 0, 0, 0);
        float hotspotEdge = 1.0f;
        float transition = 1.0f;
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, r,
                        new int[]{
                                alphaColorFreqOMeterLamp1,
                                alphaColorFreqOMeterLamp1,
                                alphaColorFreqOMeterLamp2,
                                alphaColorFreqOMeterLamp2,
                        },
                        new float[]{0.0f,
                                (hotspotEdge - transition),
                                hotspotEdge,
                                1.0f,
                        },
                        Shader.TileMode.MIRROR
                );
        return shader;
    }

    /**
     * Ring-shaped glow: transparent out to beforeGlowR, rising to the full glow colour at
     * glowStartR, then fading back to transparent at glowEndR. The stops are fractions of
     * glowEndR; for example, radii 250, 260.4 and 300 give stops at 0.833, 0.868 and 1.0.
     */
    private Shader createFreqOMeterGlowShader(float cx, float cy, float beforeGlowR, float glowStartR, float glowEndR) {
        int alphaColorFreqOMeterGlow1 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        int alphaColorFreqOMeterGlow2 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        int alphaColorFreqOMeterGlow3 = colorFreqOMeterGlow;
        int alphaColorFreqOMeterGlow4 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, glowEndR,
                        new int[]{
                                alphaColorFreqOMeterGlow1,
                                alphaColorFreqOMeterGlow2,
                                alphaColorFreqOMeterGlow3,
                                alphaColorFreqOMeterGlow4
                        },
                        new float[]{0.0f,
                                beforeGlowR / glowEndR,
                                glowStartR / glowEndR,
                                glowEndR / glowEndR
                        },
                        Shader.TileMode.MIRROR
                );
        return shader;
    }

    private Shader createFreqOMeterBottomOvalGlowShader(float cx, float cy, float beforeGlowR, float glowStartR, float glowEndR) {
        int alphaColorFreqOMeterGlow1 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        int alphaColorFreqOMeterGlow2 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        int alphaColorFreqOMeterGlow3 = colorFreqOMeterGlow;
        int alphaColorFreqOMeterGlow4 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, beforeGlowR,
                        new int[]{
                                alphaColorFreqOMeterGlow1,
                                alphaColorFreqOMeterGlow2,
                                alphaColorFreqOMeterGlow3,
                                alphaColorFreqOMeterGlow4
                        },
                        new float[]{0.0f,
                                glowEndR / beforeGlowR,
                                glowStartR / beforeGlowR,
                                beforeGlowR / beforeGlowR
                        },
                        Shader.TileMode.MIRROR
                );
        return shader;
    }

    private Shader createGlowShader(float cx, float cy, float glowR) {
        int alphaColorFreqOMeterGlow1 = colorFreqOMeterGlow;
        int alphaColorFreqOMeterGlow2 = Color.argb(0, Color.red(colorFreqOMeterGlow), Color.green(colorFreqOMeterGlow), Color.blue(colorFreqOMeterGlow));
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, glowR,
                        alphaColorFreqOMeterGlow1,
                        alphaColorFreqOMeterGlow2,
                        Shader.TileMode.MIRROR
                );
        return shader;
    }

    /**
     * Same ring profile as the body glow, but in the display glow colour. Its radii are 0.84, 0.85
     * and 1.23 of the bottom oval's half-width.
     */
    private Shader createFreqOMeterDisplayGlowShader(float cx, float cy, float beforeGlowR, float glowStartR, float glowEndR) {
        int alphaColorFreqOMeterGlow1 = Color.argb(0, Color.red(colorFreqOMeterDisplayGlow), Color.green(colorFreqOMeterDisplayGlow), Color.blue(colorFreqOMeterDisplayGlow));
        int alphaColorFreqOMeterGlow2 = Color.argb(0, Color.red(colorFreqOMeterDisplayGlow), Color.green(colorFreqOMeterDisplayGlow), Color.blue(colorFreqOMeterDisplayGlow));
        int alphaColorFreqOMeterGlow3 = colorFreqOMeterDisplayGlow;
        int alphaColorFreqOMeterGlow4 = Color.argb(0, Color.red(colorFreqOMeterDisplayGlow), Color.green(colorFreqOMeterDisplayGlow), Color.blue(colorFreqOMeterDisplayGlow));
        RadialGradient shader =
                new RadialGradient(
                        cx, cy, glowEndR,
                        new int[]{
                                alphaColorFreqOMeterGlow1,
                                alphaColorFreqOMeterGlow2,
                                alphaColorFreqOMeterGlow3,
                                alphaColorFreqOMeterGlow4
                        },
                        new float[]{0.0f,
                                beforeGlowR / glowEndR,
                                glowStartR / glowEndR,
                                glowEndR / glowEndR
                        },
                        Shader.TileMode.MIRROR
                );
        return shader;
    }

    private float getTangentToEllipseAngle(float a, float b, float x0, float y0) {
        //находим тангенс угла через частную производную
        float tanAlpha = ((-x0) * (b * b)) / (a * a * y0);
        return (float) Math.toDegrees(Math.atan(tanAlpha));
    }

    /**
     * Recomputes all geometry from freqOMeterSize on each call, creates the layers once, and
     * applies or undoes the tuned colours. It then repaints the static layers if flagged and
     * builds the output from the layers. Example with size 600: radius 250, bitmap 600 × 416 (ceil
     * of 500 × 0.63 × 1.2 × 1.1 = 415.8), centre (300, 208), bottom oval 265 × 132.5 centred at y
     * ≈ 338.7.
     */
    private void drawFreqOMeter() {
        float glowRadiusK = 1.2f;
        // The body radius leaves 20% around it for the glow, which ends at radius × 1.2.
        float freqOMeterRadius = freqOMeterSize / 2.0f / glowRadiusK;
        float lampRadius = 0.9f * freqOMeterRadius;
        float rimSize = freqOMeterRadius / 12.0f;
        int freqOMeterBorderWidth = (int) Math.ceil(freqOMeterRadius * 2 * glowRadiusK * canvasWidthSizeK);
        int freqOMeterBorderHeight = (int) Math.ceil(freqOMeterRadius * 2 * freqOMeterFlattenK * glowRadiusK * canvasHeightSizeK);
        float freqOMeterCenterX = freqOMeterBorderWidth / 2.0f;
        float freqOMeterCenterY = freqOMeterBorderHeight / 2.0f;
        float bottomOvalWidth = freqOMeterRadius * 2.0f * 0.53f;
        float bottomOvalHeight = bottomOvalWidth * 0.5f;
        // The bottom oval overlaps the main oval's lower edge. The body outline leaves that
        // overlap out, and the display sits in the resulting notch. With size 600 the bottom oval
        // spans y 272.5..405 while the main oval ends at 365.5.
        float bottomOvalCenterY = freqOMeterCenterY + freqOMeterRadius * freqOMeterFlattenK * 0.83f;
        mainOval = new RectF(
                freqOMeterCenterX - freqOMeterRadius,
                freqOMeterCenterY - freqOMeterRadius * freqOMeterFlattenK,
                freqOMeterCenterX + freqOMeterRadius,
                freqOMeterCenterY + freqOMeterRadius * freqOMeterFlattenK
        );
        RectF bottomOval = new RectF(
                freqOMeterCenterX - bottomOvalWidth / 2.0f,
                bottomOvalCenterY - bottomOvalHeight / 2.0f,
                freqOMeterCenterX + bottomOvalWidth / 2.0f,
                bottomOvalCenterY + bottomOvalHeight / 2.0f
        );
        float displayRimSize = rimSize * freqOMeterDisplayRimSize;
        float displayBeforeGlowRadiusK = 0.84f;
        float displayGlowStartRadiusK = 0.85f;
        float displayGlowEndRadiusK = 1.23f;
        float beforeGlowRDisplay = (bottomOvalWidth / 2.0f) * displayBeforeGlowRadiusK;
        float glowStartRDisplay = (bottomOvalWidth / 2.0f) * displayGlowStartRadiusK;
        float glowEndRDisplay = (bottomOvalWidth / 2.0f) * displayGlowEndRadiusK;
        // Equals 0.5 here. The display glow is drawn as a circle on a canvas squashed by this
        // factor.
        float displayScaleMain = bottomOvalHeight / bottomOvalWidth;
        // Display overlay size: the glow diameter wide, and that diameter divided by the squash
        // tall. For size 600 this is about 326 × 652.
        Point displayFullSize = new Point(
                Math.round(1.0f * glowEndRDisplay * 2.0f),
                Math.round(glowEndRDisplay * 2.0f / displayScaleMain)
        );
        float centerXDisplay = displayFullSize.x / 2.0f;
        float centerYDisplay = displayFullSize.y / 2.0f;
        // The display rim oval is the screen oval grown by half the display rim width. The recess
        // oval is the screen oval shrunk by the same amount, and the gap oval shrinks the recess
        // by 0.2 × body rim width, leaving the recess as a thin ring.
        RectF displayRimOval = new RectF(
                centerXDisplay - (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize - displayRimSize / 2.0f,
                centerYDisplay - (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize - displayRimSize / 2.0f,
                centerXDisplay + (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize + displayRimSize / 2.0f,
                centerYDisplay + (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize + displayRimSize / 2.0f
        );
        RectF displayDeepeningOval = new RectF(
                centerXDisplay - (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize + displayRimSize / 2.0f,
                centerYDisplay - (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize + displayRimSize / 2.0f,
                centerXDisplay + (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize - displayRimSize / 2.0f,
                centerYDisplay + (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize - displayRimSize / 2.0f
        );
        RectF displayScreenGapOval = new RectF(
                displayDeepeningOval.left + freqOMeterDisplayDeepeningValue * rimSize,
                displayDeepeningOval.top + freqOMeterDisplayDeepeningValue * rimSize,
                displayDeepeningOval.right - freqOMeterDisplayDeepeningValue * rimSize,
                displayDeepeningOval.bottom - freqOMeterDisplayDeepeningValue * rimSize
        );
        // The null paint marks the first call. All layer bitmaps are created once at the sizes
        // from that call, and those sizes stay valid because freqOMeterSize is set only in the
        // constructor.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            //инициализация глобальных буферов
            freqOMeterBitmap = Bitmap.createBitmap(freqOMeterBorderWidth, freqOMeterBorderHeight, Bitmap.Config.ARGB_8888);
            freqOMeterCanvas = new Canvas();
            freqOMeterCanvas.setBitmap(freqOMeterBitmap);

            freqOMeterBaseBitmap = Bitmap.createBitmap(freqOMeterBorderWidth, freqOMeterBorderHeight, Bitmap.Config.ARGB_8888);
            freqOMeterBaseCanvas = new Canvas();
            freqOMeterBaseCanvas.setBitmap(freqOMeterBaseBitmap);

            freqOMeterToneTuningPanelBitmap = Bitmap.createBitmap(freqOMeterBorderWidth, freqOMeterBorderHeight, Bitmap.Config.ARGB_8888);
            freqOMeterToneTuningPanelCanvas = new Canvas();
            freqOMeterToneTuningPanelCanvas.setBitmap(freqOMeterToneTuningPanelBitmap);

            freqOMeterRimBitmap = Bitmap.createBitmap(freqOMeterBorderWidth, freqOMeterBorderHeight, Bitmap.Config.ARGB_8888);
            freqOMeterRimCanvas = new Canvas();
            freqOMeterRimCanvas.setBitmap(freqOMeterRimBitmap);

            freqOMeterDisplayBitmap = Bitmap.createBitmap(displayFullSize.x, displayFullSize.y, Bitmap.Config.ARGB_8888);
            freqOMeterDisplayCanvas = new Canvas();
            freqOMeterDisplayCanvas.setBitmap(freqOMeterDisplayBitmap);
        }
        //если инструмент настроен, переключаем дисплей на цвета настройки
        if (freqOMeterOn && tuner.isTuned()) {
            if (colorFreqOMeterDisplayGlow != colorFreqOMeterDisplayGlowTuned) {
                redrawFreqOMeter = true;
                colorBuff =
                        new int[]{
                                colorFreqOMeterDisplayGlow,
                                colorFreqOMeterDisplay,
                                colorFreqOMeterDisplayDeepening,
                                colorFreqOMeterDisplayText
                        };
                colorFreqOMeterDisplayGlow = colorFreqOMeterDisplayGlowTuned;
                colorFreqOMeterDisplay = colorFreqOMeterDisplayTuned;
                colorFreqOMeterDisplayDeepening = colorFreqOMeterDisplayTunedDeepening;
                colorFreqOMeterDisplayText = colorFreqOMeterDisplayTextTuned;
                // Puts the drawn needle directly on the target angle instead of letting physics
                // ease it there.
                freqOMeterValue = freqOMeterTargetValue;
            }
        } else {
            // Leaving the tuned state, or switching off, restores the saved colours once.
            if (colorBuff != null) {
                redrawFreqOMeter = true;
                colorFreqOMeterDisplayGlow = colorBuff[0];
                colorFreqOMeterDisplay = colorBuff[1];
                colorFreqOMeterDisplayDeepening = colorBuff[2];
                colorFreqOMeterDisplayText = colorBuff[3];
                colorBuff = null;
                // A display that is off or switching on keeps its own colours.
                switchingFreqOMeterDisplay();
            }
        }
        //рисуем базовую поверхность прибора и лампу, если требуется перерисовка
        if (redrawFreqOMeter) {
            freqOMeterBaseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setColor(colorFreqOMeterBase);
            paint.setStyle(Paint.Style.FILL);
            Path basePath;
            if (freqOMeterPathsBuffer.size() > 0) {
                basePath = freqOMeterPathsBuffer.get(0);
            } else {
                // Body outline: from the top of the main oval, counter-clockwise on screen down
                // the left side to the lower-left intersection, clockwise over the top of the
                // bottom oval, then back up the right side. The area inside the bottom oval is
                // thereby left out of the body.
                float[] angles = solveEllipsesIntersectionAngles(mainOval, bottomOval);
                basePath = new Path();
                basePath.moveTo(freqOMeterCenterX, mainOval.top);
                basePath.arcTo(mainOval, -90, -(angles[0] - 90.0f));
                basePath.arcTo(bottomOval, -angles[2], Math.abs(angles[3] - angles[2]));
                basePath.arcTo(mainOval, -angles[1], -(angles[0] - 90.0f));
                basePath.close();
                freqOMeterPathsBuffer.add(basePath);
            }
            freqOMeterBaseCanvas.drawPath(basePath, paint);
            //центр лампы посередине между верхними краями основного и нижнего овалов
            float lampCenterX = freqOMeterCenterX;
            // Example with size 600: (50.5 + 272.5) / 2 ≈ 161.5.
            float lampCenterY = (mainOval.top + bottomOval.top) / 2.0f;
            //рисуем лампу
            paint.setShader(createFreqOMeterLampShader(lampCenterX, lampCenterY, lampRadius));
            freqOMeterBaseCanvas.drawCircle(lampCenterX, lampCenterY, lampRadius, paint);
            paint.setShader(null);
            //рисуем серифную дугу шкалы
            float scaleArcCenterX = freqOMeterCenterX;
            // The scale arc, needle and fan share one pivot, 0.75 × radius below the body centre;
            // with size 600 that is y = 208 + 187.5 = 395.5.
            float scaleArcCenterY = freqOMeterCenterY + 0.75f * freqOMeterRadius;
            drawFreqOMeterScaleArc(scaleArcCenterX, scaleArcCenterY, freqOMeterRadius, freqOMeterBaseCanvas, paint);
        }
        //рисуем ободок и свечение
        if (redrawFreqOMeter) {
            freqOMeterRimCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            //вырисовываем круговое свечение
            float glowCenterXMain = freqOMeterCenterX;
            float glowCenterYMain = freqOMeterCenterY;
            float beforeGlowRMain = freqOMeterRadius;
            float glowStartRMain = freqOMeterRadius + rimSize / 2.0f;
            float glowEndRMain = freqOMeterRadius * glowRadiusK;
            paint.setShader(createFreqOMeterGlowShader(glowCenterXMain, glowCenterYMain, beforeGlowRMain, glowStartRMain, glowEndRMain));
            //масштабируем основу корпуса до формы сплюснутого круга
            freqOMeterRimCanvas.save();
            // Vertical squash that moves the glow's start radius onto the outer rim edge. For
            // example, (157.5 + 10.4) / 260.4 ≈ 0.645.
            float scaleMain = (freqOMeterRadius * freqOMeterFlattenK + rimSize / 2.0f) / glowStartRMain;
            freqOMeterRimCanvas.scale(1.0f, scaleMain, glowCenterXMain, glowCenterYMain);
            //рисуем на масштабированной канве свечение
            freqOMeterRimCanvas.drawCircle(glowCenterXMain, glowCenterYMain, glowEndRMain, paint);
            //восстанавливаем канву
            freqOMeterRimCanvas.restore();
            paint.setShader(null);
            //отрисовываем обод
            paint.setStyle(Paint.Style.FILL);
            //обод считается как разница между внутренним и внешним эллипсом

            //внешний эллипс для корпуса снаружи обода
            RectF mainOvalOut = new RectF(
                    freqOMeterCenterX - freqOMeterRadius - rimSize / 2.0f,
                    freqOMeterCenterY - freqOMeterRadius * freqOMeterFlattenK - rimSize / 2.0f,
                    freqOMeterCenterX + freqOMeterRadius + rimSize / 2.0f,
                    freqOMeterCenterY + freqOMeterRadius * freqOMeterFlattenK + rimSize / 2.0f
            );
            //внешний эллипс для нижнего овалчика снаружи обода
            RectF bottomOvalOut = new RectF(
                    freqOMeterCenterX - bottomOvalWidth / 2.0f + rimSize / 2.0f,
                    bottomOvalCenterY - bottomOvalHeight / 2.0f + rimSize / 2.0f,
                    freqOMeterCenterX + bottomOvalWidth / 2.0f - rimSize / 2.0f,
                    bottomOvalCenterY + bottomOvalHeight / 2.0f - rimSize / 2.0f
            );
            //внутренний эллипс для внешнего корпуса внутри обода
            RectF mainOvalIn = new RectF(
                    freqOMeterCenterX - freqOMeterRadius + rimSize / 2.0f,
                    freqOMeterCenterY - freqOMeterRadius * freqOMeterFlattenK + rimSize / 2.0f,
                    freqOMeterCenterX + freqOMeterRadius - rimSize / 2.0f,
                    freqOMeterCenterY + freqOMeterRadius * freqOMeterFlattenK - rimSize / 2.0f
            );
            //внутренний эллипс для нижнего овалчика внутри обода
            RectF bottomOvalIn = new RectF(
                    freqOMeterCenterX - bottomOvalWidth / 2.0f - rimSize / 2.0f,
                    bottomOvalCenterY - bottomOvalHeight / 2.0f - rimSize / 2.0f,
                    freqOMeterCenterX + bottomOvalWidth / 2.0f + rimSize / 2.0f,
                    bottomOvalCenterY + bottomOvalHeight / 2.0f + rimSize / 2.0f
            );
            // The rim is the area between two body outlines. The outer one grows the main oval and
            // shrinks the bottom oval by half a rim width, and the inner one does the opposite.
            // The inner contour is traced in reverse, so the winding fill leaves the inside
            // hollow.
            Path rimPath;
            if (freqOMeterPathsBuffer.size() > 1) {
                rimPath = freqOMeterPathsBuffer.get(1);
            } else {
                float[] anglesOut = solveEllipsesIntersectionAngles(mainOvalOut, bottomOvalOut);
                float[] anglesIn = solveEllipsesIntersectionAngles(mainOvalIn, bottomOvalIn);
                rimPath = new Path();
                rimPath.moveTo(freqOMeterCenterX, mainOvalOut.top);
                rimPath.arcTo(mainOvalOut, -90, -(anglesOut[0] - 90.0f));
                rimPath.arcTo(bottomOvalOut, -anglesOut[2], Math.abs(anglesOut[3] - anglesOut[2]));
                rimPath.arcTo(mainOvalOut, -anglesOut[1], -(anglesOut[0] - 90.0f));
                rimPath.lineTo(freqOMeterCenterX, mainOvalIn.top);
                rimPath.arcTo(mainOvalIn, -90, anglesIn[0] - 90.0f);
                rimPath.arcTo(bottomOvalIn, -anglesIn[3], -Math.abs(anglesIn[3] - anglesIn[2]));
                rimPath.arcTo(mainOvalIn, -anglesIn[0], anglesIn[0] - 90.0f);
                rimPath.close();
                freqOMeterPathsBuffer.add(rimPath);
                freqOMeterAnglesOutBuffer = anglesOut;
            }
            // The recess outline insets the inner contour by another 0.2 × rim width.
            RectF mainOvalDeepening = new RectF(
                    mainOvalIn.left + freqOMeterDeepeningValue * rimSize,
                    mainOvalIn.top + freqOMeterDeepeningValue * rimSize,
                    mainOvalIn.right - freqOMeterDeepeningValue * rimSize,
                    mainOvalIn.bottom - freqOMeterDeepeningValue * rimSize
            );
            RectF bottomOvalDeepening = new RectF(
                    bottomOvalIn.left - freqOMeterDeepeningValue * rimSize,
                    bottomOvalIn.top - freqOMeterDeepeningValue * rimSize,
                    bottomOvalIn.right + freqOMeterDeepeningValue * rimSize,
                    bottomOvalIn.bottom + freqOMeterDeepeningValue * rimSize
            );
            Path deepeningPath;
            if (freqOMeterPathsBuffer.size() > 2) {
                deepeningPath = freqOMeterPathsBuffer.get(2);
            } else {
                float[] anglesOut = solveEllipsesIntersectionAngles(mainOvalOut, bottomOvalOut);
                float[] anglesIn = solveEllipsesIntersectionAngles(mainOvalDeepening, bottomOvalDeepening);
                deepeningPath = new Path();
                deepeningPath.moveTo(freqOMeterCenterX, mainOvalOut.top);
                deepeningPath.arcTo(mainOvalOut, -90, -(anglesOut[0] - 90.0f));
                deepeningPath.arcTo(bottomOvalOut, -anglesOut[2], Math.abs(anglesOut[3] - anglesOut[2]));
                deepeningPath.arcTo(mainOvalOut, -anglesOut[1], -(anglesOut[0] - 90.0f));
                deepeningPath.lineTo(freqOMeterCenterX, mainOvalDeepening.top);
                deepeningPath.arcTo(mainOvalDeepening, -90, anglesIn[0] - 90.0f);
                deepeningPath.arcTo(bottomOvalDeepening, -anglesIn[3], -Math.abs(anglesIn[3] - anglesIn[2]));
                deepeningPath.arcTo(mainOvalDeepening, -anglesIn[0], anglesIn[0] - 90.0f);
                deepeningPath.close();
                freqOMeterPathsBuffer.add(deepeningPath);
            }
            // Recess first, rim second: the rim covers all of the recess except a strip 0.2 × rim
            // width wide along its inner edge.
            paint.setColor(colorFreqOMeterDeepening);
            freqOMeterRimCanvas.drawPath(deepeningPath, paint);

            paint.setColor(colorFreqOMeterRim);
            freqOMeterRimCanvas.drawPath(rimPath, paint);
        }
        //рисуем панель подстройки тона на её отдельный слой
        drawFreqOMeterToneTuningPanel(freqOMeterCenterX, freqOMeterCenterY + 0.75f * freqOMeterRadius, bottomOval);
        //собираем прибор из слоёв
        freqOMeterCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Layer order: base, fan and needle; then the clip erases everything outside the body;
        // then rim, screen fill, text and display overlay. The fan and needle are trimmed to the
        // body, but the rim glow, drawn after the clip, is not.
        freqOMeterCanvas.drawBitmap(freqOMeterBaseBitmap, 0, 0, null);
        freqOMeterCanvas.drawBitmap(freqOMeterToneTuningPanelBitmap, 0, 0, null);
        // The fan and needle are redrawn on every call because the highlighted sector and needle
        // angle change between frames.
        drawFreqOMeterArrow(freqOMeterCenterX, freqOMeterCenterY + 0.75f * freqOMeterRadius, freqOMeterRadius, freqOMeterCanvas, paint);
        //вырезаем лишнее на холсте с прибором за пределами корпуса
        paint.setStyle(Paint.Style.FILL);
        Path clipPath;
        if (freqOMeterPathsBuffer.size() > 3) {
            clipPath = freqOMeterPathsBuffer.get(3);
        } else {
            // Clip mask: the body outline, starting 1 px above its top, plus a rectangle around
            // the whole bitmap traced in the opposite direction. With the default winding fill
            // only the area outside the body is covered. Drawing it with CLEAR erases that area.
            float[] anglesClip = solveEllipsesIntersectionAngles(mainOval, bottomOval);
            clipPath = new Path();
            clipPath.moveTo(freqOMeterCenterX, mainOval.top - 1);
            clipPath.arcTo(mainOval, -90, -(anglesClip[0] - 90.0f));
            clipPath.arcTo(bottomOval, -anglesClip[2], Math.abs(anglesClip[3] - anglesClip[2]));
            clipPath.arcTo(mainOval, -anglesClip[1], -(anglesClip[0] - 90.0f));
            //внешний контур по краям холста
            clipPath.moveTo(freqOMeterCenterX, 0);
            clipPath.lineTo(freqOMeterBorderWidth, 0);
            clipPath.lineTo(freqOMeterBorderWidth, freqOMeterBorderHeight);
            clipPath.lineTo(0, freqOMeterBorderHeight);
            clipPath.lineTo(0, 0);
            clipPath.close();
            freqOMeterPathsBuffer.add(clipPath);
        }
        //вырезаем из основной поверхности всё, что вне пути
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        freqOMeterCanvas.drawPath(clipPath, paint);
        // The xfermode is reset at once, since every later step reuses the same paint.
        paint.setXfermode(null);
        //рисуем обод на экран прибора
        freqOMeterCanvas.drawBitmap(freqOMeterRimBitmap, 0, 0, null);
        //заполняем дисплей цветом
        displayScreenOval = new RectF(
                freqOMeterCenterX - (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize,
                bottomOvalCenterY - (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize,
                freqOMeterCenterX + (bottomOvalWidth / 2.0f) * freqOMeterDisplaySize,
                bottomOvalCenterY + (bottomOvalHeight / 2.0f) * freqOMeterDisplaySize
        );
        // The screen is refilled on every call, which covers the previous frame's text.
        paint.setColor(colorFreqOMeterDisplay);
        paint.setStyle(Paint.Style.FILL);
        freqOMeterCanvas.drawOval(displayScreenOval, paint);
        drawDisplayText(displayScreenOval, freqOMeterCanvas, paint);
        //перерисовываем слой обода и свечения дисплея
        if (redrawFreqOMeter) {
            freqOMeterDisplayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setColor(colorFreqOMeterRim);
            paint.setStyle(Paint.Style.FILL);
            freqOMeterDisplayCanvas.drawOval(displayRimOval, paint);
            paint.setShader(createFreqOMeterDisplayGlowShader(centerXDisplay, centerYDisplay, beforeGlowRDisplay, glowStartRDisplay, glowEndRDisplay));
            //масштабируем до формы сплюснутого круга
            freqOMeterDisplayCanvas.save();
            freqOMeterDisplayCanvas.scale(1.0f, displayScaleMain, centerXDisplay, centerYDisplay);
            //рисуем на масштабированной канве свечение
            freqOMeterDisplayCanvas.drawCircle(centerXDisplay, centerYDisplay, glowEndRDisplay, paint);
            //восстанавливаем канву
            freqOMeterDisplayCanvas.restore();
            paint.setShader(null);
            paint.setColor(colorFreqOMeterDisplayDeepening);
            paint.setStyle(Paint.Style.FILL);
            freqOMeterDisplayCanvas.drawOval(displayDeepeningOval, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            freqOMeterDisplayCanvas.drawOval(displayScreenGapOval, paint);
            paint.setXfermode(null);
        }
        //выводим результирующую поверхность дисплея на холст с прибором
        freqOMeterCanvas.drawBitmap(freqOMeterDisplayBitmap, freqOMeterCenterX - displayFullSize.x / 2.0f, bottomOvalCenterY - displayFullSize.y / 2.0f, null);
        // Cleared only here, after every static layer has been repainted.
        redrawFreqOMeter = false;
    }

    /**
     * Writes the display rows only while the meter is on. Row centres sit at 1/4, 2/4 and 3/4 of
     * the screen height. Each baseline is lowered by half the height of a "0" glyph so digits sit
     * centred on the row.
     */
    private void drawDisplayText(RectF display, Canvas canvas, Paint paint) {
        if (freqOMeterOn) {
            paint.setColor(colorFreqOMeterDisplayText);
            paint.setTypeface(Fonts.getFont("caption_lcd_font"));
            float rowShift = display.height() / 4.0f;
            float textFirstRowY = display.top + 1.0f * rowShift +
                    ServiceMethods.getDrawingTextRect("0", paint).height() / 2.0f;
            float textSecondRowY = display.top + 2.0f * rowShift +
                    ServiceMethods.getDrawingTextRect("0", paint).height() / 2.0f;
            float textThirdRowY = display.top + 3.0f * rowShift +
                    ServiceMethods.getDrawingTextRect("0", paint).height() / 2.0f;
            switch (displayMode) {
                case DISPLAY_MODE_HZ:
                    // Text height scales with screen width: one ninth of it, times the font's
                    // scale.
                    paint.setTextSize(Fonts.getScale("caption_lcd_font") * display.width() / 9.0f);
                    String titleText = mainActivity.getString(R.string.hz);
                    Rect titleRect = ServiceMethods.getDrawingTextRect(titleText, paint);
                    float hzPositionX = display.centerX() - titleRect.width() / 2.0f;
                    canvas.drawText(titleText, hzPositionX, textFirstRowY, paint);
                    int digitsAfterDecimalPointNum = 2;
                    // When tuned, the target frequency is centred on row two. Otherwise, with a
                    // target, current and target sit either side of a centred "/", each one "0"
                    // width clear of the centre; the current value is right-aligned to its side of
                    // the gap.
                    if (tuner.isTuned()) {
                        float destFreqTextX = display.centerX() - ServiceMethods.getDigitalScreenFloatValueTextRect(tuner.getTargetFrequency(), digitsAfterDecimalPointNum, paint).width() / 2.0f;
                        float destFreqTextY = display.top + 2.0f * rowShift +
                                ServiceMethods.getDrawingTextRect("0", paint).height() / 2.0f;
                        ServiceMethods.drawDigitalScreenFloatValue(tuner.getTargetFrequency(), digitsAfterDecimalPointNum, destFreqTextX, destFreqTextY, paint, canvas);
                    } else {
                        if (tuner.isTarget()) {
                            if (!tuner.isSilence()) {
                                float currFreqTextX = display.centerX() -
                                        ServiceMethods.getDrawingTextRect("0", paint).width() -
                                        ServiceMethods.getDigitalScreenFloatValueTextRect(tuner.getCurrentFrequency(), digitsAfterDecimalPointNum, paint).width();
                                ServiceMethods.drawDigitalScreenFloatValue(tuner.getCurrentFrequency(), digitsAfterDecimalPointNum, currFreqTextX, textSecondRowY, paint, canvas);
                            }
                            canvas.drawText("/", display.centerX() - ServiceMethods.getDrawingTextRect("/", paint).width() / 2.0f, textSecondRowY, paint);
                            float destFreqTextX = display.centerX() + ServiceMethods.getDrawingTextRect("0", paint).width();
                            ServiceMethods.drawDigitalScreenFloatValue(tuner.getTargetFrequency(), digitsAfterDecimalPointNum, destFreqTextX, textSecondRowY, paint, canvas);
                            //отрисовываем разницу частот
                            if (!tuner.isSilence()) {
                                // The difference goes on row three, right-aligned to the right
                                // edge of a centred "0000" slot, with the sign half a digit width
                                // past that edge. For example, current 438 and target 440 show a
                                // difference of 2 with "-".
                                String freqDevTextFormat = "0000";
                                float freqDevTexRightEdge = display.centerX() + ServiceMethods.getDrawingTextRect(freqDevTextFormat, paint).width() / 2.0f;
                                float soundFreqDiff = Math.abs(tuner.getCurrentFrequency() - tuner.getTargetFrequency());
                                float freqDevTextX = freqDevTexRightEdge -
                                        ServiceMethods.getDigitalScreenFloatValueTextRect(soundFreqDiff, digitsAfterDecimalPointNum, paint).width();
                                ServiceMethods.drawDigitalScreenFloatValue(soundFreqDiff, digitsAfterDecimalPointNum, freqDevTextX, textThirdRowY, paint, canvas);
                                String signText = "";
                                if (tuner.getTargetFrequency() > tuner.getCurrentFrequency()) {
                                    signText = "-";
                                } else if (tuner.getTargetFrequency() < tuner.getCurrentFrequency()) {
                                    signText = "+";
                                }
                                float freqDevSignTextX = freqDevTexRightEdge + ServiceMethods.getDrawingTextRect("0", paint).width() / 2.0f;
                                canvas.drawText(signText, freqDevSignTextX, textThirdRowY, paint);
                            }
                        }
                    }
                    break;
                case DISPLAY_MODE_NOTE:
                    paint.setTextSize(Fonts.getScale("caption_lcd_font") * display.width() / 9.0f);
                    // Width reserved for a note name; names are aligned against this fixed slot
                    // rather than their own width.
                    String noteFormat = "000";
                    titleText = mainActivity.getString(R.string.note);
                    titleRect = ServiceMethods.getDrawingTextRect(titleText, paint);
                    float notePositionX = display.centerX() - titleRect.width() / 2.0f;
                    canvas.drawText(titleText, notePositionX, textFirstRowY, paint);
                    if (tuner.isTuned()) {
                        String targetNoteName = NoteAnalyzer.getKeyName(NoteAnalyzer.getFrequencyKey(tuner.getTargetFrequency()));
                        float targetNoteNameTextX = display.centerX() - ServiceMethods.getDrawingTextRect(noteFormat, paint).width() / 2.0f;
                        canvas.drawText(targetNoteName, targetNoteNameTextX, textSecondRowY, paint);
                    } else {
                        if (tuner.isTarget()) {
                            String targetNoteName, currentNoteName;
                            float targetNoteNameTextX;
                            // Outside CLOSEST_NOTE_MODE, the current name is right-aligned to a
                            // "000" slot ending one "0" width left of centre, and the target name
                            // starts one "0" width right of centre.
                            if (tuner.getMode() != Tuner.CLOSEST_NOTE_MODE) {
                                if (!tuner.isSilence()) {
                                    currentNoteName = NoteAnalyzer.getKeyName(NoteAnalyzer.getFrequencyKey(tuner.getCurrentFrequency()));
                                    float currentNoteNameTextX = display.centerX() - ServiceMethods.getDrawingTextRect("0", paint).width() - ServiceMethods.getDrawingTextRect(noteFormat, paint).width();
                                    canvas.drawText(currentNoteName, currentNoteNameTextX, textSecondRowY, paint);
                                }
                                canvas.drawText("/",
                                        display.centerX() - ServiceMethods.getDrawingTextRect("/", paint).width() / 2.0f,
                                        textSecondRowY,
                                        paint);
                                targetNoteName = NoteAnalyzer.getKeyName(NoteAnalyzer.getFrequencyKey(tuner.getTargetFrequency()));
                                targetNoteNameTextX = display.centerX() + ServiceMethods.getDrawingTextRect("0", paint).width();
                                canvas.drawText(targetNoteName, targetNoteNameTextX, textSecondRowY, paint);
                            } else { //в режиме 3 выводим только текущую ноту
                                currentNoteName = NoteAnalyzer.getKeyName(NoteAnalyzer.getFrequencyKey(tuner.getCurrentFrequency()));
                                targetNoteNameTextX = display.centerX() - ServiceMethods.getDrawingTextRect(noteFormat, paint).width() / 2.0f;
                                canvas.drawText(currentNoteName, targetNoteNameTextX, textSecondRowY, paint);
                            }
                            //отрисовываем разницу в центах
                            if (!tuner.isSilence()) {
                                // The cents difference is truncated toward zero and shown
                                // unsigned, right-aligned to a centred "00" slot. Measuring a copy
                                // with every digit turned into "0" makes the alignment independent
                                // of which digits appear. Example: −12.7 cents shows "12" with
                                // "-", and −0.4 shows "0" with "-".
                                String soundNoteDiffFormat = "00";
                                float soundNoteDiff = NoteAnalyzer.getFrequenciesDistanceInCents(tuner.getTargetFrequency(), tuner.getCurrentFrequency());
                                String soundNoteDiffStr = Integer.toString((int) Math.abs(soundNoteDiff));
                                String soundNoteDiffFakeStr = soundNoteDiffStr.replaceAll("[0-9]", "0");
                                float soundNoteDiffTextRightEdge = display.centerX() + ServiceMethods.getDrawingTextRect(soundNoteDiffFormat, paint).width() / 2.0f;
                                float freqDevTextX = soundNoteDiffTextRightEdge - ServiceMethods.getDrawingTextRect(soundNoteDiffFakeStr, paint).width();
                                canvas.drawText(soundNoteDiffStr, freqDevTextX, textThirdRowY, paint);
                                String signText = "";
                                if (soundNoteDiff < 0) {
                                    signText = "-";
                                } else if (soundNoteDiff > 0) {
                                    signText = "+";
                                }
                                float freqDevSignTextX = soundNoteDiffTextRightEdge + ServiceMethods.getDrawingTextRect("0", paint).width() / 2.0f;
                                canvas.drawText(signText, freqDevSignTextX, textThirdRowY, paint);
                            }
                        }
                    }
                    break;
            }
            //выводим сообщение о завершении настройки
            if (tuner.isTuned()) {
                String doneText = mainActivity.getString(R.string.tune_done);
                Rect titleRect = ServiceMethods.getDrawingTextRect(doneText, paint);
                float posX = display.centerX() - titleRect.width() / 2.0f;
                canvas.drawText(doneText, posX, textThirdRowY, paint);
            }
        }
    }

    //рисует панель подстройки тона
    private void drawFreqOMeterToneTuningPanel(float arrowCenterX, float arrowCenterY, RectF bottomOval) {
        float bottomOvalHeight = bottomOval.height();
        // Example: a 265 × 132.5 bottom oval grows by 0.55 × 132.5 ≈ 72.9 on each side, to about
        // 410.8 × 278.3.
        float desiredSize = freqOMeterToneTuningPanelSize * bottomOvalHeight - bottomOvalHeight;
        RectF toneTuningPanelOval = new RectF(
                bottomOval.left - desiredSize,
                bottomOval.top - desiredSize,
                bottomOval.right + desiredSize,
                bottomOval.bottom + desiredSize
        );
        float a = toneTuningPanelOval.width() / 2.0f;
        float b = toneTuningPanelOval.height() / 2.0f;
        // 140 / 9 ≈ 15.56 degrees per sector, starting 20 degrees above horizontal on each side.
        float da = freqOMeterToneTuningPanelSectorsAngle / freqOMeterToneTuningPanelSectorsNum;
        float startAngle = (180.0f - freqOMeterToneTuningPanelSectorsAngle) / 2.0f;
        if (colorFreqOMeterToneTuningPanelSectors == null) {
            colorFreqOMeterToneTuningPanelSectors = new int[freqOMeterToneTuningPanelSectorsNum];
            float change;
            int color;
            int count = 4;
            for (int i = 0; i < count; i++) {
                change = (float) i / (float) count;
                color = ServiceMethods.gradientColorChange(colorFreqOMeterToneTuningPanelEdgeSector, colorFreqOMeterToneTuningPanelCenterSector, change, false);
                colorFreqOMeterToneTuningPanelSectors[i] = color;
                colorFreqOMeterToneTuningPanelSectors[freqOMeterToneTuningPanelSectorsNum - 1 - i] = color;
            }
            colorFreqOMeterToneTuningPanelSectors[count] = colorFreqOMeterToneTuningPanelCenterSector;
        }
        if (freqOMeterToneTuningPanelSectorsPathBuffer == null) {
            freqOMeterToneTuningPanelSectorsPathBuffer = new Path[freqOMeterToneTuningPanelSectorsNum];
            freqOMeterToneTuningPanelSectorsPathSrcRectBuffer = new Rect[freqOMeterToneTuningPanelSectorsNum];
            freqOMeterToneTuningPanelSectorsPathDstRectBuffer = new RectF[freqOMeterToneTuningPanelSectorsNum];
            for (int i = 0; i < freqOMeterToneTuningPanelSectorsNum; i++) {
                freqOMeterToneTuningPanelSectorsPathBuffer[i] = new Path();
                freqOMeterToneTuningPanelSectorsPathSrcRectBuffer[i] = new Rect();
                freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i] = new RectF();
                // Each sector runs from the pivot to the fan oval, along an arc, and back to the
                // pivot. Index 0 starts at the right end and sweeps up 20 + 15.56 degrees, and
                // index 8 mirrors it on the left. Index i in between covers 20 + i × 15.56 to 20 +
                // (i + 1) × 15.56, counted counter-clockwise, so the edge sectors reach down to
                // horizontal.
                freqOMeterToneTuningPanelSectorsPathBuffer[i].moveTo(arrowCenterX, arrowCenterY);
                if (i == 0) {
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].lineTo(
                            (float) (toneTuningPanelOval.centerX() + a * Math.cos(Math.toRadians(0))),
                            (float) (toneTuningPanelOval.centerY() - b * Math.sin(Math.toRadians(0)))
                    );
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].addArc(toneTuningPanelOval, 0, -(startAngle + da));
                } else if (i == (freqOMeterToneTuningPanelSectorsNum - 1)) {
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].lineTo(
                            (float) (toneTuningPanelOval.centerX() + a * Math.cos(Math.toRadians(180))),
                            (float) (toneTuningPanelOval.centerY() - b * Math.sin(Math.toRadians(180)))
                    );
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].addArc(toneTuningPanelOval, 180, startAngle + da);
                } else {
                    //промежуточный сектор
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].lineTo(
                            (float) (toneTuningPanelOval.centerX() + a * Math.cos(Math.toRadians(i * da + startAngle))),
                            (float) (toneTuningPanelOval.centerY() - b * Math.sin(Math.toRadians(i * da + startAngle)))
                    );
                    freqOMeterToneTuningPanelSectorsPathBuffer[i].addArc(toneTuningPanelOval, -(i * da + startAngle), -da);
                }
                freqOMeterToneTuningPanelSectorsPathBuffer[i].lineTo(arrowCenterX, arrowCenterY);
                freqOMeterToneTuningPanelSectorsPathBuffer[i].close();
                // Bounds are taken before the paths move into the strip, so the dst rects keep
                // each sector's place on the panel layer.
                freqOMeterToneTuningPanelSectorsPathBuffer[i].computeBounds(freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i], true);
            }
        }
        if (freqOMeterToneTuningPanelSectorBitmap == null) {
            //радиус размытия свечения секторов
            float blurRadius = toneTuningPanelOval.width() / 19.0f;
            //получаем финальный размер объединённой битмапы для свечения
            int bmpWidth = 0;
            int bmpHeight = 0;
            // Each dst rect grows by the blur radius on every side. The strip is as wide as the
            // sum of these rects and as tall as the tallest one.
            for (int i = 0; i < freqOMeterToneTuningPanelSectorsNum; i++) {
                freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].left -= blurRadius;
                freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].right += blurRadius;
                freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].top -= blurRadius;
                freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].bottom += blurRadius;
                bmpWidth += freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].width();
                int h = Math.round(freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].height());
                if (h > bmpHeight) bmpHeight = h;
            }
            freqOMeterToneTuningPanelSectorBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            freqOMeterToneTuningPanelSectorCanvas = new Canvas();
            freqOMeterToneTuningPanelSectorCanvas.setBitmap(freqOMeterToneTuningPanelSectorBitmap);
            int shiftX = 0;
            for (int i = 0; i < freqOMeterToneTuningPanelSectorsNum; i++) {
                freqOMeterToneTuningPanelSectorsPathSrcRectBuffer[i] = new Rect();
                freqOMeterToneTuningPanelSectorsPathSrcRectBuffer[i].set(
                        shiftX,
                        0,
                        shiftX + Math.round(freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].width()),
                        Math.round(freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].height())
                );
                // Moves the path into its slot, so the top-left of its padded bounds lands at
                // (shiftX, 0) and its glow margin falls inside the slot.
                freqOMeterToneTuningPanelSectorsPathBuffer[i].offset(
                        -freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].left + shiftX,
                        -freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].top
                );
                shiftX += freqOMeterToneTuningPanelSectorsPathDstRectBuffer[i].width();
                int glowColor = colorFreqOMeterToneTuningPanelSectorsGlow[i];
                paint.setColor(glowColor);
                paint.setAlpha(1); //почти прозрачная подложка цвета свечения под размытие
                freqOMeterToneTuningPanelSectorCanvas.drawRect(freqOMeterToneTuningPanelSectorsPathSrcRectBuffer[i], paint);
                paint.setAlpha(255);
                freqOMeterToneTuningPanelSectorCanvas.drawPath(freqOMeterToneTuningPanelSectorsPathBuffer[i], paint);
            }
            // The blur may return a different bitmap, so the canvas is rebound before the sharp
            // sector colours are drawn over their glows.
            freqOMeterToneTuningPanelSectorBitmap = ServiceMethods.fastBlur(freqOMeterToneTuningPanelSectorBitmap, 1.0f, blurRadius);
            freqOMeterToneTuningPanelSectorCanvas.setBitmap(freqOMeterToneTuningPanelSectorBitmap);
            for (int i = 0; i < freqOMeterToneTuningPanelSectorsNum; i++) {
                int mainColor = colorFreqOMeterToneTuningPanelSectors[i];
                paint.setColor(mainColor);
                freqOMeterToneTuningPanelSectorCanvas.drawPath(freqOMeterToneTuningPanelSectorsPathBuffer[i], paint);
            }
        }
        // The layer is cleared on every call, so at most one sector is highlighted at a time.
        freqOMeterToneTuningPanelCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Highlights only while there is sound and a target. Tuned forces the centre sector 4
        // while the meter is on.
        if (!tuner.isSilence() && tuner.isTarget()) {
            if (freqOMeterOn && tuner.isTuned()) {
                freqOMeterToneTuningPanelActiveSector = 4;
            }
            paint.setStyle(Paint.Style.FILL);
            if (freqOMeterToneTuningPanelActiveSector >= 0 && freqOMeterToneTuningPanelActiveSector < freqOMeterToneTuningPanelSectorsNum) {
                // Active indices and path indices run in opposite directions: active 0 draws path
                // 8 (leftmost), 4 draws path 4, and 8 draws path 0 (rightmost). drawBitmap scales
                // each slot back onto its padded place on the panel.
                int sector = freqOMeterToneTuningPanelSectorsNum - freqOMeterToneTuningPanelActiveSector - 1;
                freqOMeterToneTuningPanelCanvas.drawBitmap(freqOMeterToneTuningPanelSectorBitmap, freqOMeterToneTuningPanelSectorsPathSrcRectBuffer[sector], freqOMeterToneTuningPanelSectorsPathDstRectBuffer[sector], null);
            }
        }
        float strokeWidth = toneTuningPanelOval.width() / 400.0f;
        paint.setColor(colorFreqOMeterToneTuningPanelBorders);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        float angle = startAngle;
        float pX, pY;
        float ellipseAngle;
        // Border spokes sit at 20 + i × 15.56 degrees for i = 1..8 only. i = 0 and i = 9 would
        // fall inside the edge sectors, which extend to horizontal.
        for (int i = 0; i < freqOMeterToneTuningPanelSectorsNum + 1; i++) {
            if (i != 0 && i != freqOMeterToneTuningPanelSectorsNum) {
                ellipseAngle = (float) Math.toRadians(angle);
                pX = (float) (toneTuningPanelOval.centerX() + a * Math.cos(ellipseAngle));
                pY = (float) (toneTuningPanelOval.centerY() - b * Math.sin(ellipseAngle));
                freqOMeterToneTuningPanelCanvas.drawLine(arrowCenterX, arrowCenterY, pX, pY, paint);
            }
            angle += da;
        }
        paint.setStyle(Paint.Style.STROKE);
        freqOMeterToneTuningPanelCanvas.drawOval(toneTuningPanelOval, paint);
    }

    //рисует серифную дугу шкалы
    private void drawFreqOMeterScaleArc(float arrowCenterX, float arrowCenterY, float freqOMeterRadius, Canvas canvas, Paint paint) {
        // Keys −48 to 12 in steps of 12, converted by NoteAnalyzer. Their angles come from
        // getFreqOMeterValueFromFreq, so the ticks move when the display mode changes.
        float[] serifsValues = {
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(-4 * 12), true),
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(-3 * 12), true),
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(-2 * 12), true),
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(-1 * 12), true),
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(0 * 12), true),
                NoteAnalyzer.getA4PitchedFrequency(NoteAnalyzer.getKeyFrequency(1 * 12), true),
        };
        float scaleLineThickness = 0.015f * freqOMeterRadius;
        float arcOutRadius = 1.18f * freqOMeterRadius;
        float arcInRadius = arcOutRadius - scaleLineThickness;
        float serifLength = 0.05f * freqOMeterRadius;
        // Angular width of a tick where it meets the inner arc and at its inner end, for a tick as
        // wide as the line. With radius 250: the line is 3.75 thick, the inner radius is 291.25
        // and a tick is 12.5 long.
        float serifBaseAngle = 2.0f * (float) Math.toDegrees(Math.asin((scaleLineThickness / 2.0f) / arcInRadius));
        float serifBottomAngle = 2.0f * (float) Math.toDegrees(Math.atan((scaleLineThickness / 2.0f) / (arcInRadius - serifLength)));
        float serifDistToCornerFromRadiusCenter = (float) Math.hypot(arcInRadius - serifLength, scaleLineThickness / 2.0f);
        RectF arcOutRect = new RectF(arrowCenterX - arcOutRadius, arrowCenterY - arcOutRadius, arrowCenterX + arcOutRadius, arrowCenterY + arcOutRadius);
        RectF arcInRect = new RectF(arrowCenterX - arcInRadius, arrowCenterY - arcInRadius, arrowCenterX + arcInRadius, arrowCenterY + arcInRadius);
        float minAngle = freqOMeterMinValueAngle;
        float maxAngle = freqOMeterMaxValueAngle;
        float leftEdgeVecX = (float) Math.cos(Math.toRadians(180.0f - minAngle));
        float leftEdgeVecY = -(float) Math.sin(Math.toRadians(180.0f - minAngle));
        float rightEdgeVecX = (float) Math.cos(Math.toRadians(180.0f - maxAngle));
        float rightEdgeVecY = -(float) Math.sin(Math.toRadians(180.0f - maxAngle));
        Path arcPath = new Path();
        arcPath.moveTo(arrowCenterX + leftEdgeVecX * arcInRadius, arrowCenterY + leftEdgeVecY * arcInRadius);
        // Angles here are screen arc angles, −180 + value, so a value of 90 gives −90, straight up
        // from the pivot. serifAngleReal = 180 − value is the same direction in y-up degrees, for
        // cos and sin.
        float lastAngle = -180.0f + minAngle;
        for (int i = 0; i < serifsValues.length; i++) {
            float serifAngle = -180.0f + getFreqOMeterValueFromFreq(serifsValues[i]);
            float serifAngleReal = 180.0f - getFreqOMeterValueFromFreq(serifsValues[i]);
            float serifLeftBottomCornerX = arrowCenterX + (float) Math.cos(Math.toRadians(serifBottomAngle / 2.0f + serifAngleReal)) * serifDistToCornerFromRadiusCenter;
            float serifLeftBottomCornerY = arrowCenterY - (float) Math.sin(Math.toRadians(serifBottomAngle / 2.0f + serifAngleReal)) * serifDistToCornerFromRadiusCenter;
            float serifRightBottomCornerX = arrowCenterX + (float) Math.cos(Math.toRadians(serifAngleReal - serifBottomAngle / 2.0f)) * serifDistToCornerFromRadiusCenter;
            float serifRightBottomCornerY = arrowCenterY - (float) Math.sin(Math.toRadians(serifAngleReal - serifBottomAngle / 2.0f)) * serifDistToCornerFromRadiusCenter;
            float serifRightBaseCornerX = arrowCenterX + (float) Math.cos(Math.toRadians(serifAngleReal - serifBaseAngle / 2.0f)) * arcInRadius;
            float serifRightBaseCornerY = arrowCenterY - (float) Math.sin(Math.toRadians(serifAngleReal - serifBaseAngle / 2.0f)) * arcInRadius;
            // Arcs to half a tick width before the tick, runs round the tick's three corners, and
            // moves lastAngle to half a tick width past the tick's centre. Ticks are visited in
            // array order, so their angles must increase along it for the arc to run one way.
            arcPath.arcTo(arcInRect, lastAngle, serifAngle - lastAngle - serifBaseAngle / 2.0f);
            arcPath.lineTo(serifLeftBottomCornerX, serifLeftBottomCornerY);
            arcPath.lineTo(serifRightBottomCornerX, serifRightBottomCornerY);
            arcPath.lineTo(serifRightBaseCornerX, serifRightBaseCornerY);
            lastAngle += (serifAngle - lastAngle) + serifBaseAngle / 2.0f;
        }
        // Finishes the inner arc at 140 degrees, crosses to the outer radius, and returns along
        // the outer arc to 40 to close the band.
        arcPath.arcTo(arcInRect, lastAngle, -180.0f + maxAngle - lastAngle);
        arcPath.lineTo(arrowCenterX + rightEdgeVecX * arcOutRadius, arrowCenterY + rightEdgeVecY * arcOutRadius);
        arcPath.arcTo(arcOutRect, -180.0f + maxAngle, -(maxAngle - minAngle));
        arcPath.close();
        paint.setColor(colorFreqOMeterScaleArc);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arcPath, paint);
    }

    //рисует стрелку
    private void drawFreqOMeterArrow(float arrowCenterX, float arrowCenterY, float freqOMeterRadius, Canvas canvas, Paint paint) {
        float arrowLength = 0.93f * freqOMeterRadius;
        float arrowWidth = freqOMeterRadius / 60.0f;
        if (freqOMeterArrowPath == null) {
            float pikeAngle = 15f;
            float pikeLength = arrowLength / 5.5f;
            float pikeRoundingR = freqOMeterRadius / 20.0f;
            float pikeH = (float) (Math.tan(Math.toRadians(pikeAngle / 2.0f)) * pikeLength) * 2.0f;
            //углы скругления макушки (в градусах)
            float roundingCircleSweepAngle = (float) Math.toDegrees(Math.asin((pikeH / 2.0f) / pikeRoundingR));
            float roundingCircleStartAngle = (float) Math.toDegrees(Math.asin((arrowWidth / 2.0f) / pikeRoundingR));
            float roundingWidth = pikeRoundingR - (float) (pikeRoundingR * Math.cos(Math.toRadians(roundingCircleSweepAngle))); //ширина, на которую выступает за границу стрелки скруглённая макушка
            float pikeCenterX = arrowCenterX - arrowLength - pikeLength / 2.0f + roundingWidth;
            float pikeCenterY = arrowCenterY;
            float roundingCircleCenterX = pikeLength / 2.0f + pikeCenterX + (float) (pikeRoundingR * Math.cos(Math.toRadians(roundingCircleSweepAngle)));
            RectF roundingArc = new RectF(
                    roundingCircleCenterX - pikeRoundingR,
                    pikeCenterY - pikeRoundingR,
                    roundingCircleCenterX + pikeRoundingR,
                    pikeCenterY + pikeRoundingR
            );
            freqOMeterArrowPath = new Path();
            freqOMeterArrowPath.moveTo(pikeCenterX - pikeLength / 2.0f, pikeCenterY);
            freqOMeterArrowPath.lineTo(pikeLength / 2.0f + pikeCenterX, pikeCenterY - pikeH / 2.0f);
            freqOMeterArrowPath.arcTo(roundingArc, -180 + roundingCircleSweepAngle, -(roundingCircleSweepAngle - roundingCircleStartAngle)); //круглая макушка
            freqOMeterArrowPath.lineTo(arrowCenterX, arrowCenterY - arrowWidth / 2.0f);
            freqOMeterArrowPath.lineTo(arrowCenterX, arrowWidth / 2.0f + arrowCenterY);
            freqOMeterArrowPath.lineTo(arrowCenterX - (float) Math.cos(Math.toRadians(roundingCircleStartAngle)) * pikeRoundingR, arrowWidth / 2.0f + arrowCenterY);
            freqOMeterArrowPath.arcTo(roundingArc, -180 - roundingCircleStartAngle, -(roundingCircleSweepAngle - roundingCircleStartAngle));
            freqOMeterArrowPath.close();
        }
        // The target outline is drawn before the filled needle, so the needle covers it where they
        // overlap. It is not drawn while off, without a target, or in CLOSEST_NOTE_MODE.
        if (freqOMeterOn && tuner.isTarget() && tuner.getMode() != Tuner.CLOSEST_NOTE_MODE) { //контур стрелки на целевой частоте
            canvas.save();
            canvas.rotate(freqOMeterTargetValue, arrowCenterX, arrowCenterY);
            paint.setColor(Color.rgb(0, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawPath(freqOMeterArrowPath, paint);
            canvas.restore();
        }
        canvas.save();
        // Rotation is clockwise in degrees about the pivot, so 0 points left, 90 up and 180 right.
        canvas.rotate(freqOMeterValue, arrowCenterX, arrowCenterY);
        paint.setColor(colorFreqOMeterArrow);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(freqOMeterArrowPath, paint);
        canvas.restore();
    }

    /**
     * Moves the needle toward its destination at up to 200 degrees per second without
     * overshooting. For example, dt 0.05 s allows 10 degrees, so a gap of 4 closes exactly and a
     * gap of 30 shrinks to 20.
     */
    private void runFreqOMeterPhysics() {
        float velocity = 200.0f;
        long time = System.currentTimeMillis();
        // dt is wall-clock time, so a long gap between updates lets the needle cover the whole
        // distance in one step.
        float dt = (time - prevTime) / 1000.0f;
        freqOMeterValue += Math.min(velocity * dt, Math.abs(freqOMeterDestinationValue - freqOMeterValue)) * Math.signum(freqOMeterDestinationValue - freqOMeterValue);
        if (freqOMeterValue < 0.0f) freqOMeterValue = 0.0f;
        if (freqOMeterValue > 180.0f) freqOMeterValue = 180.0f;
        prevTime = time;
    }

    /**
     * Turns the fan value into sector 0..8 by multiplying by 9, truncating and clamping at both
     * ends: 0.5 → 4, 0.3 → 2, 1.2 → 8, −1 → 0. While off it stores −1, and no sector is drawn.
     */
    private void setFreqOMeterToneTuningPanelValue(float value) {
        if (freqOMeterOn) { //если прибор включён
            freqOMeterToneTuningPanelActiveSector = (int) (freqOMeterToneTuningPanelSectorsNum * value);
            if (freqOMeterToneTuningPanelActiveSector >= freqOMeterToneTuningPanelSectorsNum)
                freqOMeterToneTuningPanelActiveSector = freqOMeterToneTuningPanelSectorsNum - 1;
            if (freqOMeterToneTuningPanelActiveSector < 0) freqOMeterToneTuningPanelActiveSector = 0;
        } else {
            freqOMeterToneTuningPanelActiveSector = -1;
        }
    }

    /**
     * Ends the body warm-up. It clears the start time, so isActive reports 2 and
     * switchingFreqOMeter stops animating. It also sets every on colour, including the lamp that
     * otherwise only the last phase fades in. Calling it again when already on changes nothing.
     */
    private void setFreqOMeterOn() {
        if (!freqOMeterOn) {
            freqOMeterOn = true;
            freqOMeterSwitchingOnStartTime = -1;
            colorFreqOMeterBase = colorFreqOMeterBaseLight;
            colorFreqOMeterGlow = colorFreqOMeterGlowOn;
            colorFreqOMeterHotspot = colorFreqOMeterHotspotOff;
            colorFreqOMeterRim = colorFreqOMeterOnRim;
            colorFreqOMeterLamp = colorFreqOMeterLampOn;
            colorFreqOMeterArrow = colorFreqOMeterArrowOn;
            colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOn;
            colorFreqOMeterDeepening = colorFreqOMeterOnDeepening;
            colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOn;
            redrawFreqOMeter = true;
        }
    }

    /**
     * Ends the display fade: sets the on screen, recess and glow colours and clears its start
     * time. The text colour is left as it is.
     */
    private void setFreqOMeterDisplayOn() {
        if (!freqOMeterDisplayOn) {
            freqOMeterDisplayOn = true;
            freqOMeterDisplaySwitchingOnStartTime = -1;
            colorFreqOMeterDisplay = colorFreqOMeterDisplayOn;
            colorFreqOMeterDisplayDeepening = colorFreqOMeterDisplayOnDeepening;
            colorFreqOMeterDisplayGlow = colorFreqOMeterDisplayGlowOn;
            redrawFreqOMeter = true;
        }
    }

    /**
     * Fades the display's screen, recess and glow colours linearly over 2500 ms; 1250 ms in gives
     * the midpoint. With no fade running it pins the off colours if the display is off, and
     * otherwise leaves the colours alone. It never sets redrawFreqOMeter; the body switch-on,
     * which starts at the same moment, sets it on every frame.
     */
    private void switchingFreqOMeterDisplay() {
        if (freqOMeterDisplaySwitchingOnStartTime >= 0) { //если время включения задано, т.е. процесс включения начался
            long timeGone = System.currentTimeMillis() - freqOMeterDisplaySwitchingOnStartTime;
            if (timeGone >= freqOMeterDisplaySwitchingOnDuration) { //если дисплей полностью включился
                setFreqOMeterDisplayOn();
            } else { //если дисплей всё ещё включается, плавно меняем цвета
                float percentageGlow = (float) (timeGone) / (float) freqOMeterDisplaySwitchingOnDuration;
                //изменение свечения
                colorFreqOMeterDisplayGlow = ServiceMethods.gradientColorChange(colorFreqOMeterDisplayGlowOff, colorFreqOMeterDisplayGlowOn, percentageGlow, true);
                //изменение цвета экрана
                colorFreqOMeterDisplay = ServiceMethods.gradientColorChange(colorFreqOMeterDisplayOff, colorFreqOMeterDisplayOn, percentageGlow, false);
                colorFreqOMeterDisplayDeepening = ServiceMethods.gradientColorChange(colorFreqOMeterDisplayOffDeepening, colorFreqOMeterDisplayOnDeepening, percentageGlow, false);
            }
        } else { //если время включения не задано
            if (!freqOMeterDisplayOn) { //если дисплей не включается и не включён, начальные установки
                colorFreqOMeterDisplay = colorFreqOMeterDisplayOff;
                colorFreqOMeterDisplayDeepening = colorFreqOMeterDisplayOffDeepening;
                colorFreqOMeterDisplayGlow = colorFreqOMeterDisplayGlowOff;
            }
        }
    }

    /**
     * Drives the body switch-on through the phases in freqOMeterSwitchingOnPath, forcing a full
     * repaint on every frame while it runs.
     */
    private void switchingFreqOMeter() {
        if (freqOMeterSwitchingOnStartTime >= 0) { //если время включения задано, т.е. процесс включения начался
            redrawFreqOMeter = true;
            long time = System.currentTimeMillis();
            long timeGone = time - freqOMeterSwitchingOnStartTime;
            if (timeGone >= freqOMeterSwitchingOnDuration) { //если прибор полностью включился
                setFreqOMeterOn();
            } else { //если прибор всё ещё включается
                //определяем текущую фазу включения
                int n = 0;
                // n counts the phase boundaries already passed: 900 ms gives n = 2, 1150 ms gives
                // 4, and 1200 ms gives 5.
                for (int i = 0; i < freqOMeterSwitchingOnPath.length; i++) {
                    if (timeGone >= freqOMeterSwitchingOnPath[i]) n = i + 1;
                }
                // The state climbs one step per update, so if frames are slow it lags behind n and
                // each flicker still gets a frame.
                if (n > freqOMeterSwitchingState) freqOMeterSwitchingState++;
                //первая фаза: прибор постепенно разогревается
                if (freqOMeterSwitchingState == 1) {
                    // Warm-up fraction over the first phase equals elapsed / 855; 427 ms gives
                    // about 0.5.
                    float percentageWarm = 1.0f - (float) (freqOMeterSwitchingOnPath[freqOMeterSwitchingState] - timeGone) / (float) (freqOMeterSwitchingOnPath[freqOMeterSwitchingState] - freqOMeterSwitchingOnPath[freqOMeterSwitchingState - 1]);
                    //изменение свечения
                    colorFreqOMeterGlow = ServiceMethods.gradientColorChange(colorFreqOMeterGlowOff, colorFreqOMeterGlowOn, percentageWarm, true);
                    colorFreqOMeterHotspot = ServiceMethods.gradientColorChange(colorFreqOMeterHotspotOn, colorFreqOMeterHotspotOff, percentageWarm, true);
                    //изменение цвета базы
                    colorFreqOMeterBase = ServiceMethods.gradientColorChange(colorFreqOMeterBaseOff, colorFreqOMeterBaseLight, percentageWarm, false);
                    //изменение цвета ободка
                    colorFreqOMeterRim = ServiceMethods.gradientColorChange(colorFreqOMeterOffRim, colorFreqOMeterOnRim, percentageWarm, false);
                    //изменение цвета стрелки
                    colorFreqOMeterArrow = ServiceMethods.gradientColorChange(colorFreqOMeterArrowOff, colorFreqOMeterArrowOn, percentageWarm, false);
                    //изменение цвета дуги шкалы
                    colorFreqOMeterScaleArc = ServiceMethods.gradientColorChange(colorFreqOMeterScaleArcOff, colorFreqOMeterScaleArcOn, percentageWarm, true);
                    //изменение цвета углубления
                    colorFreqOMeterDeepening = ServiceMethods.gradientColorChange(colorFreqOMeterOffDeepening, colorFreqOMeterOnDeepening, percentageWarm, false);
                    //изменение цвета контура панели подстройки тона
                    colorFreqOMeterToneTuningPanelBorders = ServiceMethods.gradientColorChange(colorFreqOMeterToneTuningPanelBordersOff, colorFreqOMeterToneTuningPanelBordersOn, percentageWarm, false);
                } else {
                    // States 2 and 4 show the dark colours and state 3 the lit ones, giving two
                    // flicker-offs.
                    if (freqOMeterSwitchingState < freqOMeterSwitchingOnPath.length) { //фаза мигания: прибор попеременно гаснет и загорается
                        if (freqOMeterSwitchingState % 2 == 0) {
                            colorFreqOMeterBase = colorFreqOMeterBaseOff;
                            colorFreqOMeterGlow = colorFreqOMeterGlowOff;
                            colorFreqOMeterHotspot = colorFreqOMeterHotspotOn;
                            colorFreqOMeterRim = colorFreqOMeterOffRim;
                            colorFreqOMeterArrow = colorFreqOMeterArrowOff;
                            colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOff;
                            colorFreqOMeterDeepening = colorFreqOMeterOffDeepening;
                            colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOff;
                        } else {
                            colorFreqOMeterBase = colorFreqOMeterBaseLight;
                            colorFreqOMeterGlow = colorFreqOMeterGlowOn;
                            colorFreqOMeterHotspot = colorFreqOMeterHotspotOff;
                            colorFreqOMeterRim = colorFreqOMeterOnRim;
                            colorFreqOMeterArrow = colorFreqOMeterArrowOn;
                            colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOn;
                            colorFreqOMeterDeepening = colorFreqOMeterOnDeepening;
                            colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOn;
                        }
                    } else { //если последняя фаза
                        // Final phase from 1175 ms: the lamp fades in over the remaining 1325 ms
                        // while everything else stays lit; 1837.5 ms gives 0.5.
                        float percentageWarm = 1.0f - (float) (freqOMeterSwitchingOnDuration - timeGone) / (float) (freqOMeterSwitchingOnDuration - freqOMeterSwitchingOnPath[freqOMeterSwitchingState - 1]);
                        colorFreqOMeterBase = colorFreqOMeterBaseLight;
                        colorFreqOMeterGlow = colorFreqOMeterGlowOn;
                        colorFreqOMeterHotspot = colorFreqOMeterHotspotOff;
                        colorFreqOMeterRim = colorFreqOMeterOnRim;
                        colorFreqOMeterArrow = colorFreqOMeterArrowOn;
                        colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOn;
                        colorFreqOMeterDeepening = colorFreqOMeterOnDeepening;
                        colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOn;
                        //изменение цвета лампы с "ВЫКЛ" на "ВКЛ."
                        colorFreqOMeterLamp = ServiceMethods.gradientColorChange(colorFreqOMeterLampOff, colorFreqOMeterLampOn, percentageWarm, true);
                    }
                }
            }
        } else { //если время включения не задано
            // Not switching and off: the off colours are pinned on every frame.
            if (!freqOMeterOn) {
                colorFreqOMeterBase = colorFreqOMeterBaseOff;
                colorFreqOMeterGlow = colorFreqOMeterGlowOff;
                colorFreqOMeterRim = colorFreqOMeterOffRim;
                colorFreqOMeterLamp = colorFreqOMeterLampOff;
                colorFreqOMeterHotspot = colorFreqOMeterHotspotOn;
                colorFreqOMeterArrow = colorFreqOMeterArrowOff;
                colorFreqOMeterScaleArc = colorFreqOMeterScaleArcOff;
                colorFreqOMeterDeepening = colorFreqOMeterOffDeepening;
                colorFreqOMeterToneTuningPanelBorders = colorFreqOMeterToneTuningPanelBordersOff;
            }
        }
    }

    /**
     * Does nothing if already fully on. A delayed switch-on starts the timed warm-up and sound,
     * which later update() calls advance. An instant one sets the on state at once and repaints
     * immediately, with the needle at the 40-degree start of the scale.
     */
    public void turnOn(boolean instantActivation) {
        if (!freqOMeterOn) {
            switchFreqOMeter(instantActivation);
            if (instantActivation) {
                switchingFreqOMeter();
                switchingFreqOMeterDisplay();
                freqOMeterValue = freqOMeterMinValueAngle;
                setFreqOMeterTargetValue(getFreqOMeterValueFromFreq(tuner.getTargetFrequency()));
                updateFreqOMeterToneTuningPanelValue();
                redrawFreqOMeter = true;
                drawFreqOMeter();
            }
        }
    }

    public void turnOff(boolean instantActivation) {
        // Acts when on, or while the display is still fading in; that covers a switch-on in
        // progress, since both start times are set together. It switches off, lets the switching
        // methods reset the colours, and repaints with the needle dropped to 0.
        if (freqOMeterOn || freqOMeterDisplaySwitchingOnStartTime >= 0) {
            switchFreqOMeter(instantActivation);
            switchingFreqOMeter();
            switchingFreqOMeterDisplay();
            freqOMeterValue = 0.0f;
            updateFreqOMeterToneTuningPanelValue();
            redrawFreqOMeter = true;
            drawFreqOMeter();
        }
    }

    /**
     * Toggles: if idle and off it starts switching on, otherwise it switches off. Resetting the
     * phase to 0 lets a new warm-up begin from its first phase.
     */
    private void switchFreqOMeter(boolean instantActivation) {
        freqOMeterSwitchingState = 0;
        if (freqOMeterSwitchingOnStartTime == -1 && !freqOMeterOn) {
            if (!instantActivation) {
                redrawFreqOMeter = true;
                long time = System.currentTimeMillis();
                // The body and display animations share one start time.
                freqOMeterSwitchingOnStartTime = time;
                freqOMeterDisplaySwitchingOnStartTime = time;
                ServiceMethods.playSound(mainActivity, R.raw.freqometer_on, "freqometer_on" + id);
            } else {
                instantActivation();
            }
        } else { //если прибор включён или включается, то его выключаем
            redrawFreqOMeter = true;
            freqOMeterOn = false;
            freqOMeterDisplayOn = false;
            freqOMeterSwitchingOnStartTime = -1;
            freqOMeterDisplaySwitchingOnStartTime = -1;
            // The switch-on sound is stopped in every switch-off. The off sound plays only for a
            // non-instant one.
            ServiceMethods.stopSound("freqometer_on" + id);
            if (!instantActivation) ServiceMethods.playSound(mainActivity, R.raw.freqometer_off, "freqometer_off" + id);
        }
    }

    /**
     * Sets the body and the display fully on, with no animation or sound.
     */
    private void instantActivation() {
        setFreqOMeterOn();
        setFreqOMeterDisplayOn();
    }

    /**
     * A new mode changes the frequency-to-angle mapping, so the destination, target outline and
     * scale ticks are recomputed. The drawn needle then eases from its old angle over later
     * updates.
     */
    public void setDisplayMode(int mode) {
        if (displayMode != mode) {
            displayMode = mode;
            redrawFreqOMeter = true;
            setFreqOMeterValue(getFreqOMeterValueFromFreq(tuner.getCurrentFrequency()));
            setFreqOMeterTargetValue(getFreqOMeterValueFromFreq(tuner.getTargetFrequency()));
            drawFreqOMeter();
        }
    }

    /**
     * Repaints from the current state without advancing animations or physics.
     */
    public void accidentalSignUpdate() {
        drawFreqOMeter();
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void touchEvent(MotionEvent event) {
        if (pauseTime == -1) {
            int eventAction = event.getAction();
            switch (eventAction) {
                default:
                    break;
            }
        }
    }
}
