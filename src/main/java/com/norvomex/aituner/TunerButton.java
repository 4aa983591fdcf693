/*
 * Draws a round, three-state button into its own square bitmap and tracks whether it is pressed.
 * Callers set the mode with setMode, report touches with push after hit-testing with pushTest,
 * call update each frame and then fetch the image with getBitmap. The image is repainted only
 * after a mode or press change has set redrawNeeded. A press change that comes less than 200 ms
 * after the previous one is held back and retried as a release on later update calls. pause and
 * resume freeze update and shift the timing so that paused time does not count toward that
 * interval.
 */
package com.norvomex.aituner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class TunerButton {
	
	/**
	 * Mode values are ordered: setMode plays its sound only when moving from BUTTON_OFF to a
	 * larger value.
	 */
	public static final int BUTTON_OFF = 0;
	public static final int BUTTON_STANDBY = 1;
	public static final int BUTTON_ON = 2;

	private final int tunerButtonUpColor = Color.rgb(255, 127, 39);
	private final int tunerButtonDownColor = Color.rgb(34, 177, 36);
	private final int tunerButtonOffColor = Color.rgb(40, 40, 40);
	
	private final int tunerButtonUpCenterColor = Color.rgb(250, 220, 70);
	private final int tunerButtonDownCenterColor = Color.rgb(180, 240, 200);
	private final int tunerButtonOffCenterColor = Color.rgb(80, 80, 80);
	
	/**
	 * Fraction of the radius where the opaque disc ends and the translucent glow begins; the rim
	 * is also drawn starting at this distance.
	 */
	private final float tunerButtonMainColorRadius = 0.75f;
	
	private final int tunerButtonStandbyUpRadialGlowColor = Color.argb(100, 200, 85, 5);
	private final int tunerButtonStandbyDownRadialGlowColor = Color.argb(60, 200, 85, 5);
	private final int tunerButtonOnUpRadialGlowColor = Color.argb(80, 34, 177, 36);
	private final int tunerButtonOnDownRadialGlowColor = Color.argb(48, 34, 177, 36);
	
	private final int tunerButtonStandbyRimColor = Color.rgb(100, 55, 9);
	private final int tunerButtonOnRimColor = Color.rgb(93, 72, 9);
	private final int tunerButtonOffRimColor = Color.rgb(32, 20, 6);
	/**
	 * Rim band width as a fraction of the radius, so at radius 100 the rim is 13 px wide.
	 */
	private final float tunerButtonRimSizeRegardToRadius = 0.13f;
	
	private final float tunerButtonCenterColorRadiusUp = 0.22f;
	private final float tunerButtonCenterColorRadiusDown = 0.18f;
	
	private final int tunerButtonStandbyRimSideColor = Color.rgb(101, 40, 3);
	private final int tunerButtonOnRimSideColor = Color.rgb(69, 52, 4);
	private final int tunerButtonOffRimSideColor = Color.rgb(28, 18, 6);
	/**
	 * Width of the thin band just inside the rim; at radius 100 it widens from 1 to 4 px when
	 * pressed, which makes the face look sunken.
	 */
	private final float tunerButtonUpRimSideSizeRegardToRadius = 0.01f;
	private final float tunerButtonDownRimSideSizeRegardToRadius = 0.04f;
	
	private final int tunerButtonStandbyIconColor = Color.rgb(200, 90, 5);
	private final int tunerButtonOnIconColor = Color.rgb(15, 100, 20);
	private final int tunerButtonOffIconColor = Color.rgb(10, 10, 10);
	/**
	 * The icon shrinks to 94% of its size while pressed.
	 */
	private final float tunerButtonDownIconScale = 0.94f;
	
	/**
	 * May be null, in which case no mask bitmap is made and no icon is drawn.
	 */
	private Bitmap icon;
	/**
	 * Half-width of the drawn icon as a fraction of the radius.
	 */
	private float iconScale;
	private Paint paint;
	
	/**
	 * Output image, 2*radius pixels square, created on the first draw and reused afterwards.
	 */
	private Bitmap tunerButtonBitmap;
	private Canvas tunerButtonCanvas;
	
	/**
	 * Icon-sized scratch bitmap where the icon is tinted before being copied onto the button.
	 */
	private Bitmap maskBitmap;
	private Canvas maskCanvas;
	
	private float radius;
	private int mode;
	private boolean down;
	/**
	 * Set by mode and press changes and cleared by drawButton after repainting, so frames with no
	 * change skip all drawing.
	 */
	private boolean redrawNeeded;
	
	/**
	 * Time of the last applied press change, compared against tunerButtonReleasingTime to
	 * debounce.
	 */
	private long lastPushTime;
	/**
	 * Set when a change came too soon; while it is set, update retries a release on every call.
	 */
	private boolean lateRelease;
	private final long tunerButtonReleasingTime = 200;       // in ms
	/**
	 * -1 while running, otherwise the time at which pause was called.
	 */
	private long pauseTime;
	
	private MainActivity mainActivity;
	
	/**
	 * The setMode and push calls here find the fields already at OFF and not pressed, so they
	 * change nothing. redrawNeeded is forced true so the first update paints. pauseTime must be -1
	 * before update runs, or update would skip drawing.
	 */
	TunerButton(MainActivity mainActivity, float radius, Bitmap icon, float iconScale) {
		
		this.mainActivity = mainActivity;
			
		this.radius = radius;
		this.icon = icon;
		this.iconScale = iconScale;
		
		setMode(BUTTON_OFF, false);
		push(false, false);
		
		redrawNeeded = true;
		
		lastPushTime = 0;
		lateRelease = false;
		pauseTime = -1;
		
		update();
	}
    
    public void update() {
    	
    	// While paused nothing happens, including any pending release.
    	if (pauseTime == -1) {
    		if (lateRelease) {
    			// Retries the held-back change as a release. It takes effect once 200 ms have
    			// passed since the last applied change and does nothing if the button is already
    			// up.
    			push(false, true);
    		}
    		drawButton();
    	}
    }
    
    public void pause() {
    	
    	pauseTime = System.currentTimeMillis();
    }
    
    public void resume() {
    	
    	long currentTime = System.currentTimeMillis();
    	// Moves the last push time forward by the paused duration. For example, a press 50 ms
    	// before a 10 s pause still needs 150 ms more after resume before it can be released.
    	// Assumes pause was called first, since pauseTime is -1 otherwise.
    	if (lastPushTime >= 0) {
    		lastPushTime += - pauseTime + currentTime;
    	}
    	pauseTime = -1;
    	// A press still held at pause time is released, with sound, on resume.
    	if (isDown()) {
    		push(false, true);
    	}
    }
    
    public Bitmap getBitmap() {
    	
    	return tunerButtonBitmap;
    }
    
    public boolean pushTest(float x, float y) {
    	
    	// x and y are relative to the button center, not to the bitmap corner, and the hit circle
    	// uses the full radius, glow included.
    	if (Math.hypot(x, y) <= radius) {
    		return true;
    	}
    	return false;
    }
    
    public void setMode(int mode, boolean sound) {
    	
    	// Setting the current mode again neither triggers a redraw nor plays a sound.
    	if (this.mode != mode) {
	    	redrawNeeded = true;
	    	if (sound == true) {
		    	if ((this.mode == BUTTON_OFF) && (mode > BUTTON_OFF)) {
	    			ServiceMethods.playSound(mainActivity, R.raw.button_on, "button_on");
		    	}
	    	}
	    	
	    	this.mode = mode;
    	}
    }
    
    public void push(boolean down, boolean sound) {
    	
    	if (this.down != down) {
	    	long currentTime = System.currentTimeMillis();
	    	// Debounce. If the last change was at t=1000, a new one at t=1150 is refused and
	    	// lateRelease is set, while one at t=1200 is applied. An applied change resets the
	    	// timer and cancels any pending late release.
	    	if ((currentTime - lastPushTime) >= tunerButtonReleasingTime) {
	    		lateRelease = false;
		    	redrawNeeded = true;
		    	this.down = down;
		    	if (sound == true) {
		    		if (this.down == true) {
		    			ServiceMethods.playSound(mainActivity, R.raw.button_down, "button_down");
		    		}
		    		else {
		    			ServiceMethods.playSound(mainActivity, R.raw.button_up, "button_up");
		    		}
		    	}
		    	lastPushTime = currentTime;
	    	}
	    	else {
	    		lateRelease = true;
	    	}
    	}
    }
    
    /**
     * Queues a release that update applies once the debounce interval allows.
     */
    public void lateButtonRelease() {
    	
    	lateRelease = true;
    }
    
    public int getMode() {
    	
    	return mode;
    }
    
    public boolean isDown() {
    	
    	return down;
    }
    
    /**
     * Standby gradient: a light center out to 22% of the radius, then the main orange to 74%, then
     * a sharp step at 75% to a translucent glow that fades to zero alpha at the edge. The glow end
     * keeps the glow's RGB at alpha 0, so the fade does not darken toward black. Pressing lowers
     * the glow alpha.
     */
    private Shader createTunerButtonStandbyShader(float cx, float cy, float radius) {
    	
		int alphaColorCenter = Color.argb(255, Color.red(tunerButtonUpCenterColor), Color.green(tunerButtonUpCenterColor), Color.blue(tunerButtonUpCenterColor));
		int alphaColorMain = Color.argb(255, Color.red(tunerButtonUpColor), Color.green(tunerButtonUpColor), Color.blue(tunerButtonUpColor));
		int alphaColorGlowStart = tunerButtonStandbyUpRadialGlowColor;
		if (down) {
			alphaColorGlowStart = tunerButtonStandbyDownRadialGlowColor;
		}
		int alphaColorGlowEnd = Color.argb(0, Color.red(alphaColorGlowStart), Color.green(alphaColorGlowStart), Color.blue(alphaColorGlowStart));
		
		Shader shader = new RadialGradient(cx, cy, radius,
					new int[] {alphaColorCenter, alphaColorMain, alphaColorGlowStart, alphaColorGlowEnd},
					new float[] {tunerButtonCenterColorRadiusUp, tunerButtonMainColorRadius - 0.01f, tunerButtonMainColorRadius, 1.0f},
					Shader.TileMode.MIRROR);
		
		return shader;
    }
    
    /**
     * Same stop layout as the standby shader, with green colors and a smaller 18% center.
     */
    private Shader createTunerButtonOnShader(float cx, float cy, float radius) {
    	
		int alphaColorCenter = Color.argb(255, Color.red(tunerButtonDownCenterColor), Color.green(tunerButtonDownCenterColor), Color.blue(tunerButtonDownCenterColor));
		int alphaColorMain = Color.argb(255, Color.red(tunerButtonDownColor), Color.green(tunerButtonDownColor), Color.blue(tunerButtonDownColor));
		int alphaColorGlowStart = tunerButtonOnUpRadialGlowColor;
		if (down) {
			alphaColorGlowStart = tunerButtonOnDownRadialGlowColor;
		}
		int alphaColorGlowEnd = Color.argb(0, Color.red(alphaColorGlowStart), Color.green(alphaColorGlowStart), Color.blue(alphaColorGlowStart));
		
		Shader shader = new RadialGradient(cx, cy, radius,
					new int[] {alphaColorCenter, alphaColorMain, alphaColorGlowStart, alphaColorGlowEnd},
					new float[] {tunerButtonCenterColorRadiusDown, tunerButtonMainColorRadius - 0.01f, tunerButtonMainColorRadius, 1.0f},
					Shader.TileMode.MIRROR);
		return shader;
    }
    
    /**
     * The off gradient has no glow: both outer stops are fully transparent, so only the dark disc
     * out to 75% shows.
     */
    private Shader createTunerButtonOffShader(float cx, float cy, float radius) {
    	
		int alphaColorCenter = Color.argb(255, Color.red(tunerButtonOffCenterColor), Color.green(tunerButtonOffCenterColor), Color.blue(tunerButtonOffCenterColor));
		int alphaColorMain = Color.argb(255, Color.red(tunerButtonOffColor), Color.green(tunerButtonOffColor), Color.blue(tunerButtonOffColor));
		int alphaColorGlowStart = Color.argb(0, 0, 0, 0);
		int alphaColorGlowEnd = Color.argb(0, 0, 0, 0);
		
		Shader shader = new RadialGradient(cx, cy, radius,
					new int[] {alphaColorCenter, alphaColorMain, alphaColorGlowStart, alphaColorGlowEnd},
					new float[] {tunerButtonCenterColorRadiusDown, tunerButtonMainColorRadius - 0.01f, tunerButtonMainColorRadius, 1.0f},
					Shader.TileMode.MIRROR);
		
		return shader;
    }
    
    private void drawButton() {
    	
    	// The paint doubles as a first-draw flag, so the bitmaps and canvases are created only
    	// once here. The size is truncated, so radius 50.7 gives a 101-px bitmap.
    	if (paint == null) {
    		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    		tunerButtonBitmap = Bitmap.createBitmap((int) (2f * radius), (int) (2f * radius), Bitmap.Config.ARGB_8888);
    		tunerButtonCanvas = new Canvas(tunerButtonBitmap);
    		
    		if (icon != null) {
    			maskBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
    			maskCanvas = new Canvas(maskBitmap);
    		}
    	}

    	if (redrawNeeded) {
    		
    		// Clears to transparent so the glow outside the disc blends with whatever lies behind
    		// the bitmap.
    		tunerButtonCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    		
    		switch (mode) {
    		case BUTTON_OFF:
    			paint.setShader(createTunerButtonOffShader(radius, radius, radius));
    			break;
    		case BUTTON_STANDBY:
    			paint.setShader(createTunerButtonStandbyShader(radius, radius, radius));
    			break;
    		case BUTTON_ON:
    			paint.setShader(createTunerButtonOnShader(radius, radius, radius));
    			break;    		
    		}
    		tunerButtonCanvas.drawCircle(radius, radius, radius, paint);
    		// The shader is removed so the rim fills below use the plain paint color.
    		paint.setShader(null);
    		
    		// At radius 100, glowOffset is 25 (the disc edge) and the rim is 13 px, so the outer
    		// oval spans 24..176 and the inner oval 38..162.
    		float glowOffset = (1 - tunerButtonMainColorRadius) * radius;
    		float realRimSize = tunerButtonRimSizeRegardToRadius * radius;
    		
    		Path rimPath = new Path();
    		// The outer oval is grown by 1 px to cover the anti-aliased edge of the disc.
    		RectF outOval = new RectF(glowOffset - 1, glowOffset - 1, 2 * radius - glowOffset + 1, 2 * radius - glowOffset + 1);
    		RectF inOval = new RectF(glowOffset + realRimSize, glowOffset + realRimSize, 2 * radius - glowOffset - realRimSize, 2 * radius - glowOffset - realRimSize);
    		rimPath.moveTo(radius, glowOffset);
    		// The outer circle is traced with a negative sweep and the inner one with a positive
    		// sweep. With the path's default non-zero winding fill, the opposite directions cancel
    		// inside, leaving only a ring.
    		rimPath.arcTo(outOval, -90, -359.9999f);
        	rimPath.lineTo(radius, glowOffset);
        	rimPath.lineTo(radius, glowOffset + realRimSize);
    		rimPath.arcTo(inOval, -90, 359.9999f);
    		rimPath.lineTo(radius, glowOffset + realRimSize);
    		rimPath.close();
    		
    		paint.setStyle(Paint.Style.FILL);
    		switch (mode) {
    		case BUTTON_OFF:
    			paint.setColor(tunerButtonOffRimColor);
    			break;
    		case BUTTON_STANDBY:
    			paint.setColor(tunerButtonStandbyRimColor);
    			break;
    		case BUTTON_ON:
    			paint.setColor(tunerButtonOnRimColor);
    			break;
    		}
    		tunerButtonCanvas.drawPath(rimPath, paint);
    		
    		float realRimSideSize = tunerButtonUpRimSideSizeRegardToRadius * radius;
    		if (down) {
    			realRimSideSize = tunerButtonDownRimSideSizeRegardToRadius * radius;
    		}
    		
    		Path rimSidePath = new Path();
    		// This second ring sits directly inside the rim and again overlaps it by 1 px; at
    		// radius 100 pressed, it spans from 37 to 42 on each side.
    		RectF outOval1 = new RectF(glowOffset + realRimSize - 1, glowOffset + realRimSize - 1, 2 * radius - glowOffset - realRimSize + 1, 2 * radius - glowOffset - realRimSize + 1);
    		RectF inOval1 = new RectF(glowOffset + realRimSize + realRimSideSize, glowOffset + realRimSize + realRimSideSize, 2 * radius - glowOffset - realRimSize - realRimSideSize, 2 * radius - glowOffset - realRimSize - realRimSideSize);
    		rimSidePath.moveTo(radius, glowOffset);
    		rimSidePath.arcTo(outOval1, -90, -359.9999f);
        	rimSidePath.lineTo(radius, glowOffset);
        	rimSidePath.lineTo(radius, glowOffset + realRimSize + realRimSideSize);
        	rimSidePath.arcTo(inOval1, -90, 359.9999f);
    		rimSidePath.lineTo(radius, glowOffset + realRimSize + realRimSideSize);
    		rimSidePath.close();
    		
    		paint.setStyle(Paint.Style.FILL);
    		switch (mode) {
    		case BUTTON_OFF:
    			paint.setColor(tunerButtonOffRimSideColor);
    			break;
    		case BUTTON_STANDBY:
    			paint.setColor(tunerButtonStandbyRimSideColor);
    			break;
    		case BUTTON_ON:
    			paint.setColor(tunerButtonOnRimSideColor);
    			break;
    		}
    		tunerButtonCanvas.drawPath(rimSidePath, paint);
    		
    		if (icon != null) {
    			// Draw mask with color
    			maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    			switch (mode) {
        		case BUTTON_OFF:
        			maskCanvas.drawColor(tunerButtonOffIconColor);
        			break;
        		case BUTTON_STANDBY:
        			maskCanvas.drawColor(tunerButtonStandbyIconColor);
        			break;
        		case BUTTON_ON:
        			maskCanvas.drawColor(tunerButtonOnIconColor);
        			break;
    			}
    			// MULTIPLY keeps the icon's alpha and multiplies its colors by the fill, so white
    			// icon pixels take the mode's tint and transparent ones stay clear.
    			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    			maskCanvas.drawBitmap(icon, 0, 0, paint);
    			// The transfer mode is reset so the later copy onto the button uses normal
    			// blending.
    			paint.setXfermode(null);
    			
    			float scale = iconScale;
    			if (down) {
    				scale *= tunerButtonDownIconScale;
    			}
    			// The icon is centered in a square of half-width radius*scale. With radius 100 and
    			// iconScale 0.5 it covers 50..150, or 53..147 when pressed.
    			tunerButtonCanvas.drawBitmap(maskBitmap, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(radius - radius * scale, radius - radius * scale, radius + radius * scale, radius + radius * scale), paint);
    		}
    		
    		redrawNeeded = false;
    	}
    }
}
