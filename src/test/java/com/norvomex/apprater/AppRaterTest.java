package com.norvomex.apprater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.norvomex.aituner.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate prompt as MainActivity sets it up: by itself on the third start, and from the options
 * page's rate button.
 */
public class AppRaterTest extends AppTestBase {

    /** Closes the running start, if any, and starts the app again. */
    private void restartApp() {
        if (activity != null) {
            controller.pause().stop().destroy();
        }
        startApp();
    }

    /** The rate prompts shown so far, by itself or from the button, oldest first. */
    private List<AlertDialog> prompts() {
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && activity.getString(R.string.apprater_title).equals(shadowOf((AlertDialog) dialog).getTitle())) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    private AlertDialog latestPrompt() {
        List<AlertDialog> prompts = prompts();
        return prompts.get(prompts.size() - 1);
    }

    /** Gives the latest prompt that many stars, presses Rate and returns the started intent. */
    private Intent rate(int stars) {
        ShadowActivity shadowActivity = shadowOf(activity);
        while (shadowActivity.getNextStartedActivity() != null) {
        }
        AlertDialog dialog = latestPrompt();
        ((RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setRating(stars);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowActivity.getNextStartedActivity();
    }

    @Test
    public void thirdStartShowsPrompt() {
        restartApp();
        restartApp();
        assertEquals(0, prompts().size());
        restartApp();
        assertEquals(1, prompts().size());
    }

    @Test
    public void rateButtonOpensStoreForFourStarsAndMailForTwo() {
        restartApp();
        activity.onRateAppClick(null);
        // The options page offers Rate and Later but not "never".
        assertEquals(View.GONE, latestPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Intent store = rate(4);
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norvomex.aituner", store.getDataString());

        activity.onRateAppClick(null);
        Intent mail = rate(2);
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@tuner.example", mail.getDataString());
    }

    @Test
    public void laterOnThirdStartAsksAgainOnSixth() {
        restartApp();
        restartApp();
        restartApp();
        latestPrompt().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        restartApp();
        restartApp();
        assertEquals(1, prompts().size());
        restartApp();
        assertEquals(2, prompts().size());
    }
}
