/*
 * Tilts registered views about their X axis from a start angle to an end angle, staggered so that
 * each view begins its order times the offset after its group's start time. Parallel vectors
 * indexed by registration position hold each view's order, group, start time and running flag.
 * start stamps a group and schedules its views, while setView registers or updates one view, also
 * mid-animation. A single Handler loop reposts itself every 5 ms while any view is flagged.
 * Children are hidden while a view is tilted past 90 degrees either way.
 */
package com.norvomex.aituner;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public class StartListViewTiltAnimation {
    
    private boolean              animationStarted;
    private Vector<View>         views;
    private Vector<Integer>      viewsOrder;
    private Vector<Integer>      viewsGroups;
    private Vector<Long>         startTimes;
    private Vector<Boolean>      viewsAnimation;
    private Vector<Long>         groupsStartTime;

    
    private float                startAngle;
    private float                endAngle;
    private long                 elementsAnimationOffsetTime;
    private long                 elementAnimationTime;
    private final int            ANIMATION_PREPARE = 0;
    private final int            ANIMATION_RUN = 1;
    private final int            ANIMATION_DONE = 2;    
    /**
     * True while the Handler loop is scheduled; startAnimation checks it so only one loop runs at
     * a time.
     */
    private boolean              animationRuns;
    
    /**
     * Created without a Looper argument, so posts run on the looper of the thread that constructed
     * this object.
     */
    private Handler              handler;
    
    
    StartListViewTiltAnimation(float startA, float endA, long elementsOffsetTime, long elementAnimTime) {
        startAngle = startA;
        endAngle = endA;
        elementsAnimationOffsetTime = elementsOffsetTime;
        elementAnimationTime = elementAnimTime;
        animationRuns = false;
        handler = new Handler();
        restart();
    }
    
    
    /**
     * Forgets all views and group start times; the running flag and any scheduled loop are left as
     * they are.
     */
    public void restart() {
        animationStarted = false;
        views = new Vector<>();
        viewsOrder = new Vector<>();
        viewsGroups = new Vector<>();
        startTimes = new Vector<>();
        viewsAnimation = new Vector<>();
        groupsStartTime = new Vector<>();
    }
    
    
    /**
     * Registers a view or updates an existing one, clearing its running flag. Once a group has
     * started, the view's start time is recomputed from its group's start time, its current angle
     * is applied at once, and it is animated unless already finished.
     */
    public void setView(View v, int order, int group) {
        if (views.contains(v)) {
            int viewId = getViewIdByView(v);
            viewsOrder.set(viewId, order);
            viewsGroups.set(viewId, group);
            viewsAnimation.set(viewId, false);
            if (animationStarted) {
                startTimes.set(viewId, groupsStartTime.get(group) + order * elementsAnimationOffsetTime);
                int viewNewAnimationStatus = getAnimationStatus(viewId);
                setViewRotationAngleX(viewId, getRotationAngle(viewId));
                if (viewNewAnimationStatus != ANIMATION_DONE) startAnimation(viewId);
            }
        } else {
            views.add(v);
            viewsOrder.add(order);
            viewsGroups.add(group);
            startTimes.add(null);
            viewsAnimation.add(false);
            if (animationStarted) {
                int viewId = views.size() - 1;
                startTimes.set(viewId, groupsStartTime.get(group) + order * elementsAnimationOffsetTime);
                int viewNewAnimationStatus = getAnimationStatus(viewId);
                setViewRotationAngleX(viewId, getRotationAngle(viewId));
                if (viewNewAnimationStatus != ANIMATION_DONE) startAnimation(viewId);
            }
        }        
    }
    
    
    /**
     * Stamps the group with the current time, snaps its views to the start angle and schedules
     * each at its order times the offset; for example, order 3 with a 100 ms offset starts 300 ms
     * later.
     */
    public void start(int group) {
        // setSize pads with null for groups not yet started.
        if (group >= groupsStartTime.size()) groupsStartTime.setSize(group + 1);
        groupsStartTime.set(group, System.currentTimeMillis());
        for (int j = 0; j < views.size(); j++) {
            if (viewsGroups.get(j) == group) {
                setViewRotationAngleX(j, startAngle);
                startTimes.set(j, groupsStartTime.get(group) + viewsOrder.get(j) * elementsAnimationOffsetTime);
                startAnimation(j);
            }
        }
        animationStarted = true;
    }
    
    
    /**
     * Same as start(int), but the group's start time is shifted by timeOffset milliseconds.
     */
    public void start(int group, long timeOffset) {        
        if (group >= groupsStartTime.size()) groupsStartTime.setSize(group + 1);
        groupsStartTime.set(group, System.currentTimeMillis() + timeOffset);
        for (int j = 0; j < views.size(); j++) {
            if (viewsGroups.get(j) == group) {
                setViewRotationAngleX(j, startAngle);
                startTimes.set(j, groupsStartTime.get(group) + viewsOrder.get(j) * elementsAnimationOffsetTime);
                startAnimation(j);
            }
        }
        animationStarted = true;
    }
    
    
    /**
     * Matches by identity and returns the last matching index, or -1.
     */
    private int getViewIdByView(View v) {
        int res = -1;
        for (int j = 0; j < views.size(); j++) {
            if (v == views.get(j)) res = j;
        }
        return res;
    }
    
    
    /**
     * Fraction of elementAnimationTime elapsed since the view's start time, negative before it and
     * above 1 after; an out-of-range id yields 1. Example: a start 200 ms ago with a 400 ms
     * duration gives 0.5.
     */
    private float getAnimationProgress(int vId) {
        float res;
        if (vId >= 0 && vId < startTimes.size()) {
            long currTime = System.currentTimeMillis();
            res = ((float)(currTime - startTimes.get(vId))) / (float)elementAnimationTime;
        } else res = 1.0f;
        return res;
    }
    
    
    /**
     * Linear interpolation clamped to the two angles; for example, progress 0.5 from 90 to 0 gives
     * 45.
     */
    private float getRotationAngle(int vId) {
        float animationProgress = getAnimationProgress(vId);
        float angle = startAngle + (endAngle - startAngle) * animationProgress;
        if (animationProgress < 0) angle = startAngle;
        if (animationProgress > 1) angle = endAngle;
        return angle;
    }

    
    private void setViewRotationAngleX(int vId, float angle) {
        if (vId >= 0 && vId < views.size()) {
            // Beyond 90 degrees either way the view faces away, so its children are hidden.
            if ((angle > 90 || angle < -90)) {
                setViewContentVisible(vId, false);
            } else {
                setViewContentVisible(vId, true);
            }
            views.get(vId).setRotationX(angle);
        }
    }
    
    
    private void setViewContentVisible(int vId, boolean visible) {
        if (vId >= 0 && vId < views.size()) {
            int childVisible = View.VISIBLE;
            if (!visible) childVisible = View.INVISIBLE;
            // The cast requires every registered view to be a ViewGroup.
            for (int i = 0; i < ((ViewGroup)views.get(vId)).getChildCount(); i++) {
                View currChild = ((ViewGroup)views.get(vId)).getChildAt(i);
                currChild.setVisibility(childVisible);
            }
        }
    }
    
    
    private int getAnimationStatus(int vId) {
        int res;
        float animationProgress = getAnimationProgress(vId);
        if (animationProgress < 0) res = ANIMATION_PREPARE;
        else if (animationProgress > 1) res = ANIMATION_DONE;
        else res = ANIMATION_RUN;
        return res;
    }
    
    
        
    /**
     * Flags the view for the loop and schedules the loop if it is not already running.
     */
    private void startAnimation(int vId) {
        if (views.size() > 0) {
            viewsAnimation.set(vId, true);
            if (!animationRuns) {
                startAnimationThread();
            }
        }
    }
    
    
    private void startAnimationThread() {
        animationRuns = true;
        handler.post(new Runnable() {
            public void run() {                
                for (int i = views.size() - 1; i >= 0; i--) {
                    if (viewsAnimation.get(i)) {
                        animateView(i);
                    }
                }                
                boolean animationContinues = false;
                for (boolean a: viewsAnimation) {
                    if (a) animationContinues = true;
                }                
                // When nothing is flagged, clearing animationRuns lets the next startAnimation
                // schedule a new loop.
                if (animationContinues) handler.postDelayed(this, 5);
                else animationRuns = false;
            }
        });
    }
    
    
    private void animateView(int vId) {
        float angle = getRotationAngle(vId);
        setViewRotationAngleX(vId, angle);
        // getRotationAngle returns exactly endAngle once progress passes 1, which clears the flag
        // after the view finishes.
        if (angle == endAngle) viewsAnimation.set(vId, false);
    }
}
