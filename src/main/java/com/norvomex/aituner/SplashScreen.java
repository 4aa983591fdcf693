/*
 * Draws an animated splash: a wave line whose crests and troughs stop at the edges of the opaque
 * shape in a mask image. The wave scrolls sideways each frame and is colored by a progress
 * gradient. notifySystemLoadProgress sets a rate that updateProgress, run at each onDraw, uses to
 * extrapolate loading between reports, and the shown progress is also capped by elapsed time over
 * SHOW_DURATION. onDraw builds its paint, geometry and mask on its first call, then invalidates
 * itself to redraw continuously. isReadyToClose tells the owner when time and loading are both
 * complete.
 */
package com.norvomex.aituner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Vector;

public class SplashScreen extends View {
    
    private final  long SHOW_DURATION = 3000; // Average duration of splash screen showing, msecs
    private final long DT_HISTORY_SIZE = 5;      // Number of previous frame lasts used for smoothing   
    
    private Paint paint;
    private Canvas maskCanvas;
    private Bitmap maskBitmap;
    
    private final  float maskPosX                          = 0.5f; // Relative to screen width
    private final  float maskPosY                          = 0.5f; // Relative to screen height
    private final  float maskScaleTo                       = 0.58f; // Relative to screen width
    /**
     * Base stroke width is this fraction of the decoded mask image's own width, not of its scaled
     * on-screen size; the size factors below multiply that base.
     */
    private final  float waveLineSizeRelativeToMaskImageSize = 0.006f;
    private final  float waveLineOuterSize                 = 2.0f;
    private final  float waveLineGlowSizeLevel1            = 3.0f;
    private final  float waveLineGlowSizeLevel2            = 5.0f;
    
    private final int waveLineColor                        = Color.argb(255, 180, 180, 180);
    /**
     * Zero alpha here and in the glow color hides the outer and glow passes past the progress
     * point, leaving only the grey core line there.
     */
    private final int waveLineOuterColor                   = Color.argb(0, 200, 200, 200);
    private final int waveLineGlowColor                    = Color.argb(0, 200, 200, 200);
    private final int waveProgressColor                    = Color.argb(255, 255, 238, 200);
    private final int waveProgressOuterColor               = Color.argb(255, 200, 25, 0);
    private final int waveProgressGlowColorLevel1          = Color.argb(127, 200, 0, 0);
    private final int waveProgressGlowColorLevel2          = Color.argb(64, 200, 0, 0);
    
    private final float waveVelocity                       = 0.1f;
    private final float wavePeriodsPerScreen               = 23;
    
    private final int maskBitmapResource                   = R.raw.brain_mask;
    
    private float   waveLineSize;
    private float   centerY;
    private float   periodLength;
    private float   halfPeriodLength;
    private float   quarterPeriodLength;
    
    private float    realSystemLoadProgress; // Last notified size of processed task
    /**
     * Highest extrapolated progress seen so far; it never decreases, even if a later notification
     * reports a lower value.
     */
    private float    smoothedSystemLoadProgress;
    private float    loadProgress;           // Smoothed load progress to show
    private long     splashScreenStartTime;  // Time of splash screen first appear at screen
    private long     prevTime;
    private long     prevAnimTime;
    private float    unitsPerMillisecondOfSystemLoadProgress;
    private long     systemLoadProgressNotificationStartTime;
        
    private int points;    
    private Path wave;
    
    private AppCompatActivity activity;
    
    private float animationX;
    private Vector<Float> dtHistory;
    
    
    SplashScreen(AppCompatActivity a) {
        super(a);
        activity = a;       
        realSystemLoadProgress = 0.0f;
        smoothedSystemLoadProgress = 0.0f;
        loadProgress = 0.0f; 
        splashScreenStartTime = -1;
        prevTime = -1;
        prevAnimTime = System.currentTimeMillis();
        unitsPerMillisecondOfSystemLoadProgress = 0.0f;
        systemLoadProgressNotificationStartTime = -1;
       
        int n = 68;

        points = n + 4;
        wave = new Path();
        
        animationX = 0;
        dtHistory = new Vector<>();
    }
    
    
        
    /**
     * Renders the mask image into a canvas-sized bitmap, centered and scaled to maskScaleTo of the
     * canvas width with its aspect ratio kept, so getWaveYPos can probe alpha in screen
     * coordinates; it also sets waveLineSize.
     */
    private void createMask(Canvas canvas) {             
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        Resources res = activity.getResources();
        Bitmap maskLinearBitmap = BitmapFactory.decodeResource(res, maskBitmapResource);  
        waveLineSize = maskLinearBitmap.getWidth() * waveLineSizeRelativeToMaskImageSize;
        float maskCx    = maskPosX * canvas.getWidth();
        float maskCy    = maskPosY * canvas.getHeight();
        float maskWidth = maskScaleTo * canvas.getWidth();
        float maskHeight;
        maskHeight = maskWidth * maskLinearBitmap.getHeight() / maskLinearBitmap.getWidth();        
        maskCanvas.drawBitmap(maskLinearBitmap, 
                              new Rect(0, 0, maskLinearBitmap.getWidth(), maskLinearBitmap.getHeight()),
                              new RectF(maskCx - maskWidth / 2.0f,
                                        maskCy - maskHeight / 2.0f,
                                        maskCx + maskWidth / 2.0f,
                                        maskCy + maskHeight / 2.0f),
                              maskPaint);
    }
    
    
    /**
     * Advances realSystemLoadProgress by the rate times the time since the previous call (skipped
     * on the first call), lifts the smoothed value to it, then caps the elapsed fraction of
     * SHOW_DURATION by the smoothed value. Example: 1500 ms in, time gives 0.5; with smoothed
     * progress 0.3 the shown value is 0.3.
     */
    private void updateProgress() {        
        long currTime = System.currentTimeMillis();
        if (prevTime > 0) {
            realSystemLoadProgress += unitsPerMillisecondOfSystemLoadProgress * (currTime - prevTime);            
            if (realSystemLoadProgress > smoothedSystemLoadProgress) {
                smoothedSystemLoadProgress = realSystemLoadProgress;
            }
        }             
        loadProgress = (System.currentTimeMillis() - splashScreenStartTime) / (float)SHOW_DURATION;
        if (loadProgress > smoothedSystemLoadProgress) loadProgress = smoothedSystemLoadProgress;
        prevTime = currTime;        
    }
    
    
    /**
     * If the rounded point is an opaque mask pixel, bisects the column down (dirDown) or up to
     * find the mask edge; otherwise, or outside the bitmap, returns the rounded currY, which
     * leaves the wave on the center line there.
     */
    protected int getWaveYPos(float currX, float currY, boolean dirDown) {
        int x = Math.round(currX);
        int y = Math.round(currY);
        if (x >= 0 && x < maskBitmap.getWidth() && y >=0 && y < maskBitmap.getHeight()) {
            int currPixelColor = maskBitmap.getPixel(x, y);
            if (Color.alpha(currPixelColor) > 0) {
                if (dirDown) {
                    // Bisection keeps topY opaque and bottomY transparent until they are adjacent.
                    // Example: opaque rows 300 to 700 in a 1000-row column, starting at 500, ends
                    // with topY 700 and bottomY 701 and returns 700; if the last row is opaque it
                    // is returned directly.
                    if (Color.alpha(maskBitmap.getPixel(x, maskBitmap.getHeight() - 1)) == 0) {                        
                        int topY = y;
                        int bottomY = maskBitmap.getHeight() - 1;
                        int midY = Math.round((topY + bottomY) / 2.0f);                                
                        while (midY != topY && midY != bottomY) {
                            if (Color.alpha(maskBitmap.getPixel(x, midY)) > 0) topY = midY;
                            else bottomY = midY;
                            midY = Math.round((topY + bottomY) / 2.0f);                                   
                        }
                        if (Color.alpha(maskBitmap.getPixel(x, topY)) > 0) y = topY;
                        else y = bottomY;
                    } else y = maskBitmap.getHeight() - 1;
                } else {
                    // Mirror case: topY stays transparent and bottomY opaque, so the first opaque
                    // row above the start is returned, or 0 if the mask reaches the top row.
                    if (Color.alpha(maskBitmap.getPixel(x, 0)) == 0) {                        
                        int topY = 0;
                        int bottomY = y;
                        int midY = Math.round((topY + bottomY) / 2.0f);                                
                        while (midY != topY && midY != bottomY) {
                            if (Color.alpha(maskBitmap.getPixel(x, midY)) > 0) bottomY = midY;
                            else topY = midY; 
                            midY = Math.round((topY + bottomY) / 2.0f);                                   
                        }
                        if (Color.alpha(maskBitmap.getPixel(x, topY)) > 0) y = topY;
                        else y = bottomY;
                    } else y = 0;               
                }            
            }
        }        
        return y;
    }
    
    
    /**
     * Horizontal gradient over the canvas width: progressColor up to progress + 0.005 of the
     * width, a blend over the next 0.01, then waveColor. Example: at progress 0.4 the line is
     * solid progressColor to 40.5% of the width and fully waveColor from 41.5%.
     */
    protected Shader createProgressShader( Canvas canvas, int progressColor, int waveColor) {
        float progress = getProgress(); 
        Shader shader = new LinearGradient( 0.0f, 0.0f, canvas.getWidth(), 0.0f, new int[] { progressColor, progressColor, waveColor, waveColor }, new float[] { 0.0f, progress + 0.01f - 0.005f, 0.01f + progress + 0.005f, 1.0f }, Shader.TileMode.REPEAT );
        return shader;
    }
    
    
    @Override
    protected void onDraw(Canvas canvas){
        updateProgress();        
        // The first drawn frame marks the splash start, from which isReadyToClose measures
        // SHOW_DURATION.
        if (splashScreenStartTime == -1) splashScreenStartTime = System.currentTimeMillis();                
        // One-time setup sized from this canvas; since paint is then non-null, the geometry and
        // mask are not rebuilt if the view size later changes.
        if(paint == null) {               
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            
            periodLength = canvas.getWidth() / wavePeriodsPerScreen;
            halfPeriodLength = periodLength / 2;
            quarterPeriodLength = halfPeriodLength / 2;
            centerY = canvas.getHeight() / 2.0f;
            
            createMask(canvas);
        }
        
        canvas.drawColor( Color.BLACK );        
        
        float dt;
        long currAnimTime = System.currentTimeMillis();
        dt = (currAnimTime - prevAnimTime) / 1000.0f;        
        dtHistory.add(dt);
        // After dropping the oldest entry, the last DT_HISTORY_SIZE durations are averaged; until
        // the window overfills, dt is 0, so the wave stays still for the first five frames.
        if (dtHistory.size() > DT_HISTORY_SIZE) {
            dtHistory.remove(0);
            dt = 0;
            for (float d: dtHistory) {
                dt +=d;               
            }
            dt /= DT_HISTORY_SIZE;
        } else dt = 0;
        animationX += dt * canvas.getWidth() * waveVelocity;
        // Wrapping by one period is invisible because the wave repeats each period, and it keeps
        // the path starting left of the screen.
        if (animationX >= periodLength) animationX -= periodLength;
        
        
        wave.reset();
            
        boolean dirDown = true;
            
        // Vertices sit half a period apart and alternate between the lower and upper mask edge; on
        // a 1080 px canvas, 71 segments of about 23.5 px reach past x 1600.
        float currX = -periodLength + animationX;
        float currY = getWaveYPos(currX, centerY, dirDown);
        wave.moveTo(currX, currY);
        currX += halfPeriodLength;
        dirDown = !dirDown;
        float nextY;
        for (int i = 1; i < points; i++) {
            nextY = getWaveYPos(currX, centerY, dirDown);
            
            // Both control points sit a quarter period left of the end vertex, at the previous and
            // next y, giving flat tangents at every crest and trough.
            wave.cubicTo(currX - quarterPeriodLength, currY, currX - quarterPeriodLength, nextY, currX, nextY);
            
            currX += halfPeriodLength;
            currY = nextY;
            dirDown = !dirDown;
        }
        // Four passes over the same path, each drawn over the last: two wide translucent glows, an
        // outer band, then the core line at base width.
        paint.setStrokeWidth(waveLineSize * waveLineGlowSizeLevel1);        
        paint.setShader(createProgressShader(canvas, waveProgressGlowColorLevel1, waveLineGlowColor));        
        canvas.drawPath(wave, paint);
        
        paint.setStrokeWidth(waveLineSize * waveLineGlowSizeLevel2);       
        paint.setShader(createProgressShader(canvas, waveProgressGlowColorLevel2, waveLineGlowColor));        
        canvas.drawPath(wave, paint);
        
        paint.setStrokeWidth(waveLineSize * waveLineOuterSize);
        paint.setShader(createProgressShader(canvas, waveProgressOuterColor, waveLineOuterColor));
        canvas.drawPath(wave, paint);
        paint.setStrokeWidth(waveLineSize);
        paint.setShader(createProgressShader(canvas, waveProgressColor, waveLineColor));
        canvas.drawPath(wave, paint);
        
        prevAnimTime = currAnimTime;
        invalidate();
    }
    
    
    public float getProgress() {
        return loadProgress;
    }
    
        
    /**
     * The first call only records the reference time. Later positive values set the rate to value
     * divided by milliseconds since that call; example: 0.25 reported 500 ms later gives 0.0005
     * per ms, so updateProgress adds 0.1 over the next 200 ms. The value always replaces
     * realSystemLoadProgress.
     */
    public void notifySystemLoadProgress(float value) {
        if (systemLoadProgressNotificationStartTime == -1) systemLoadProgressNotificationStartTime = System.currentTimeMillis();
        else {
            if (value > 0) {
                unitsPerMillisecondOfSystemLoadProgress = value / (System.currentTimeMillis() - systemLoadProgressNotificationStartTime);
            }
        }
        realSystemLoadProgress = value;
    }
    
    
    /**
     * realSystemLoadProgress also grows by extrapolation in updateProgress, so it can reach 1.0
     * between notifications.
     */
    public boolean isReadyToClose() {
        if (System.currentTimeMillis() - splashScreenStartTime >= SHOW_DURATION 
            && realSystemLoadProgress >= 1.0f) return true;
        return false;
    }
}
