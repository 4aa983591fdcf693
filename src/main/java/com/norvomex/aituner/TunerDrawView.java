/*
 * A view that drives the tuner each frame and shows its bitmap. onDraw lays the tuner out above
 * the ad banner, pauses or resumes it according to visibility, updates it, and enables its
 * controls once this is the active slider view. It then draws the bitmap and calls invalidate to
 * request the next frame.
 */
package com.norvomex.aituner;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.norvomex.adviewbanner.AdViewBanner;
import com.norvomex.viewsslider.ViewsSlider;

public class TunerDrawView extends View {

	private Tuner tuner;
	private MainActivity mainActivity;
	
	private boolean pause;
	
	public TunerDrawView(MainActivity mainActivity, Tuner tuner) {
		super(mainActivity);
		
		this.mainActivity = mainActivity;
		this.tuner = tuner;
		
		pause = false;
	}
	
	public void setPause() {
		pause = true;
	}
	
	public void setResume() {
		pause = false;
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		// While paused the tuner is left alone, but its last bitmap is still drawn and frames keep
		// being requested.
		if (!pause) {
			// Set pause for audio and update
			tuner.prepareTunerView(getWidth(), getHeight() - AdViewBanner.getHeight(mainActivity));
			if (this.isShown()) {
				tuner.acquireResume("tuner_view");
			}
			else {
				tuner.acquirePause("tuner_view");
			}
			tuner.update();
			
			// Check if tuner is ready
			if (ViewsSlider.getActiveView() == this) {
				if (tuner.getControlsActiveState() == Tuner.CONTROLS_INACTIVE) {
					// After start preparation, allow controls in an oncoming frame.
					tuner.turnControlsOn(!mainActivity.isAnimations());
				}
			}
		}
		
		// Draw
		canvas.drawBitmap(tuner.getBitmap(), 0, 0, null);
		invalidate();
	}
	
	public void touchEvent(MotionEvent event) {
		
		// Shifts y by the view height minus the display height (1700 and 1920 give -220) before
		// passing the event on, modifying the event object itself.
		event.setLocation(event.getX(), event.getY() + (getHeight() - ServiceMethods.getDisplaySize(mainActivity).y));
		tuner.touchEvent(event);
	}
}
