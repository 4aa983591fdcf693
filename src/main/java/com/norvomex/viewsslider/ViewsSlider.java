/*
 * Static entry point that holds at most one SlideDrawView and forwards each call to it. create
 * must run first; before that, every call does nothing or returns null, false or -1. A later
 * create replaces the held instance, so destroy then reaches only the newest one.
 */
package com.norvomex.viewsslider;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class ViewsSlider {
    private static SlideDrawView slideDrawView = null;

    public static void create(AppCompatActivity activity, View[] slidingViews, int startViewNum) {
        slideDrawView = new SlideDrawView(activity, slidingViews, startViewNum);
    }

    public static void show() {
        if (slideDrawView != null)
            slideDrawView.show();
    }

    public static void destroy() {
        if (slideDrawView != null)
            slideDrawView.destroy();
    }

    public static void preventSliding() {
        if (slideDrawView != null)
            slideDrawView.preventSliding();
    }

    public static void disable() {
        if (slideDrawView != null)
            slideDrawView.disable();
    }

    public static void enable() {
        if (slideDrawView != null)
            slideDrawView.enable();
    }

    public static View getActiveView() {
        if (slideDrawView != null)
            return slideDrawView.getActiveView();
        return null;
    }

    public static boolean isSliding() {
        return slideDrawView != null && slideDrawView.isSliding();
    }

    public static int getActiveViewNum() {
        if (slideDrawView != null)
            return slideDrawView.getActiveViewNum();
        // -1 tells "not created" apart from slot 0.
        return -1;
    }

    public static void slideToView(View view, long duration) {
        if (slideDrawView != null)
            slideDrawView.slideToView(view, duration);
    }

    public static void slideToViewNum(int viewNum, long duration) {
        if (slideDrawView != null)
            slideDrawView.slideToViewNum(viewNum, duration);
    }
}
