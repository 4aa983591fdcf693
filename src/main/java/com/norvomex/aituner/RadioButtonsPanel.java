/*
 * Draws a group of TunerButtons into one offscreen bitmap and runs them as a radio group. Pushing
 * a button turns it ON, sets the others that are ON to standby, and passes its index to
 * Tuner.setMode. Button centers are cumulative offsets scaled by the radius. The panel turns on
 * instantly or in stages: turnOn records a start time, and each update() moves the next button
 * from OFF to standby every 650 ms until the last one makes the panel active. The caller calls
 * update(), draws getBitmap() into getParentDrawRectF() and forwards touches; pause and resume
 * freeze this cycle.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;

public class RadioButtonsPanel {
    private Tuner tuner;
    private MainActivity mainActivity;
    /**
     * Package-private, so code in the same package can reach buttons directly.
     */
    TunerButton[] buttons;
    private float panelWidth;
    private float panelHeight;
    private float parentCanvasCenterX;
    private float parentCanvasCenterY;
    private int buttonsNum;
    private float buttonsRadius;
    /**
     * Offsets are in units of the radius and cumulative, so each button is placed relative to the
     * previous one.
     */
    private float[] xOffsets;
    private float[] yOffsets;
    /**
     * Index of the selected button; a value outside 0..buttonsNum-1 leaves every button
     * unselected.
     */
    private int activeButton;
    /**
     * Full flashing cycle in milliseconds; values of 1 or less mean a steady ON.
     */
    private long activeFlashingPeriod;
    private long activeFlashingStart;
    private Bitmap buttonsPanelBitmap;
    private Canvas buttonsPanelCanvas;
    /**
     * -1 means running; any other value is the pause time and blocks update() and touch handling.
     */
    private long pauseTime;
    private boolean active; // показана ли вся панель
    /**
     * -1 when no staged activation is in progress.
     */
    private long switchingStartTime;
    private final long buttonsSwitchingPause = 650;
    /**
     * States returned by isActive().
     */
    private final int PANEL_NOT_ACTIVE = 0, PANEL_ACTIVATING = 1, PANEL_ACTIVE = 2;

    public RadioButtonsPanel(Tuner tuner, MainActivity mainActivity, float parentCanvasCenterX, float parentCanvasCenterY, int buttonsNum, float buttonsRadius, Bitmap[] buttonsIcon, float[] buttonsIconScale, float[] xOffsets, float[] yOffsets, int activeButton) {
        this.tuner = tuner;
        this.mainActivity = mainActivity;
        buttons = new TunerButton[buttonsNum];
        for (int i = 0; i < buttonsNum; i++) {
            buttons[i] = new TunerButton(mainActivity, buttonsRadius, buttonsIcon[i], buttonsIconScale[i]);
        }
        // Size is the summed offsets times the radius plus one radius. Example: two buttons,
        // xOffsets {1, 2}, radius 50: centers at x = 50 and 150, panelWidth = 150 + 50 = 200.
        for (int i = 0; i < buttonsNum; i++) {
            panelWidth += xOffsets[i] * buttonsRadius;
            panelHeight += yOffsets[i] * buttonsRadius;
        }
        panelWidth += buttonsRadius;
        panelHeight += buttonsRadius;
        // центр панели на канве parent-а:
        this.parentCanvasCenterX = parentCanvasCenterX;
        this.parentCanvasCenterY = parentCanvasCenterY;
        this.buttonsNum = buttonsNum;
        this.buttonsRadius = buttonsRadius;
        this.xOffsets = xOffsets;
        this.yOffsets = yOffsets;
        this.activeButton = activeButton;
        activeFlashingPeriod = 0;
        pauseTime = -1;
        active = false;
        switchingStartTime = -1;
        // The first update draws the bitmap, so getBitmap() is non-null right after construction.
        update();
    }

    public Bitmap getBitmap() {
        return buttonsPanelBitmap;
    }

    public RectF getParentDrawRectF() {
        return new RectF(parentCanvasCenterX - panelWidth / 2, parentCanvasCenterY - panelHeight / 2, parentCanvasCenterX + panelWidth / 2, parentCanvasCenterY + panelHeight / 2);
    }

    public void update() {
        if (pauseTime == -1) {
            activeButtonFlashing();
            switchingPanel();
            drawPanel();
        }
    }

    public void pause() {
        pauseTime = System.currentTimeMillis();
        for (TunerButton b : buttons) {
            b.pause();
        }
    }

    /**
     * Shifts the staged-activation start by the paused duration so that timing resumes where it
     * stopped. Example: a 1000 ms pause moves the start 1000 ms later. The flashing start is not
     * shifted.
     */
    public void resume() {
        long currentTime = System.currentTimeMillis();
        if (switchingStartTime >= 0)
            switchingStartTime += -pauseTime + currentTime;
        pauseTime = -1;
        for (TunerButton b : buttons) {
            b.resume();
        }
    }

    public void turnOn(boolean instantActivation) {
        activate(true, instantActivation);
        update();
    }

    public void turnOff() {
        activate(false, false);
        update();
    }

    /**
     * A staged turn-on starts the timer only when the panel is neither activating nor active, so
     * repeated calls do not restart it. Turning off resets every button to OFF only if the panel
     * was activating or active.
     */
    private void activate(boolean on, boolean instantActivation) {
        if (on) {
            if (!instantActivation) {
                if (switchingStartTime == -1 && !active)
                    switchingStartTime = System.currentTimeMillis();
            } else
                instantActivation();
        } else if (switchingStartTime >= 0 || active) {
            for (int i = 0; i < buttonsNum; i++)
                buttons[i].setMode(TunerButton.BUTTON_OFF, true);
            // панель полностью скрыта
            active = false;
            switchingStartTime = -1;
        }
    }

    private void instantActivation() {
        if (!active) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setMode(TunerButton.BUTTON_STANDBY, false);
                // On the last iteration every button exists, and the selected one is switched to
                // ON if its index is valid.
                if (i == buttonsNum - 1 && activeButton >= 0 && activeButton <= i)
                    buttons[activeButton].setMode(TunerButton.BUTTON_ON, false);
            }
            active = true;
            switchingStartTime = -1;
        }
    }


    public int isActive() {
        return !active ? (switchingStartTime >= 0 ? PANEL_ACTIVATING : PANEL_NOT_ACTIVE) : PANEL_ACTIVE;
    }

    public void setActiveButtonFlashing(long flashingPeriod) {
        activeFlashingPeriod = flashingPeriod;
        if (flashingPeriod > 0)
            activeFlashingStart = System.currentTimeMillis();
    }

    private void activeButtonFlashing() {
        if (isActive() == PANEL_ACTIVE && activeButton >= 0 && activeButton < buttonsNum) {
            if (activeFlashingPeriod > 1) {
                // Example: a period of 1000 gives halves of 500 ms. At 0–499 ms elapsed the button
                // is ON, at 500–999 it is standby, and at 1000 it is ON again. The > 1 check keeps
                // activeFlashingPeriod / 2 from being zero.
                if (((System.currentTimeMillis() - activeFlashingStart) / (activeFlashingPeriod / 2)) % 2 == 0) {
                    buttons[activeButton].setMode(TunerButton.BUTTON_ON, false);
                } else {
                    buttons[activeButton].setMode(TunerButton.BUTTON_STANDBY, false);
                }
            } else if (buttons[activeButton].getMode() != TunerButton.BUTTON_ON) {
                buttons[activeButton].setMode(TunerButton.BUTTON_ON, false);
            }
        }
    }

    private void switchingPanel() {
        for (int i = 0; i < buttonsNum; i++) {
            // Button i switches after more than 650 * (i + 1) ms, so the first after 650 ms and
            // the second after 1300 ms; the last one to switch marks the panel active. Every
            // button's own update() still runs on each call.
            if (switchingStartTime >= 0 && !active && buttons[i].getMode() == TunerButton.BUTTON_OFF && System.currentTimeMillis() - switchingStartTime > buttonsSwitchingPause * (i + 1)) {
                buttons[i].setMode(TunerButton.BUTTON_STANDBY, true);
                if (i == buttonsNum - 1) {
                    if (activeButton >= 0 && activeButton <= i)
                        buttons[activeButton].setMode(TunerButton.BUTTON_ON, false);
                    active = true;
                    switchingStartTime = -1;
                }
            }
            buttons[i].update();
        }
    }

    private void drawPanel() {
        // The bitmap is created lazily, once, with its size truncated to whole pixels.
        if (buttonsPanelBitmap == null) {
            buttonsPanelBitmap = Bitmap.createBitmap((int) panelWidth, (int) panelHeight, Bitmap.Config.ARGB_8888);
            buttonsPanelCanvas = new Canvas();
            buttonsPanelCanvas.setBitmap(buttonsPanelBitmap);
        }
        // The bitmap is cleared to transparent every frame, so no earlier button image remains.
        buttonsPanelCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        float posX = 0;
        float posY = 0;
        for (int i = 0; i < buttonsNum; i++) {
            posX += xOffsets[i] * buttonsRadius;
            posY += yOffsets[i] * buttonsRadius;
            // Each button bitmap is drawn with its top-left corner one radius up and left of the
            // button's center.
            buttonsPanelCanvas.drawBitmap(buttons[i].getBitmap(), posX - buttonsRadius, posY - buttonsRadius, null);
        }
    }

    private void standbyOtherButtons(int currentButton) {
        for (int i = 0; i < buttonsNum; i++) {
            if (i != currentButton && buttons[i].getMode() == TunerButton.BUTTON_ON)
                buttons[i].setMode(TunerButton.BUTTON_STANDBY, true);
        }
    }

    public void pushButton(int buttonNum) {
        buttons[buttonNum].push(true, true);
        activateButton(buttonNum);
    }

    public void activateButton(int buttonNum) {
        // Pushes are ignored unless the panel is fully active and the button's mode is at least
        // BUTTON_STANDBY.
        if (isActive() == PANEL_ACTIVE && buttons[buttonNum].getMode() >= TunerButton.BUTTON_STANDBY) {
            standbyOtherButtons(buttonNum);
            buttons[buttonNum].setMode(TunerButton.BUTTON_ON, true);
            // сюда попадаю и из touchEvent()
            activeButton = buttonNum;
            tuner.setMode(activeButton);
        }
    }

    public void touchEvent(MotionEvent event) {
        if (pauseTime == -1) {
            // событие:
            int eventAction = event.getAction();
            // координаты (привязка к координатам самой панели):
            float x = event.getX() - (parentCanvasCenterX - panelWidth / 2);
            float y = event.getY() - (parentCanvasCenterY - panelHeight / 2);
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    // нажатие
                    float posX = 0;
                    float posY = 0;
                    for (int i = 0; i < buttonsNum; i++) {
                        posX += xOffsets[i] * buttonsRadius;
                        posY += yOffsets[i] * buttonsRadius;
                        // pushTest receives the point relative to the button's center, accumulated
                        // the same way as in drawPanel.
                        if (buttons[i].pushTest(x - posX, y - posY)) {
                            pushButton(i);
                        }
                    }
            }
            // отпускание
            switch (eventAction) {
                // On any release, each button still held down gets lateButtonRelease, wherever the
                // finger ended up.
                case MotionEvent.ACTION_UP:
                    for (int i = 0; i < buttonsNum; i++) {
                        if (buttons[i].isDown()) {
                            buttons[i].lateButtonRelease();
                        }
                    }
            }
        }
    }
}
