/*
 * Common base for the app's screens. onCreate sets the subclass layout before looking up
 * R.id.toolbar, installs the toolbar as the action bar only when the subclass enables it, and
 * shows up navigation when a parent is reachable. Up, back and the parent intent are all driven by
 * getParentClassNamesArray. Toolbar and status-bar colouring comes from the theme's toolbar_theme
 * attribute through onToolbarColorsFromTheme, which then reports the colour to the
 * onToolbarColorsReady hook that subclasses may override.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: the subclass's layout, the toolbar as action bar, the title, up and
 * back navigation to the parent screen, and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Tells whether an activity's theme is the named one (e.g. "material"): its resource name
     * holds the name, ignoring case.
     */
    public static class ThemeChecker {
        public boolean isThemeMatch(final Activity activity, final String name) {
            try {
                // getThemeResource is 0 when the manifest gives the activity no theme of its own,
                // which counts as no match. Otherwise an entry name such as "AppTheme.Material"
                // matches "material".
                final int theme = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                        .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the subclass's layout; called first in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names relative to the package; the first that is not this screen is its parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes the toolbar colour too. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * No screen takes its toolbar colour from its artwork: there is no swatch, and the colours
     * come from the theme.
     */
    protected static boolean isAutomaticBackgroundColorEnabled(final Activity activity) {
        return false;
    }

    /** Whether the theme names a toolbar colour (R.attr.toolbar_theme). */
    protected boolean usingToolbarColorsFromTheme() {
        return ThemeUtils.resolveThemeResourceId(this, R.attr.toolbar_theme) != 0;
    }

    /** Colours the toolbar (and the status bar) with the theme's toolbar colour. */
    protected void onToolbarColorsFromTheme() {
        final int resourceId = ThemeUtils.resolveThemeResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            final int color = ThemeUtils.toColorInt(ThemeUtils.getThemeResourceValue(this, resourceId));
            if (toolbar != null) {
                toolbar.setBackgroundColor(color);
            }
            // Window.setStatusBarColor exists from Lollipop on, so older versions colour only the
            // toolbar.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            // The theme gives one colour, for the toolbar and the window alike.
            onToolbarColorsReady(color, color);
        }
    }

    protected void onToolbarColorsReady(int primaryColor, int secondaryColor) {
    }

    /** -1 for both: no swatch colour. */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // isAutomaticBackgroundColorEnabled always returns false, so onToolbarSwatchReady always
        // gets -1, -1 once the action bar is set up.
        if (!isAutomaticBackgroundColorEnabled(this)) {
            onToolbarSwatchReady(-1, -1);
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** The subclass has inflated its items; showMenu is whether the menu is displayed. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Unlike the framework's onCreateOptionsMenu(Menu), this overload takes the subclass's
        // choice: a false showMenu returns false, so the items already inflated are not displayed.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen returns to the parent below it; other screens, or a detail screen
            // with nothing below it, start the parent.
            final Intent parent = getParentIntent();
            // Traces: a detail screen opened from a list is not the task root, so it only finishes
            // and the list reappears. The same screen opened alone as task root starts its parent
            // first. A null parent only finishes.
            if (parent != null && (!isDetailActivity() || isTaskRoot())) {
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back from a screen with nothing below it goes to its parent rather than leaving the app.
        final Intent parent = isTaskRoot() && isParentReachable() ? getParentIntent() : null;
        if (parent != null) {
            startActivity(parent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ActivityTracker.recordStop is told after the framework has stopped the screen.
        ActivityTracker.recordStop(this);
    }

    /**
     * Returns the first listed name that is not the current class, prefixed with the application
     * package. For example, {"ListActivity", "HomeActivity"} on the ListActivity screen yields the
     * package plus ".HomeActivity". CLEAR_TOP with SINGLE_TOP brings an existing parent instance
     * forward and drops the screens above it, rather than stacking a new copy. Null names, or no
     * other name, give null.
     */
    private Intent getParentIntent() {
        final String[] names = getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++) {
            final String className = getPackageName() + "." + names[i];
            if (!className.equals(getClass().getName())) {
                return new Intent().setClassName(this, className)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        return null;
    }
}
