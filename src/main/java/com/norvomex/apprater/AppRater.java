package com.norvomex.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.concurrent.TimeUnit;

/**
 * "Rate this app" prompt. The launch count, the first launch time, the launch of the last "Later"
 * and the stop flag live in one SharedPreferences file, so they survive restarts of the app.
 */
public class AppRater {
    private static final String PREFERENCES_NAME = "apprater";
    private static final String LAUNCH_COUNT = "launch count";
    private static final String FIRST_LAUNCH_TIME = "first launch time";
    private static final String LATER_LAUNCH = "later launch";
    private static final String DONT_SHOW_AGAIN = "dont show again";

    /**
     * Star dialog: 1 to 5 stars, then the store page for a high rating or an e-mail for a low one.
     * Every setter returns the builder, so the settings can be chained.
     */
    public static class StarBuilder {
        private Context context;
        private String packageName;
        private String title;
        private String message;
        private String rateText;
        private String laterText;
        private String neverText;
        private int minimumNumberOfStars;
        private String email;
        private long timeToWaitMs;
        private int timesToLaunch;
        private int timesToLaunchInterval;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * Title, message and button texts from apprater_strings.xml.
         */
        public StarBuilder showDefault() {
            title = context.getString(R.string.apprater_title);
            message = context.getString(R.string.apprater_message);
            rateText = context.getString(R.string.apprater_rate);
            laterText = context.getString(R.string.apprater_later);
            neverText = context.getString(R.string.apprater_never);
            return this;
        }

        /**
         * A rating of at least this many stars opens the store page, a lower one the e-mail.
         */
        public StarBuilder minimumNumberOfStars(int minimumNumberOfStars) {
            this.minimumNumberOfStars = minimumNumberOfStars;
            return this;
        }

        public StarBuilder email(String email) {
            this.email = email;
            return this;
        }

        /**
         * Counted from the first launch, not from the launch that reaches timesToLaunch.
         */
        public StarBuilder timeToWait(TimeUnit unit, long time) {
            timeToWaitMs = unit.toMillis(time);
            return this;
        }

        public StarBuilder timesToLaunch(int timesToLaunch) {
            this.timesToLaunch = timesToLaunch;
            return this;
        }

        /**
         * Launches to wait after "Later" before the dialog shows by itself again.
         */
        public StarBuilder timesToLaunchInterval(int timesToLaunchInterval) {
            this.timesToLaunchInterval = timesToLaunchInterval;
            return this;
        }

        /**
         * Call once per launch. Counts the launch and shows the dialog with all three actions when
         * enough launches and time have passed. After "Later" the count restarts from the launch
         * it was chosen on; after a rating or "Never" nothing is counted or shown any more.
         */
        public void appLaunched() {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences.getBoolean(DONT_SHOW_AGAIN, false))
                return;

            SharedPreferences.Editor editor = preferences.edit();
            int launchCount = preferences.getInt(LAUNCH_COUNT, 0) + 1;
            editor.putInt(LAUNCH_COUNT, launchCount);
            long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME, 0);
            if (firstLaunchTime == 0) {
                firstLaunchTime = System.currentTimeMillis();
                editor.putLong(FIRST_LAUNCH_TIME, firstLaunchTime);
            }
            editor.apply();

            // 0 means "Later" was never chosen.
            int laterLaunch = preferences.getInt(LATER_LAUNCH, 0);
            int launchesNeeded = laterLaunch == 0 ? timesToLaunch : laterLaunch + timesToLaunchInterval;
            if (launchCount >= launchesNeeded && System.currentTimeMillis() - firstLaunchTime >= timeToWaitMs)
                showAppRaterDialog(true, true, true);
        }

        /**
         * The flags choose which buttons the dialog has.
         */
        public void showAppRaterDialog(boolean rate, boolean later, boolean never) {
            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            // A RatingBar wider than its stars draws more of them, so it is centred at its own
            // width instead of filling the dialog.
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message).setView(layout);
            if (rate)
                builder.setPositiveButton(rateText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopShowing();
                        if (ratingBar.getRating() >= minimumNumberOfStars)
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        else
                            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                    }
                });
            if (later)
                builder.setNeutralButton(laterText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                        preferences.edit().putInt(LATER_LAUNCH, preferences.getInt(LAUNCH_COUNT, 0)).apply();
                    }
                });
            if (never)
                builder.setNegativeButton(neverText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopShowing();
                    }
                });
            builder.create().show();
        }

        private void stopShowing() {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
        }
    }
}
