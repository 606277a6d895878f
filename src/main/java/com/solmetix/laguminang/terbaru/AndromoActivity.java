/*
 * Gives every screen the same lifecycle. onCreate sets the subclass's layout through the abstract
 * hook, then shows or hides the support action bar. onPostCreate resolves colorPrimary from the
 * theme and passes it to onToolbarSwatchReady. onResume and onPause schedule and cancel one
 * delayed call to onDelayedAdLoad. isParentReachable decides both whether the up arrow shows and
 * whether home closes the screen.
 */
package com.solmetix.laguminang.terbaru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets their content through the setContentView() hook and
 * their action bar (shown, titled, with "up" when a parent screen is reachable), hands them the
 * toolbar's colour once known, and lets them load their ad a moment after they start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second after each resume; a pause before then cancels the load.
     */
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the looper of the thread that creates the activity, so onDelayedAdLoad runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in onPause finds and cancels the post made in
     * onResume.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of a screen's parent screens is part of this app, so "up" can reach it.
     */
    public static class ParentChecker {
        /**
         * Returns true on the first parent class name that resolves to an activity declared in
         * this app's package. Returns false for a screen that is not an AndromoActivity, or when
         * no name resolves, including an empty list.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names of the screens this one is reached from. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so whatever the subclass's layout sets
        // up is already in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives no action bar; then neither the up arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Once the screen has its views, it gets the toolbar's colour (colorPrimary). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final colour. When the attribute is missing,
        // -1 is passed instead, and the tint is always -1 here.
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(found ? value.data : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Cancelled before super.onPause, so leaving within AD_DELAY_MILLIS skips the ad load, and
        // the next resume posts a fresh one.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The toolbar's colours are known: the bar's colour and the tint for its content (-1 when
     * there is none).
     */
    protected void onToolbarSwatchReady(int barColor, int tintColor) {
    }

    /** Called a moment after the screen shows, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** The screen's menu, once it has inflated its own items into it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only closes the screen when a parent is reachable, returning to whatever lies below
        // it in the task; otherwise the framework's handling applies.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
