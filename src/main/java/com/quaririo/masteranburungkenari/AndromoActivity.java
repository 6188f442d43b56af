/*
 * Fixes the order of setup around the subclass hooks: onCreate sets the layout and then the action
 * bar and status bar, onPostCreate passes the theme's colorPrimary to onToolbarSwatchReady, and
 * the first onResume posts onDelayedAdLoad to a handler that onDestroy clears. Up starts the first
 * parent class name that resolves to an activity of this app with CLEAR_TOP, then finishes the
 * screen.
 */
package com.quaririo.masteranburungkenari;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout, sets up the action bar (title, Up to a
 * parent screen), hands the bar's colours to the screen, logs the screen's analytics names and
 * triggers the delayed ad load once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set on the first onResume and never reset, so later resumes of the same instance do not post
     * the ad load again; a recreated activity starts false.
     */
    private boolean adLoadPosted;

    /**
     * Kept as one instance so onDestroy can remove exactly the runnable that onResume posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** A detail screen always shows Up, which goes back. */
    protected abstract boolean isDetailActivity();

    /** Whether one of getParentClassNamesArray() is a screen of this app that Up can go to. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may go to, first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /** Whether this base colours the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the bar's colours are known, after the screen's onCreate. color is the bar's
     * background colour (-1 for none); textColor is -1 when the screen should take its colours
     * from the theme's toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar below, so the bar read there is the one that exists once
        // the layout is set.
        setContentView();

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled())
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            else
                bar.hide();
        }

        // setStatusBarColor exists from Lollipop on; older devices keep the theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
    }

    /**
     * onPostCreate follows the subclass's whole onCreate, so onToolbarSwatchReady can use views
     * the subclass set up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar has the theme's colorPrimary; its text colour comes from toolbar_theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The app has no analytics service: the screen view is only logged.
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // post only queues the call, so onDelayedAdLoad runs after the current resume work has
            // finished on the main loop.
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a still-queued ad load, so onDelayedAdLoad never runs for a screen that was
        // destroyed before the loop reached it.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Runs once after the screen is first up. Screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the screen inflated: action icons are tinted with the bar's text
     * colour unless keepIconColors is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // Not an override; subclasses call it after inflating. The bar's themed context supplies
        // the colour, so icons match the bar's text.
        ActionBar bar = getSupportActionBar();
        if (!keepIconColors && bar != null) {
            int color = ThemeUtils.getPrimaryTextColor(bar.getThemedContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own state, so the filter does not tint other
                    // drawables loaded from the same resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no reachable parent, Up only finishes the screen, acting like Back.
            String parent = isParentReachable() ? findReachableParent() : null;
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                // If the parent is already in the task, the screens above it are cleared instead
                // of a second copy being stacked on top.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of getParentClassNamesArray() that is an activity of this app, or null. */
    private String findReachableParent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // setClassName with this context uses this app's package, and resolveActivity is
                // null when no such activity is declared; for example {"a.Missing", "a.Home"}
                // yields "a.Home".
                if (new Intent().setClassName(this, name).resolveActivity(getPackageManager()) != null)
                    return name;
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent screen that Up can go to. */
    public static class ParentChecker {
        /**
         * navigationStyle is the screen's navigation style ("material"); Up is shown the same way
         * in every style.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).findReachableParent() != null;
        }
    }
}
