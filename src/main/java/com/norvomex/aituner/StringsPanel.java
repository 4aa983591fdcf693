/*
 * Renders a set of tuner strings into an offscreen bitmap that a parent canvas draws centred on a
 * given point, and overlays tappable note buttons for a few seconds after a touch. The constructor
 * detects whether the strings form pairs or triples tuned in unison or octaves, sizes each string
 * by its pitch rank, and draws once so the bitmap exists. Each later update call heats the strings
 * within 50 cents of the tuner's current pitch, cools the rest and redraws. touchEvent records
 * presses in panel coordinates, and the next redraw completes a release by opening the tuner's
 * manual dialog for that string. pause freezes updates and touch handling until resume.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class StringsPanel {

    private Tuner tuner;

    // display
    private Bitmap stringsPanelBitmap;
    private Canvas stringsPanelCanvas;
    private Paint paint;
    private TunerString[] strings;
    /**
     * Centre of this panel in the parent canvas; getParentDrawRectF and touchEvent both derive the
     * panel's top-left corner from it.
     */
    private float parentCanvasCenterX;
    private float parentCanvasCenterY;
    /**
     * panelSize is the extent across the strings and stringLength the extent along them;
     * horizontal decides which one becomes the bitmap's width.
     */
    private float panelSize;
    private float stringLength;
    private float panelWidth;
    private float panelHeight;
    private boolean horizontal;
    private float baseStringDistance;
    /**
     * -1 while running; otherwise the millisecond time of the last pause.
     */
    private long pauseTime;
    /**
     * Cross-axis centre of each string after its course offset; drawPanel refills it every frame
     * and the button layout reads it.
     */
    private float[] stringsPositions;
    private final float PADDING_SHARE_FROM_PANEL_SIZE = 0.08f;
    /**
     * Tolerance in cents for treating two strings as one course, in unison or octaves.
     */
    private final int CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER = 6;
    private final int SINGLE_STRINGS = 0;
    private final int DUAL_STRINGS = 1;
    private final int TRIPLE_STRINGS = 2;
    private int adjacentStrings;
    private final long BUTTONS_SHOW_DURATION = 3000;

    // buttons
    private boolean touching;
    private float cursorX;
    private float cursorY;
    /**
     * Millisecond time the buttons were last shown; -1 or 0 mean they are hidden.
     */
    private long buttonsDrawStartTime;
    /**
     * Index of the button held down, or -1 if none.
     */
    private int buttonPressed;
    private float buttonRadius;
    /**
     * Button centres in panel coordinates, computed on the first frame that shows buttons and then
     * reused.
     */
    private PointF[] buttonsPositions;

    public StringsPanel(Tuner tuner, float parentCanvasCenterX, float parentCanvasCenterY,
                        float[] stringsFrequencies, int[] fieryColors, float maxStringSizeFromPanelSize,
                        float stringsSizeVary, float panelSize, float stringLength, boolean horizontal) {
        this.tuner = tuner;
        this.parentCanvasCenterX = parentCanvasCenterX;
        this.parentCanvasCenterY = parentCanvasCenterY;

        adjacentStrings = SINGLE_STRINGS;
        int dualStrings;
        // Pairs are (0,1), (2,3) and so on, and every pair must match at unison or an octave
        // either way. Example: 110 Hz and 220 Hz match because 110 * 2 is 0 cents from 220.
        if (stringsFrequencies.length % 2 == 0) {
            dualStrings = 0;
            for (int i = 0; i < stringsFrequencies.length / 2; i++) {
                if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 2], stringsFrequencies[i * 2 + 1])) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    dualStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 2] * 2, stringsFrequencies[i * 2 + 1])) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    dualStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 2], stringsFrequencies[i * 2 + 1] * 2)) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    dualStrings++;
                }
            }

            if (dualStrings == stringsFrequencies.length / 2) {
                adjacentStrings = DUAL_STRINGS;
            }
        }

        // Runs after the pair check and overrides it when every group of three matches. Only the
        // first and third string of each group are compared, at unison, one octave or two octaves.
        // Six strings can pass both checks and then count as triples.
        if (stringsFrequencies.length % 3 == 0) {
            int tripleStrings = 0;
            for (int i = 0; i < stringsFrequencies.length / 3; i++) {
                if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 3], stringsFrequencies[i * 3 + 2])) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    tripleStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 3] * 2, stringsFrequencies[i * 3 + 2])) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    tripleStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 3] * 4, stringsFrequencies[i * 3 + 2])) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    tripleStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 3], stringsFrequencies[i * 3 + 2] * 2)) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    tripleStrings++;
                } else if (Math.abs(NoteAnalyzer.getFrequenciesDistanceInCents(stringsFrequencies[i * 3], stringsFrequencies[i * 3 + 2] * 4)) <= CENTS_DISTANCE_ADJACENT_STRINGS_DETERMINER) {
                    tripleStrings++;
                }
            }

            if (tripleStrings == stringsFrequencies.length / 3) {
                adjacentStrings = TRIPLE_STRINGS;
            }
        }

        this.panelSize = panelSize;
        this.stringLength = stringLength;
        if (horizontal) {
            panelWidth = stringLength;
            panelHeight = panelSize;
        } else {
            panelWidth = panelSize;
            panelHeight = stringLength;
        }
        this.horizontal = horizontal;

        // Example: panelSize 500 gives padding 40 and an area of 420; six strings give 70 each,
        // and with maxStringSizeFromPanelSize 0.1 the cap is 50, so the spacing is 50.
        float padding = panelSize * PADDING_SHARE_FROM_PANEL_SIZE;
        float stringsAreaSize = panelSize - 2 * padding;
        float maxStringDistance = panelSize;
        baseStringDistance = Math.min(stringsAreaSize / stringsFrequencies.length, maxStringSizeFromPanelSize * maxStringDistance);

        float minSizeVariation = 1;
        float maxSizeVariation = stringsSizeVary;

        // Continuing the example, the base thickness is min(50, 0.1 * 420) = 42.
        float baseStringSize = Math.min(baseStringDistance, maxStringSizeFromPanelSize * stringsAreaSize);

        float[] stringSizes = new float[stringsFrequencies.length];
        // Thickness grows linearly by index from 1x to stringsSizeVary times the base. A single
        // string keeps 1x, which also avoids dividing by zero. Example: six strings and
        // stringsSizeVary 2 give 1.0, 1.2, 1.4, 1.6, 1.8 and 2.0.
        for (int i = 0; i < stringSizes.length; i++) {
            float currentStringSize = minSizeVariation * baseStringSize;
            if (stringsFrequencies.length > 1) {
                currentStringSize = (minSizeVariation + (i * (maxSizeVariation - minSizeVariation) / (stringsFrequencies.length - 1))) * baseStringSize;
            }
            stringSizes[i] = currentStringSize;
        }

        strings = new TunerString[stringsFrequencies.length];

        // size will be scaled assortively with frequency
        for (int i = 0; i < stringsFrequencies.length; i++) {
            // The rank counts strings with a strictly lower frequency, so higher strings get
            // thicker sizes. Duplicate frequencies share a rank and size, while colours still
            // follow input order.
            int currentFrequencyPosition = 0;
            for (int j = 0; j < stringsFrequencies.length; j++) {
                if (i != j) {
                    if (stringsFrequencies[i] > stringsFrequencies[j]) {
                        currentFrequencyPosition++;
                    }
                }
            }
            strings[i] = new TunerString(stringsFrequencies[i], stringSizes[currentFrequencyPosition], stringLength, fieryColors[i], horizontal);
        }

        stringsPositions = new float[stringsFrequencies.length];

        // Must be -1 before the first update, or that call would skip drawing and leave the bitmap
        // null.
        pauseTime = -1;

        touching = false;
        cursorX = 0;
        cursorY = 0;
        buttonsDrawStartTime = -1;
        buttonPressed = -1;
        buttonRadius = 0;
        buttonsPositions = null;

        // Without heating, this first draw only cools strings and never activates one.
        update(false);
    }

    public Bitmap getBitmap() {
        return stringsPanelBitmap;
    }

    public RectF getParentDrawRectF() {
        return new RectF(
                parentCanvasCenterX - panelWidth / 2,
                parentCanvasCenterY - panelHeight / 2,
                parentCanvasCenterX + panelWidth / 2,
                parentCanvasCenterY + panelHeight / 2);
    }

    public TunerString[] getStrings() {
        return strings;
    }

    public void update(boolean heating) {
        if (pauseTime == -1) {
            for (int i = 0; i < strings.length; i++) {
                float currentFrequency = NoteAnalyzer.getA4PitchedFrequency(tuner.getCurrentFrequency(), true);
                // The window is the open range from 50 cents below to 50 cents above the string.
                // Inside it, a string is activated only when heating and otherwise left as it was;
                // outside it, the string gets update(0).
                if (NoteAnalyzer.getPitchedInCentsFrequency(strings[i].getFrequency(), -50) < currentFrequency && currentFrequency < NoteAnalyzer.getPitchedInCentsFrequency(strings[i].getFrequency(), 50)) {
                    if (heating) {
                        activateString(i);
                    }
                } else {
                    strings[i].update(0);
                }
            }
            drawPanel();
        }
    }

    public void activateString(int stringNum) {
        // Uses the same value that update passes for a string the tuner is currently hearing.
        strings[stringNum].update(250);
    }

    public void pause() {
        // A value other than -1 makes update and touchEvent do nothing until resume.
        pauseTime = System.currentTimeMillis();

        for (TunerString str : strings) {
            str.pause();
        }
    }

    public void resume() {
        touching = false;
        // Drops any press that was held when the panel paused.
        buttonPress(0, 0, false);
        long currentTime = System.currentTimeMillis();
        // Shifts the start so that time spent paused doesn't count. Example: shown at 9000, paused
        // at 10000, resumed at 15000 gives 14000, so 2 of the 3 seconds remain.
        if (buttonsDrawStartTime >= 0) {
            buttonsDrawStartTime = buttonsDrawStartTime - pauseTime + currentTime;
        }
        pauseTime = -1;

        for (TunerString str : strings) {
            str.resume();
        }
    }

    private void drawPanel() {
        // Created lazily at the panel size, truncated to whole pixels.
        if (stringsPanelBitmap == null) {
            stringsPanelBitmap = Bitmap.createBitmap((int) (panelWidth),
                    (int) (panelHeight), Bitmap.Config.ARGB_8888);
            stringsPanelCanvas = new Canvas();
            stringsPanelCanvas.setBitmap(stringsPanelBitmap);
        }
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Fonts.getFont("caption_music_font"));
        }

        // Wipes the previous frame to fully transparent before anything is redrawn.
        stringsPanelCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Centres the group on panelSize / 2. Example: 500, six strings and spacing 50 give a
        // first centre of 125, followed by 175 up to 375.
        float stringPos = panelSize / 2 - (strings.length - 1) * baseStringDistance / 2;
        float dualStringsOffset;
        for (int i = 0; i < strings.length; i++) {
            Bitmap stringBitmap = strings[i].getBitmap();
            dualStringsOffset = 0;

            // Members of a course are pulled toward each other. In a pair at 125 and 175 with
            // spacing 50, the strings land at 132.5 and 167.5; in a triple, the outer strings move
            // 0.225 of the spacing and the middle one stays put.
            switch (adjacentStrings) {
                case DUAL_STRINGS:
                    if (i % 2 == 0) {
                        dualStringsOffset = baseStringDistance * 0.15f;
                    } if (i % 2 == 1) {
                        dualStringsOffset = -baseStringDistance * 0.15f;
                    }
                    break;
                case TRIPLE_STRINGS:
                    if (i % 3 == 0) {
                        dualStringsOffset = baseStringDistance * 0.225f;
                    } if (i % 3 == 1) {
                        dualStringsOffset = 0;
                    } if (i % 3 == 2) {
                        dualStringsOffset = -baseStringDistance * 0.225f;
                    }
                    break;
            }

            // Horizontal strings span the full width from x = 0 and are centred vertically on
            // stringPos; vertical strings are the same with the axes swapped.
            if (horizontal) {
                stringsPanelCanvas.drawBitmap(stringBitmap, 0,
                        stringPos - stringBitmap.getHeight() / 2f + dualStringsOffset, null);
            } else {
                stringsPanelCanvas.drawBitmap(stringBitmap,
                        stringPos - stringBitmap.getWidth() / 2f + dualStringsOffset, 0, null);
            }

            stringsPositions[i] = stringPos + dualStringsOffset;
            stringPos += baseStringDistance;
        }

        // buttons
        if (isButtonsPanelActive()) {
            // Holding a button keeps restarting the timer, so the buttons can't time out under the
            // finger.
            if (touching && buttonPressed >= 0) {
                buttonsDrawStartTime = System.currentTimeMillis();
            }

            // All sizes follow panelSize. Example: 500 gives a cleared disc of 135, a button of
            // 108 and text of 48.6.
            float buttonBorderSize = 0.01f * panelSize;
            float noteNameBackSize = 0.27f * panelSize;
            float noteButtonSize = noteNameBackSize * 0.8f;
            float noteNameTextSize = noteButtonSize * 0.45f;
            int buttonPressedColor = Color.argb(100, 255, 255, 255);

            if (buttonsPositions == null) {
                buttonsPositions = new PointF[strings.length];
                buttonRadius = noteButtonSize / 2;

                int intersectionOffsetIterator;
                int buttonAboveInCycleId = 0;
                float maxOffset = 0;

                // find max offset
                intersectionOffsetIterator = 0;
                for (int i = 0; i < strings.length; i++) {
                    if (i > 0) {
                        if (stringsPositions[i] - stringsPositions[buttonAboveInCycleId] > noteNameBackSize) {
                            intersectionOffsetIterator = 0;
                            buttonAboveInCycleId = i;
                        } else {
                            intersectionOffsetIterator++;
                        }
                    }
                    float intersectionPreventOffset = intersectionOffsetIterator * noteNameBackSize;
                    if (intersectionPreventOffset > maxOffset) {
                        maxOffset = intersectionPreventOffset;
                    }
                }

                // Repeats the grouping to place the buttons, with the staggered row centred on the
                // middle of the string length. Example: centres at 125, 175, 225 and 275 with a
                // 135 disc give staggers 0, 135 and 270, then 0 again because 275 - 125 > 135. The
                // positions are L/2 - 135, L/2, L/2 + 135 and L/2 - 135.
                intersectionOffsetIterator = 0;
                buttonAboveInCycleId = 0;

                paint.setTextSize(noteNameTextSize);
                for (int i = 0; i < strings.length; i++) {
                    if (i > 0) {
                        if (stringsPositions[i] - stringsPositions[buttonAboveInCycleId] > noteNameBackSize) {
                            intersectionOffsetIterator = 0;
                            buttonAboveInCycleId = i;
                        } else {
                            intersectionOffsetIterator++;
                        }
                    }
                    float intersectionPreventOffset = intersectionOffsetIterator * noteNameBackSize;

                    buttonsPositions[i] = new PointF();
                    if (horizontal) {
                        buttonsPositions[i].x = stringLength / 2 - maxOffset / 2 + intersectionPreventOffset;
                        buttonsPositions[i].y = stringsPositions[i];
                    } else {
                        buttonsPositions[i].x = stringsPositions[i];
                        buttonsPositions[i].y = stringLength / 2 - maxOffset / 2 + intersectionPreventOffset;
                    }
                }
            }

            for (int i = 0; i < strings.length; i++) {
                int keyNum = NoteAnalyzer.getFrequencyKey(strings[i].getFrequency());
                String note = NoteAnalyzer.translateKeyNames(NoteAnalyzer.getKeyName(keyNum, false, "♭", true));

                // text
                Rect textRect;
                float textX;
                float textY;
                // Both orientations centre the label the same way: shifted left by half its width,
                // with the baseline half its height below the centre.
                if (horizontal) {
                    textRect = ServiceMethods.getDrawingTextRect(note, paint);

                    textX = buttonsPositions[i].x - textRect.width() / 2f;
                    textY = buttonsPositions[i].y + textRect.height() / 2f;
                } else {
                    textRect = ServiceMethods.getDrawingTextRect(note, paint);

                    textX = buttonsPositions[i].x - textRect.width() / 2f;
                    textY = buttonsPositions[i].y + textRect.height() / 2f;
                }

                // clear
                paint.setStyle(Paint.Style.FILL);
                // Punches a transparent disc through the strings behind each label. The xfermode
                // is reset afterwards, or every later draw would erase too.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                stringsPanelCanvas.drawCircle(buttonsPositions[i].x, buttonsPositions[i].y, noteNameBackSize / 2, paint);
                paint.setXfermode(null);

                // pressed background
                if (buttonPressed == i) {
                    paint.setColor(buttonPressedColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(buttonBorderSize);
                    stringsPanelCanvas.drawCircle(buttonsPositions[i].x, buttonsPositions[i].y, noteButtonSize / 2, paint);
                }

                // border
                paint.setColor(strings[i].getFieryColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(buttonBorderSize);
                stringsPanelCanvas.drawCircle(buttonsPositions[i].x, buttonsPositions[i].y, noteButtonSize / 2, paint);

                // text
                paint.setStyle(Paint.Style.FILL);
                stringsPanelCanvas.drawText(note, textX, textY, paint);
            }

            // The release is completed here rather than in touchEvent. The last cursor position
            // decides whether the held button fires.
            if (!touching) {
                buttonPress(cursorX, cursorY, false);
            }
        } else {
            // Marks the buttons hidden; the cached positions are kept.
            buttonsDrawStartTime = -1;
        }
    }

    private void buttonPress(float x, float y, boolean down) {
        // Does nothing until the first button layout exists.
        if (buttonsPositions != null) {
            if (down) {
                buttonPressed = -1;
                // A press selects the last button whose circle contains the point, or none.
                for (int i = 0; i < buttonsPositions.length; i++) {
                    if (Math.hypot(buttonsPositions[i].x - x, buttonsPositions[i].y - y) <= buttonRadius) {
                        buttonPressed = i;
                    }
                }
            } else {
                // A release fires only if it lands inside the button that was pressed; the hold is
                // cleared either way.
                if (buttonPressed >= 0) {
                    if (Math.hypot(buttonsPositions[buttonPressed].x - x, buttonsPositions[buttonPressed].y - y) <= buttonRadius) {
                        tuner.showManualDialogWithFrequency(NoteAnalyzer.getA4PitchedFrequency(strings[buttonPressed].getFrequency(), false));
                    }
                    buttonPressed = -1;
                }
            }
        }
    }

    public void activateButtons() {
        buttonsDrawStartTime = System.currentTimeMillis();
    }

    public void deactivateButtons() {
        // 0 is treated as hidden by isButtonsPanelActive, the same as -1.
        buttonsDrawStartTime = 0;
    }

    public boolean isButtonsPanelActive() {
        // The buttons stay visible for 3000 ms after the last start time.
        return buttonsDrawStartTime > 0 && System.currentTimeMillis() - buttonsDrawStartTime < BUTTONS_SHOW_DURATION;
    }

    public void touchEvent(MotionEvent event) {
        if (pauseTime == -1) {
            int eventAction = event.getAction();
            // Converts the event into panel coordinates by subtracting the panel's top-left corner
            // in the parent canvas.
            cursorX = event.getX() - (parentCanvasCenterX - panelWidth / 2);
            cursorY = event.getY() - (parentCanvasCenterY - panelHeight / 2);

            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    // Only presses inside the panel start a touch; other actions such as moves
                    // just update the cursor.
                    if (cursorX >= 0 && cursorY >= 0 && cursorX < panelWidth && cursorY < panelHeight) {
                        touching = true;
                        // Hidden buttons take no press; this touch only shows them.
                        if (isButtonsPanelActive())
                            buttonPress(cursorX, cursorY, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    // Any release clears the touch, but only a release inside the panel shows the
                    // buttons or keeps them visible longer.
                    if (cursorX >= 0 && cursorY >= 0 && cursorX < panelWidth && cursorY < panelHeight) {
                        activateButtons();
                    }
                    break;
            }
        }
    }
}
