/*
 * Swipes an activity between a ring of views that wraps from last to first. While idle, the
 * current real view is the activity's content. Once a drag passes a set distance, or
 * slideToViewNum starts an automatic slide, this view becomes the content and onDraw paints
 * prerendered bitmaps of the previous, current and next views, shifted by slidingOffset. Touches
 * reach touchEvent through a full-screen overlay window that show() adds and destroy() removes.
 * Each frame moves the offset by elapsed time, switches to a neighbor when the offset passes a
 * screen width, and on release settles at 0 or a full width before a real view is made content
 * again.
 */
package com.norvomex.viewsslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.Vector;

public class SlideDrawView extends View {
    /**
     * Converted to pixels with pixelsPerCentimeter.x; at 420 dpi this is 2.0 × 165.4 ≈ 331 px of
     * horizontal travel.
     */
    private float beginSlidingThreshold = 2.0f; //how far finger must move to start sliding, in cm
    private float slideNextThreshold = 0.33f;    //how far (fraction of screen width) finger must move to change slide
    /**
     * Pace of the release animation when no automatic slide runs; it is multiplied by the screen
     * width, so a 1080 px screen moves 2160 px per second.
     */
    private float slideVelocityPerSec = 2;    //velocity measured in "screen per sec"

    private Point displaySize;
    private PointF pixelsPerCentimeter;

    private View[] slidingViews;

    private PointF startTouchPoint;
    private boolean touching;
    private boolean sliding;
    /**
     * Fraction of a full slide shown, |slidingOffset| / screen width; onDraw treats exactly 0 and
     * exactly 1 as the end states that finish a slide.
     */
    private float slidingProgress;
    private long lastTime;

    /**
     * Holds up to 10 recent frame times, whose mean paces the release animation so that one slow
     * frame does not cause a jump.
     */
    private int dtBufferSizeMax = 10;
    private Vector <Float> dtBuffer;
    /**
     * Offset at the ACTION_DOWN of the current drag; onDraw shifts it by a screen width whenever a
     * held slide crosses to a neighbor, so the finger keeps its place.
     */
    private float startSlidingOffset;
    private float slidingOffset;
    /**
     * Takes -1, 0 or 1; -1 drives the offset negative, which ends on the next index, and +1 drives
     * it positive, which ends on the previous one.
     */
    private float completeDirection;      //direction the offset keeps moving in after release

    /**
     * Slots of transitionBitmaps for the previous, current and next view, filled by
     * createTransitionBitmaps.
     */
    private int BITMAP_LEFT = 0;
    private int BITMAP_CENTER = 1;
    private int BITMAP_RIGHT = 2;

    private int AUTO_SLIDE_LEFT = 0;
    private int AUTO_SLIDE_RIGHT = 1;
    private int AUTO_SLIDE_NONE = 2;

    /**
     * Three screen-sized ARGB_8888 bitmaps; each has its drawing canvas at the same index in
     * transitionBitmapsCanvases.
     */
    private Bitmap[] transitionBitmaps;
    private Canvas[] transitionBitmapsCanvases;

    private int currentViewNum;

    /**
     * -1 means no automatic slide is running; touchEvent ignores input while it holds a view
     * number.
     */
    private int autoSlideTargetViewNum;
    /**
     * In screens per second.
     */
    private float autoSlideVelocity;

    /**
     * Screen width in pixels, the offset at which a neighbor fully replaces the current view.
     */
    private float utmostSlidingOffset;
    private static long[] viewsWorkTime;

    private AppCompatActivity activity;
    private boolean enabled;

    private WindowManager windowManager;
    private LinearLayout dummyView;
    private WindowManager.LayoutParams windowParams;


    public SlideDrawView(AppCompatActivity activity, View[] slidingViews, int startViewNum) {
        super(activity);

        this.activity = activity;
        this.slidingViews = slidingViews;
        currentViewNum = startViewNum;
        autoSlideTargetViewNum = -1;
        dtBuffer = new Vector<Float>();

        displaySize = getDisplaySize(activity);
        pixelsPerCentimeter = getPixelsPerCentimeter(activity);
        transitionBitmaps = new Bitmap[3];
        transitionBitmapsCanvases = new Canvas[3];
        for (int i = 0; i < 3; i++) {
            transitionBitmaps[i] = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
            transitionBitmapsCanvases[i] = new Canvas(transitionBitmaps[i]);
        }

        startTouchPoint = new PointF();
        touching = false;
        sliding = false;
        slidingProgress = 0.0f;
        lastTime = -1;
        startSlidingOffset = 0.0f;
        slidingOffset = 0.0f;
        completeDirection = 0;
        utmostSlidingOffset = displaySize.x;

        viewsWorkTime = new long[slidingViews.length];
        for (int i = 0; i < viewsWorkTime.length; i++)
            viewsWorkTime[i] = 0;

        enabled = true;

        // Fills the bitmaps with the start view and its neighbors before any slide begins.
        createTransitionBitmaps();
        createSlidingDetectionDummyView(activity);

    }

    private Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    private PointF getPixelsPerCentimeter(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // xdpi is pixels per inch, so dividing by 2.54 gives pixels per centimeter, e.g. 420 /
        // 2.54 ≈ 165.4.
        return new PointF(metrics.xdpi / 2.54f, metrics.ydpi / 2.54f);
    }

    //transparent overlay window that catches touch events and passes them on to the activity
    private void createSlidingDetectionDummyView(Context context) {
        windowManager = activity.getWindowManager();
        dummyView = new LinearLayout(context);
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.height = displaySize.y;            // viewGroup occupies all view
        windowParams.width = displaySize.x;
        // NOT_FOCUSABLE leaves key input with the activity; NOT_TOUCH_MODAL lets touches outside
        // this window go to the windows behind it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.format = PixelFormat.TRANSLUCENT; //Setting the format to translucent
        dummyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // touchEvent runs first, so sliding state is updated before the activity's
                    // views see the same event.
                    SlideDrawView.this.touchEvent(event);
                    activity.dispatchTouchEvent(event);
                    return false;
                }
            });
    }

    private void addSlidingDetectionDummyView() {
        // A second show keeps the overlay that is already in the window.
        if (dummyView.getParent() == null)
            windowManager.addView(dummyView, windowParams);
    }

    /**
     * Takes the overlay out of the window, before the activity that show() put it in goes.
     */
    public void destroy() {
        if (dummyView.getParent() != null)
            windowManager.removeView(dummyView);
    }

    public void show() {
        activity.setContentView(slidingViews[currentViewNum]);
        addSlidingDetectionDummyView();
    }

    public View getActiveView() {
        View resultView;
        if (!sliding)
            resultView = slidingViews[currentViewNum];
        else
            resultView = this;
        return resultView;
    }

    public int getActiveViewNum() {
        return currentViewNum;
    }

    public boolean isSliding() {
        return sliding;
    }

    public void preventSliding() {
        // A synthetic ACTION_UP sent through the overlay clears touching in touchEvent (when
        // enabled and no automatic slide runs), so a drag in progress goes into its release
        // animation.
        dummyView.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public void slideToView(View view, long duration) {
        // Matches by reference and calls slideToViewNum for every slot that holds this view.
        for (int i = 0; i < slidingViews.length; i++)
            if (slidingViews[i] == view)
                slideToViewNum(i, duration);
    }

    public void slideToViewNum(int viewNum, long duration) {
        if (currentViewNum != viewNum) {
            // Converts the duration to screens per second: 500 ms gives 1 / 0.5 = 2, so each
            // screen width takes half a second.
            autoSlideVelocity = 1.0f / (duration / 1000.0f);
            autoSlideTargetViewNum = viewNum;
            int bufferView;
            int fullPassThroughLeftSide = 0;
            int fullPassThroughRightSide = 0;

            //check full length of route through left side
            bufferView = currentViewNum;
            while (bufferView != viewNum) {
                bufferView--;
                if (bufferView < 0)
                    bufferView = slidingViews.length - 1;
                fullPassThroughLeftSide++;
            }

            //check full length of route through right side
            bufferView = currentViewNum;
            while (bufferView != viewNum) {
                if (bufferView + 1 == slidingViews.length)
                    bufferView = 0;
                else
                    bufferView++;
                fullPassThroughRightSide++;
            }

            // Ties go right. -1 makes the offset negative, which onDraw resolves by incrementing
            // the index; in the example 3 > 2, so the direction is +1 and the index decreases.
            if (fullPassThroughRightSide <= fullPassThroughLeftSide)
                completeDirection = -1;
            else
                completeDirection = 1;

            sliding = true;
            slidingOffset = 0.0f;

            activity.setContentView(this);
            createTransitionBitmaps();
            lastTime = System.currentTimeMillis();
            // touching stays true so onDraw crosses one view after another, shifting the offset
            // back by a width each time, instead of stopping at the first neighbor.
            touching = true;
        }
    }

    private void updateAutoSlide(float dt) {
        // Advances with the raw frame time, not the smoothed one.
        if (autoSlideTargetViewNum >= 0 && autoSlideTargetViewNum != currentViewNum) {
            if (touching)
                slidingOffset += completeDirection * displaySize.x * autoSlideVelocity * dt;

            int fullPassThroughSlides = Math.abs(autoSlideTargetViewNum - currentViewNum);
            // When the target is one step away, either adjacent or across the wrap (a difference
            // of length - 1), touching is cleared so the release animation in onDraw finishes the
            // last screen and ends on the target.
            if (fullPassThroughSlides == 1 || fullPassThroughSlides == (slidingViews.length - 1))
                touching = false;
        }
    }

    private void stopAutoSlideIfPossible() {
        if (autoSlideTargetViewNum >= 0 && autoSlideTargetViewNum == currentViewNum) {
            // Clearing the target lets touchEvent accept input again.
            autoSlideTargetViewNum = -1;
            touching = false;
        }
    }

    private void createTransitionBitmaps() {

        int view;
        // i runs from -1 to 1, so slot i+1 gets the previous, current and next view; the index
        // wraps by one step only, which is all a ±1 shift needs.
        for (int i =  -1; i <= 1; i++) {
            view = currentViewNum + i;
            if (view < 0)
                view = slidingViews.length - 1;
            if (view >= slidingViews.length)
                view = 0;
            drawViewOnCanvas (slidingViews[view], transitionBitmapsCanvases[i + 1]);
        }
    }

    private void drawViewOnCanvas(View view, Canvas canvas) {

        // A view never laid out is 0×0; laying it out to the screen first lets the exact measure
        // below use the screen size.
        if (view.getWidth() == 0 && view.getHeight() == 0)
            view.layout(0,0, displaySize.x, displaySize.y);

        int w = view.getWidth();
        int h = view.getHeight();

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // Clears to transparent so nothing from the view drawn earlier into this bitmap shows
        // through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        view.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long currentTime = System.currentTimeMillis();
        // Seconds since the previous frame; lastTime is set whenever sliding starts, so the first
        // frame does not use its initial -1.
        float dt = (currentTime - lastTime) / 1000.0f;

        float dtSmoothed = dt;
        // Two frames in the same millisecond add no zero sample; dtSmoothed then stays equal to
        // dt, which is 0.
        if (currentTime != lastTime) {
            dtBuffer.add(dt);
            if (dtBuffer.size() > dtBufferSizeMax)
                dtBuffer.remove(0);

            dtSmoothed = 0;
            for (Float d : dtBuffer)
                dtSmoothed += d;
            dtSmoothed /= dtBuffer.size();
        }

        updateAutoSlide(dt);

        boolean draw = true;
        // A positive offset shows the previous view entering from the left, with the current view
        // drawn shifted right.
        if (slidingOffset > 0) {
            if (transitionBitmaps[BITMAP_LEFT] != null) {
                float bitmapCenterOffset = slidingOffset;
                float bitmapPreviousOffset = bitmapCenterOffset - utmostSlidingOffset;
                boolean nextActivity = false;

                //scroll to next layout if scrolling overs display corner
                slidingProgress = Math.abs((bitmapPreviousOffset + utmostSlidingOffset) / utmostSlidingOffset);
                if (slidingProgress > 1) {
                    // While held or auto-sliding, passing a full width makes the previous view
                    // current. Both offsets drop by a width so the picture does not jump, and the
                    // bitmaps are rendered again around the new index after this frame is drawn.
                    if (touching) {
                        startSlidingOffset -= utmostSlidingOffset;
                        slidingOffset -= utmostSlidingOffset;
                        slidingProgress -= 1.0f;
                        currentViewNum--;
                        if (currentViewNum < 0)
                            currentViewNum = slidingViews.length - 1;
                        nextActivity = true;
                    } else {
                        slidingOffset = utmostSlidingOffset;
                        bitmapCenterOffset = slidingOffset;
                        bitmapPreviousOffset = bitmapCenterOffset - utmostSlidingOffset;
                        slidingProgress = 1;
                    }
                }

                canvas.drawBitmap(transitionBitmaps[BITMAP_CENTER], bitmapCenterOffset, 0, null);
                canvas.drawBitmap(transitionBitmaps[BITMAP_LEFT], bitmapPreviousOffset, 0, null);
                if (nextActivity)
                    createTransitionBitmaps();
            } else
                draw = false;
        }
        else if (slidingOffset < 0) {
            if (transitionBitmaps[BITMAP_RIGHT] != null) {
                float bitmapCenterOffset = slidingOffset;
                float bitmapNextOffset = bitmapCenterOffset + utmostSlidingOffset;
                boolean nextActivity = false;

                //scroll to next layout if scrolling overs display corner
                slidingProgress = Math.abs((utmostSlidingOffset - bitmapNextOffset) / utmostSlidingOffset);
                if (slidingProgress > 1) {
                    if (touching) {
                        startSlidingOffset += utmostSlidingOffset;
                        slidingOffset += utmostSlidingOffset;
                        slidingProgress -= 1.0f;
                        currentViewNum++;
                        if (currentViewNum >= slidingViews.length)
                            currentViewNum = 0;
                        nextActivity = true;
                    } else {
                        slidingOffset = -utmostSlidingOffset;
                        bitmapCenterOffset = slidingOffset;
                        bitmapNextOffset = bitmapCenterOffset + utmostSlidingOffset;
                        slidingProgress = 1;
                    }
                }

                canvas.drawBitmap(transitionBitmaps[BITMAP_CENTER], bitmapCenterOffset, 0, null);
                canvas.drawBitmap(transitionBitmaps[BITMAP_RIGHT], bitmapNextOffset, 0, null);
                if (nextActivity)
                    createTransitionBitmaps();
            } else
                draw = false;
        }
        else
            draw = false;

        // An offset of 0 draws only the current view and sets progress to 0, which lets a release
        // finish.
        if (!draw) {
            canvas.drawBitmap(transitionBitmaps[BITMAP_CENTER], 0, 0, null);
            slidingProgress = 0;
        }

        //release sliding
        if (!touching) {
            if (slidingProgress == 0) {
                // Progress 0 means the slide came back, so the current real view becomes the
                // content again.
                activity.setContentView(slidingViews[currentViewNum]);
                startSlidingOffset = 0;
                slidingOffset = 0;
                sliding = false;
            }

            // At 1 the neighbor covers the whole screen, so the index moves by the offset's sign,
            // the same step a held slide takes when it crosses.
            if (slidingProgress == 1) {
                if (slidingOffset > 0) {
                    currentViewNum--;
                    if (currentViewNum < 0)
                        currentViewNum = slidingViews.length - 1;
                    activity.setContentView(slidingViews[currentViewNum]);
                }
                if (slidingOffset < 0){
                    currentViewNum++;
                    if (currentViewNum >= slidingViews.length)
                        currentViewNum = 0;
                    activity.setContentView(slidingViews[currentViewNum]);
                }
                startSlidingOffset = 0;
                slidingOffset = 0;
                sliding = false;
            }
        }

        // E.g. 2 × 1080 = 2160 px/s; with a smoothed frame time of 16 ms, dx ≈ 34.6 px.
        float speedPerSec = slideVelocityPerSec * utmostSlidingOffset;
        if (autoSlideTargetViewNum >= 0)
            speedPerSec = autoSlideVelocity * utmostSlidingOffset;

        float dx = speedPerSec * dtSmoothed;

        float nextOffset = slidingOffset + completeDirection * dx;

        if (!touching) {
            // A step that would cross 0 stops at 0, so a returning slide ends exactly at progress
            // 0 and does not overshoot toward the other neighbor.
            if (slidingOffset * nextOffset < 0)
                slidingOffset = 0;
            else
                slidingOffset = nextOffset;
        }

        stopAutoSlideIfPossible();

        lastTime = currentTime;
        // Requests the next frame, so the animation keeps stepping while this view is drawn.
        invalidate();
    }

    private void touchEvent (MotionEvent event) {
        int eventAction = event.getAction();

        // Input is ignored when disabled or while an automatic slide runs.
        if (enabled && autoSlideTargetViewNum == -1)
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    startTouchPoint.set(event.getX(), event.getY());
                    // Keeps the current offset, so grabbing a slide in the middle of its animation
                    // continues from there.
                    startSlidingOffset = slidingOffset;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touching) {
                        // Only horizontal travel counts toward the threshold.
                        if (Math.abs(event.getX() - startTouchPoint.x) > beginSlidingThreshold * pixelsPerCentimeter.x)
                            if (!sliding) {
                                sliding = true;
                                activity.setContentView(this);
                                createTransitionBitmaps();
                                lastTime = System.currentTimeMillis();
                            }
                        if (sliding) {
                            // The offset follows the finger one to one, starting from where it was
                            // at touch-down.
                            slidingOffset = startSlidingOffset + (event.getX() - startTouchPoint.x);

                            //on release set if sliding over or back to current activity
                            // Past this fraction of the width (0.33 × 1080 ≈ 356 px), release
                            // continues in the offset's direction and changes view. Otherwise the
                            // offset returns toward 0.
                            if (Math.abs(slidingOffset) > utmostSlidingOffset * slideNextThreshold)
                                completeDirection = Math.signum(slidingOffset);
                            else
                                completeDirection = -Math.signum(slidingOffset);
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    break;
            }
    }
}
