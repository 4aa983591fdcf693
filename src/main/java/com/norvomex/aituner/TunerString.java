/*
 * Renders one tuner string into an offscreen bitmap whose colouring follows a heat level that
 * rises with the input given to update and cools over wall-clock time. The constructor fixes the
 * bitmap's orientation and size and calls update once, so getBitmap returns a drawn bitmap right
 * after construction. Each update recomputes heat from the time since the previous update and
 * redraws four layers in order: a glow across the full width, a shaded opaque body band, a
 * heat-tinted overlay on that band, and a multiply mask fading both ends. pause and resume stop
 * updates and shift the stored time so the paused span is not counted as cooling.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class TunerString {

    /**
     * Allocated once on the first drawString call and redrawn in place on each update, so a caller
     * holding this bitmap sees every new frame.
     */
    private Bitmap stringBitmap;
    private Canvas stringCanvas;
    private Paint paint;

    // this must be in range (0; 1)!
    private final float glowShare = 0.6f;
    // this must be in range (0; 1)!
    private final float fieryColorWidth = 0.1f;

    /**
     * Kept in 0..100 by update; it scales the alpha of the glow and fiery layers, so at 0 only the
     * dormant body and the end fade show.
     */
    private float stringHeatLevel;

    /**
     * Heat units lost per second: from 100 with no input the level reaches 0 after one second.
     */
    private final float stringCooling = 100.0f;
    /**
     * Makes the glow's peak alpha half that of the fiery overlay at the same heat.
     */
    private final float stringFieryGlowIntensity = 0.5f;

    /**
     * True puts the string length along the bitmap's x axis; every shader and rectangle branches
     * on it.
     */
    private boolean horizontal;

    /**
     * Only stored and returned by getFrequency; drawing does not use it.
     */
    private float stringFrequency;

    /**
     * Opaque colours of the unheated body from centre line to edge; drawn over the glow, they hide
     * it inside the band.
     */
    private final int colorStringDormancyCenter = Color.rgb(230, 225, 207);
    private final int colorStringDormancyTransition = Color.rgb(142, 123, 65);
    private final int colorStringDormancyEdge = Color.rgb(10, 8, 6);

    private final float dormancyColorCenterWidth = 0.32f;
    private final float dormancyColorTransitionWidth = 0.75f;

    /**
     * Share of the full length that fades out at each end: with a length of 1000 the string is
     * opaque from 300 to 700.
     */
    private float disappearShare = 0.3f;

    private float stringSize;

    /**
     * Bitmap size after int truncation; one side is stringSize and the other the length, depending
     * on orientation.
     */
    private float stringCanvasWidth,
          stringCanvasHeight;

    private int stringFieryColor;

    /**
     * Each is -1 when unset (no update yet, not paused); otherwise a System.currentTimeMillis
     * value.
     */
    private long prevTime,
         pauseTime;

    public TunerString(float stringFrequency, float stringSize,
                       float stringLength, int fieryColor,
                       boolean horizontal) {
        this.stringFrequency = stringFrequency;
        if (horizontal) {
            stringCanvasWidth = stringLength;
            stringCanvasHeight = stringSize;
        }
        else {
            stringCanvasWidth = stringSize;
            stringCanvasHeight = stringLength;
        }
        this.stringSize = stringSize;
        this.stringFieryColor = fieryColor;
        this.horizontal = horizontal;
        // A negative prevTime makes the first update use a zero time step, so the constructor's
        // update(0) only draws.
        prevTime = -1;
        pauseTime = -1;
        stringHeatLevel = 0.0f;
        stringBitmap = null;
        stringCanvas = null;
        paint = null;
        update(0);
    }

    /**
     * stringHeat is a heating rate in heat units per second, offset by the fixed cooling of 100
     * per second. While paused the call does nothing, neither changing heat nor redrawing.
     */
    public void update(float stringHeat) {
        if(pauseTime == -1) {
            long currentTime = System.currentTimeMillis();
            float deltaTime;
            if(prevTime < 0)
                deltaTime = 0;
            else
                deltaTime = (currentTime - prevTime) / 1000.0f;
            // Example: level 50, 0.1 s elapsed and stringHeat 300 give 50 - 10 + 30 = 70; a steady
            // stringHeat of 100 holds the level.
            stringHeatLevel -= deltaTime * stringCooling;
            stringHeatLevel += deltaTime * stringHeat;
            if(stringHeatLevel < 0.0f)
                stringHeatLevel = 0.0f;
            if(stringHeatLevel > 100.0f)
                stringHeatLevel = 100.0f;

            drawString();

            prevTime = currentTime;
        }
    }

    public float getStringSize(){
        return stringSize;
    }

    public void pause() {
        pauseTime = System.currentTimeMillis();
    }

    public void resume() {
        long currentTime = System.currentTimeMillis();
        // Moves prevTime forward by the paused span. Example: last update at 1000, pause at 1500,
        // resume at 4500 sets prevTime to 4000, so an update at 4600 counts 600 ms, the 500 before
        // the pause plus 100 after.
        if(prevTime >= 0)
            prevTime -= pauseTime - currentTime;
        pauseTime = -1;
    }

    public Bitmap getBitmap() {return stringBitmap;}

    public float getFrequency() { return stringFrequency; }

    public int getFieryColor() { return stringFieryColor; }

    /**
     * Gradient from the centre line to the canvas edge across the string, mirrored to the other
     * side: transparent at the centre, peak fiery colour at glowStart, transparent again at the
     * edge. Peak alpha is fiery alpha times 0.5 times heat/100, so alpha 255 at full heat gives
     * 127.
     */
    private Shader createGlowShader(float stringWidth)
    {
        LinearGradient stringGlowShader;

        int stringGlowColor1, stringGlowColor2, stringGlowColor3;
        stringGlowColor1 = Color.argb(0,0,0,0);
        stringGlowColor2 = Color.argb((int)(Color.alpha(stringFieryColor) * stringFieryGlowIntensity * (stringHeatLevel / 100.0f)),
                Color.red(stringFieryColor),
                Color.green(stringFieryColor),
                Color.blue(stringFieryColor));
        stringGlowColor3 = Color.argb(0,
                Color.red(stringFieryColor),
                Color.green(stringFieryColor),
                Color.blue(stringFieryColor));

        // the gradient runs across the string, so its extent is the canvas side across the string
        float glowStart = stringWidth  / (horizontal ? stringCanvasHeight : stringCanvasWidth);

        // With glowShare 0.6, stringWidth is 0.4 of the cross side, so glowStart is 0.4 of the
        // half-span, exactly the body's edge; the glow peaks where the body ends.
        if(horizontal) {
            stringGlowShader = new LinearGradient(
               0.0f, stringCanvasHeight / 2.0f,
               0.0f, stringCanvasHeight,
               new int[]{stringGlowColor1, stringGlowColor2, stringGlowColor3},
               new float[]{0.0f, glowStart, 1.0f},
               Shader.TileMode.MIRROR
            );
        }
        else {
            stringGlowShader = new LinearGradient(
               stringCanvasWidth / 2.0f, 0.0f,
               stringCanvasWidth, 0.0f,
               new int[]{stringGlowColor1, stringGlowColor2, stringGlowColor3},
               new float[]{0.0f, glowStart, 1.0f},
               Shader.TileMode.MIRROR
            );
        }

        return stringGlowShader;
    }

    /**
     * Shades from the centre line to the body edge, mirrored to the other side: centre colour,
     * then transition colour, then edge colour. Each blend spans shiftFactor around shift1 or
     * shift2, or the gap between the two where that is smaller.
     */
    private Shader createStringShader(float stringWidth)
    {
        LinearGradient stringShader;

         float shiftFactor = 0.45f;

         float minVal = 0.0f;
         float maxVal = 1.0f;

         float shift1 = minVal + (maxVal - minVal) * dormancyColorCenterWidth;
         float shift2 = minVal + (maxVal - minVal) * dormancyColorTransitionWidth;

         if(shift2 > 1.0) shift2 = 1.0f;
         // Blends closer than shiftFactor meet halfway between them, so the stops keep ascending.
         if(shift2 - shift1 < shiftFactor) shiftFactor = shift2 - shift1;

         // With widths 0.32 and 0.75 the gap 0.43 is below 0.45, so shiftFactor becomes 0.43 and
         // the stops are 0, 0.105, 0.535, 0.535, 0.965, 1: centre colour to 0.105, blend to the
         // transition colour at 0.535, then to the edge colour by 0.965.
         if(horizontal){
             stringShader = new LinearGradient(
                     0.0f, stringCanvasHeight/2.0f,
                     0.0f, stringCanvasHeight/2.0f + stringWidth/2.0f,
                     new int[]{colorStringDormancyCenter, colorStringDormancyCenter,
                             colorStringDormancyTransition, colorStringDormancyTransition,
                             colorStringDormancyEdge, colorStringDormancyEdge},
                     new float[]{minVal, shift1 - shiftFactor/2.0f, shift1 + shiftFactor/2.0f, shift2 - shiftFactor/2.0f, shift2 + shiftFactor/2.0f, maxVal},
                     Shader.TileMode.MIRROR
             );
         } else{
             stringShader = new LinearGradient(
                     stringCanvasWidth/2.0f, 0.0f,
                     stringCanvasWidth/2.0f + stringWidth/2.0f, 0.0f,
                     new int[]{colorStringDormancyCenter, colorStringDormancyCenter,
                             colorStringDormancyTransition, colorStringDormancyTransition,
                             colorStringDormancyEdge, colorStringDormancyEdge},
                     new float[]{minVal, shift1 - shiftFactor/2.0f, shift1 + shiftFactor/2.0f, shift2 - shiftFactor/2.0f, shift2 + shiftFactor/2.0f, maxVal},
                     Shader.TileMode.MIRROR
             );
         }

        return stringShader;
    }

    /**
     * Heat-scaled fiery colour, solid over the inner tenth of each half-width and fading to
     * transparent at the body edge. Alpha is fiery alpha times heat/100: alpha 255 at heat 50
     * gives 127, and at heat 0 the layer is invisible.
     */
    private Shader createFieryShader(float stringWidth)
    {
        LinearGradient stringFieryShader;

        int stringFieryColor1, stringFieryColor2;
        stringFieryColor1 = Color.argb((int)(Color.alpha(stringFieryColor) * (stringHeatLevel / 100.0f)),
                Color.red(stringFieryColor),
                Color.green(stringFieryColor),
                Color.blue(stringFieryColor));
        stringFieryColor2 = Color.argb(0,
                Color.red(stringFieryColor),
                Color.green(stringFieryColor),
                Color.blue(stringFieryColor));

        float minVal = 0.0f;
        float maxVal = 1.0f;

        float shift1 = minVal + (maxVal - minVal) * fieryColorWidth;

        if(horizontal) {
            stringFieryShader = new LinearGradient(
                    0.0f, stringCanvasHeight / 2.0f,
                    0.0f, stringCanvasHeight / 2.0f + stringWidth / 2.0f,
                    new int[]{stringFieryColor1, stringFieryColor1, stringFieryColor2},
                    new float[]{minVal, shift1, maxVal },
                    Shader.TileMode.MIRROR
            );
        } else {
            stringFieryShader = new LinearGradient(
                    stringCanvasWidth / 2.0f, 0.0f,
                    stringCanvasWidth / 2.0f + stringWidth / 2.0f, 0.0f,
                    new int[]{stringFieryColor1, stringFieryColor1, stringFieryColor2},
                    new float[]{minVal, shift1, maxVal },
                    Shader.TileMode.MIRROR
            );
        }

        return stringFieryShader;
    }

    /**
     * Mask along the length, mirrored from the centre to both ends: opaque white up to 1 - 2 *
     * disappearShare = 0.4 of the half-length, then fading to transparent at the end. It does not
     * depend on heat.
     */
    private Shader createDisappearShader()
    {
        LinearGradient disappearShader;

        int opaqueColor, transparentColor;
        opaqueColor = Color.argb(255, 255, 255, 255);
        transparentColor = Color.argb(0, 255, 255, 255);

        if(horizontal) {
            disappearShader = new LinearGradient(
                    stringCanvasWidth / 2.0f, stringCanvasHeight / 2.0f,
                    stringCanvasWidth, stringCanvasHeight / 2.0f,
                    new int[]{opaqueColor, transparentColor},
                    new float[]{1.0f-disappearShare*2.0f, 1.0f},
                    Shader.TileMode.MIRROR
            );
        } else {
            disappearShader = new LinearGradient(
                    stringCanvasWidth / 2.0f, stringCanvasHeight / 2.0f,
                    stringCanvasWidth / 2.0f, stringCanvasHeight,
                    new int[]{opaqueColor, transparentColor},
                    new float[]{1.0f-disappearShare*2.0f, 1.0f},
                    Shader.TileMode.MIRROR
            );
        }

        return disappearShader;
    }

    private void drawString()
    {
        // The body band is 40% of the cross size; the other 60% is glow, split equally on both
        // sides.
        float stringWidth = stringSize * (1.0f - glowShare);

        // paint doubles as the first-draw flag for the lazy allocation. Sizes under 1 px truncate
        // to 0, which Bitmap.createBitmap rejects.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            stringBitmap = Bitmap.createBitmap((int) stringCanvasWidth, (int) stringCanvasHeight, Bitmap.Config.ARGB_8888);

            stringCanvas = new Canvas();
            stringCanvas.setBitmap(stringBitmap);
        }

        // Wipes the previous frame, since the later layers blend over what lies below rather than
        // replace it.
        stringCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // draw glow
        paint.setShader(createGlowShader(stringWidth));
        stringCanvas.drawRect(0.0f, 0.0f, stringCanvasWidth, stringCanvasHeight, paint);
        paint.setShader(null);

        // draw string body
        paint.setShader(createStringShader(stringWidth));
        // Drawn after the glow: the body colours are opaque, so the glow shows only outside this
        // band.
        if(horizontal) {
            stringCanvas.drawRect(
                    0.0f, stringCanvasHeight / 2.0f - stringWidth / 2.0f,
                    stringCanvasWidth, stringCanvasHeight / 2.0f + stringWidth / 2.0f,
                    paint);
        } else {
            stringCanvas.drawRect(
                stringCanvasWidth / 2.0f - stringWidth / 2.0f, 0.0f,
                stringCanvasWidth / 2.0f + stringWidth / 2.0f, stringCanvasHeight,
                paint);
        }
        paint.setShader(null);

        // draw fiery color
        paint.setShader(createFieryShader(stringWidth));
        // Blends over the body with the same band, tinting it toward the fiery colour as heat
        // rises.
        if(horizontal) {
            stringCanvas.drawRect(
                0.0f, stringCanvasHeight / 2.0f - stringWidth / 2.0f,
                stringCanvasWidth, stringCanvasHeight / 2.0f + stringWidth / 2.0f,
                paint);
        } else {
            stringCanvas.drawRect(
                stringCanvasWidth / 2.0f - stringWidth / 2.0f, 0.0f,
                stringCanvasWidth / 2.0f + stringWidth / 2.0f, stringCanvasHeight,
                paint);
        }
        paint.setShader(null);

        //draw inactive part
        paint.setShader(createDisappearShader());
        // MULTIPLY gives alpha Sa*Da and colour Sc*Dc, so opaque white leaves pixels unchanged
        // while the fading part makes all three earlier layers fade toward the ends; it must be
        // drawn last to cover them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        stringCanvas.drawRect(
                0.0f, 0.0f,
                stringCanvasWidth, stringCanvasHeight,
                paint);
        // Reset so the next frame's glow, body and fiery layers draw with default blending.
        paint.setXfermode(null);
        paint.setShader(null);
    }
}
