/*
 * Shows one Google Mobile Ads banner as a separate window over an activity, placed by a gravity
 * value. create or createTest builds the AdView and its request, then init loads the first ad,
 * starts the timed reload loop and prepares the window parameters, leaving the banner hidden. show
 * adds the view to the activity's WindowManager and hide removes it, and both set the view's
 * visibility to match, so it is attached only while VISIBLE. pause, resume and destroy pass
 * activity lifecycle events to the current AdView.
 */
package com.norvomex.adviewbanner;

import android.graphics.PixelFormat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Holds one banner in static fields. Each create call takes the previous banner off the screen and
 * replaces the view and request that every other method uses.
 */
public class AdViewBanner {
    /**
     * Used by createTest in place of a caller-supplied ad unit id.
     */
    private static final String testing_banner_ad_unit_id = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Fixed size that getWidth and getHeight read, so those two work before any create call.
     */
    private static final AdSize adSize = AdSize.BANNER;
    private static AppCompatActivity activity;
    private static AdView adView;
    /**
     * Period between reload checks, handed straight to postDelayed, so it is in milliseconds.
     */
    private static long refreshTimeMs;
    private static AdRequest adRequest;
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams windowParams;

    /**
     * The emulator is always registered as a test device, plus each id in testDevices; a null or
     * empty array adds no more. position becomes the window gravity and time the reload period.
     */
    public static void createTest(AppCompatActivity act, final String[] testDevices, int position, long time) {
        // Removes the old banner through the old WindowManager before the fields below are
        // overwritten; after that no field would still reach the old view to remove it.
        hide();
        activity = act;
        refreshTimeMs = time;
        adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(testing_banner_ad_unit_id);
        // определение тестовых устройств
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        if (testDevices != null && testDevices.length > 0) {
            for (final String deviceId : testDevices) {
                adRequestBuilder.addTestDevice(deviceId);
            }
        }

        init(act, adRequestBuilder, position);
    }

    /**
     * Same steps as createTest, but with the caller's ad unit and a request that names no test
     * devices.
     */
    public static void create(AppCompatActivity act, String adUnitId, int position, long time) {
        hide();
        activity = act;
        refreshTimeMs = time;
        adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        // Стандартный запрос без тестовых устройств
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequest = adRequestBuilder.build();

        init(act, adRequestBuilder, position);
    }

    /**
     * Leaves the banner loaded but hidden, so the caller has to call show to put it on screen.
     */
    private static void init(AppCompatActivity act, AdRequest.Builder builder, int position) {
        adRequest = builder.build();
        adView.loadAd(adRequest);

        // The loop's first check runs one period after this call.
        refresh();

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = position;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The banner takes no focus and does not capture touches outside its bounds, so input
        // outside it reaches the activity; it may also be laid out beyond the screen decor limits.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;
        windowManager = act.getWindowManager();

        // GONE marks the view as not attached, so the first show adds it and a hide before then
        // does nothing.
        adView.setVisibility(View.GONE);
    }

    private static void refresh() {
        if (adView != null) {
            // Reschedules itself every period even while hidden, but only a visible banner
            // reloads. A later create replaces adView, which ends this view's loop.
            final AdView refreshedView = adView;
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adView != refreshedView)
                        return;
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.loadAd(adRequest);
                    }
                    refresh();
                }
            }, refreshTimeMs);
        }
    }

    /**
     * Acts only when not GONE, so repeated calls, or a call before show, never try to remove a
     * view that is not in the window.
     */
    public static void hide() {
        if (adView != null && adView.getVisibility() != View.GONE) {
            adView.setVisibility(View.GONE);
            windowManager.removeView(adView);
        }
    }

    /**
     * Acts only when not already VISIBLE, so a second call does not add the same view twice.
     */
    public static void show() {
        if (adView != null && adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
            windowManager.addView(adView, windowParams);
        }
    }

    public static int getWidth(AppCompatActivity act) {
        return adSize.getWidthInPixels(act);
    }

    public static int getHeight(AppCompatActivity act) {
        return adSize.getHeightInPixels(act);
    }

    //events
    public static void pause() {
        // Before the first create there is no view and the call does nothing.
        if (adView != null) {
            adView.pause();
        }
    }

    public static void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Takes the banner off the screen before the activity that holds its window goes.
     */
    public static void destroy() {
        hide();
        if (adView != null) {
            // adView still refers to the destroyed view afterwards, until a later create replaces
            // it.
            adView.destroy();
        }
    }
}
