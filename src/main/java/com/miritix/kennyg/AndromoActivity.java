/*
 * Every screen goes through the same onCreate order: the subclass's layout through the
 * setContentView hook, then the toolbar as the support action bar, an optional status bar tint, a
 * delayed ad callback and the rate prompt. Subclasses steer this by overriding the boolean and
 * title hooks, and they get the toolbar colour in onPostCreate through onToolbarSwatchReady. A tap
 * on Up in the toolbar goes from onOptionsItemSelected to navigateUp, which walks
 * getParentClassNamesArray and finishes the screen when no parent class resolves.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets up the content and the toolbar (themed by ?attr/toolbar_theme
 * in the layout), Up navigation to the parent screens, the delayed ad load and the rate prompt.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // The ad slot is filled a moment after the screen is created, so it does not hold up the start.
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Created while the activity is being built, so the no-argument Handler posts delayedAdLoad to
     * that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * A single Runnable instance wraps onDelayedAdLoad; it is posted once per onCreate, so a
     * recreated activity posts it again.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the toolbar lookup, because findViewById can only find R.id.toolbar
        // once the subclass has set its layout.
        setContentView();

        if (isToolbarEnabled()) {
            // A subclass that keeps isToolbarEnabled true needs a view with id toolbar in the
            // layout it sets.
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The Up arrow shows when either hook returns true; taps on it arrive in
            // onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }

        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark, -1));
        }

        // onDelayedAdLoad runs about AD_LOAD_DELAY_MS, 1000 ms, later on the handler's thread.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);

        // AppRate is asked on every onCreate, recreations included, and decides from its own
        // conditions whether to show the dialog.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * The toolbar colour is handed over once the subclass has finished onCreate: subclasses
     * inflate the views the swatch is applied to (the music controls) after super.onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The background is always ThemeDefaults' default colour, and the foreground is never
        // supplied here.
        onToolbarSwatchReady(ThemeDefaults.getDefaultColor(this), -1);
    }

    /** Subclasses call setContentView(layout) here. */
    protected void setContentView() {
    }

    /**
     * Returning false skips the whole toolbar block in onCreate, the Up arrow included.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Together with isDetailActivity, this only decides whether the Up arrow shows; where Up leads
     * comes from getParentClassNamesArray.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True tints the status bar with the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Defaults to the screen title; String.valueOf turns a null title into the text null.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Colours for the screen's own views: background (the toolbar colour) and foreground; -1 means
     * none, and the subclass keeps its own.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Runs once, about a second after onCreate; subclasses load their ad here and call super. */
    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing when no support action bar is set, for example after isToolbarEnabled returned
     * false.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Class names of the screens Up may return to, first match wins. */
    public String[] getParentClassNamesArray() {
        // The default array is empty, so navigateUp finds no parent and finishes the screen.
        return new String[0];
    }

    /**
     * Finishes the options menu built by the subclass. This app has no app-wide menu, so nothing is
     * added whatever showAppMenu says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAppMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here, so the superclass does not handle it as well.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Starts the first parent screen whose class resolves, on top of its existing instance; else finishes. */
    private void navigateUp() {
        // Names are tried in array order; with {A, B} where A is not in the build, Class.forName
        // throws for A and B is started.
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                // CLEAR_TOP closes the screens above an existing instance of the parent in the
                // task instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            } catch (ClassNotFoundException e) {
                // not in this build; try the next parent
            }
        }
        // Reached when the array is empty or no name resolves.
        finish();
    }

    /**
     * Holds no state, so one instance can serve any number of checks.
     */
    public static class ThemeChecker {

        public ThemeChecker() {
        }

        /** True when name is the app's theme (R.string.app_theme_name), ignoring case. */
        public boolean isTheme(Context context, String name) {
            // equalsIgnoreCase returns false for a null name, so no null check is needed.
            return context.getString(R.string.app_theme_name).equalsIgnoreCase(name);
        }
    }
}
