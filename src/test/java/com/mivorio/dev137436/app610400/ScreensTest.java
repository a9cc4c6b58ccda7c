/*
 * Robolectric tests that build the app's screens, run them through their lifecycle and check what
 * the toolbar and list show and which intent each tap, up or back press starts. The nested Screen
 * gives MivorioActivity a fixed layout, title and parent list, so the base class's toolbar, color
 * and navigation handling can be checked without any content of its own. The launcher test goes
 * through StartApp, which hosts the bound services and settles pending work before the list is
 * read and clicked. The settings test reads the play mode both from the preference widget and from
 * PodcastPreferences.getDefaultPlayMode, so a widget change must land where the getter reads.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    // The first of R.array.activity_000_classes: the launcher.
    private static final String PARENT = "com.mivorio.dev137436.app610400.Activity000";

    /** A screen on the base class, as the app's screens use it. */
    public static class Screen extends MivorioActivity {
        /**
         * Stays 0 until onToolbarColorsReady runs; the first test reads it only after calling
         * onToolbarColorsFromTheme.
         */
        int toolbarColor;

        @Override
        protected void setContentView() {
            // The layout must hold a view with R.id.toolbar, since the tests look the toolbar up
            // by that id.
            setContentView(R.layout.podcast_preferences_layout);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate; the first test expects exactly this text on the toolbar.
            setToolbarTitle("Episodes");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // True only when the activity's theme matches "material"; the first test also checks
            // that it does not match "holo" before pressing up.
            return new ThemeChecker().isThemeMatch(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Entry 0 of this array is the launcher, which both navigation tests expect as PARENT.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }

        @Override
        protected void onToolbarColorsReady(int primaryColor, int secondaryColor) {
            // Only the primary color is kept; the secondary is dropped.
            toolbarColor = primaryColor;
        }
    }

    @Test
    public void baseScreenShowsItsTitleAndGoesUpToItsParent() {
        // setup() runs the activity through create, start and resume, so the toolbar is built and
        // titled before it is read.
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Episodes", toolbar.getTitle().toString());
        // A navigation icon must be set, or there is no up button to press further down.
        assertNotNull(toolbar.getNavigationIcon());
        assertFalse(new MivorioActivity.ThemeChecker().isThemeMatch(screen, "holo"));

        // Called directly so that both the callback and the toolbar background are set from the
        // theme before the two color checks.
        screen.onToolbarColorsFromTheme();
        assertEquals(0xFF3F51B5, screen.toolbarColor);
        assertEquals(0xFF3F51B5, ((ColorDrawable) toolbar.getBackground()).getColor());

        // Home acts as up: it must start the parent with CLEAR_TOP, so an existing launcher is
        // reused instead of stacked, and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(PARENT, up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backFromTheTaskRootGoesToTheParent() {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Built alone, the screen is the root of its task, so back must open the parent rather
        // than just close the screen.
        screen.onBackPressed();
        assertEquals(PARENT, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void launcherListsAndOpensTheScreensAndTheStoreLinks() throws Exception {
        // launch() hosts the services and settles before it returns, so the list is filled when it
        // is read.
        final Activity launcher = StartApp.launch();
        // "Podcast" comes twice: the first line is the toolbar title, the rest are the five rows.
        assertEquals(Arrays.asList("Podcast", "Podcast", "News", "Videos", "This app in the store", "More apps by the developer"),
                StartApp.show(launcher));
        final ListView list = launcher.findViewById(android.R.id.list);
        // Indexed by row: the first three are screens checked by class name, the last two are
        // store pages checked by their link.
        final String[] opened = {"Podcast22065", "Rss83149", "YouTube40517",
                "http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app610400", "http://play.google.com/store/apps/developer?id=Mivorio"};
        // No store app is there: the store links open the web.
        for (int i = 0; i < opened.length; i++) {
            // Position and id are both i; the row view is null because the click is handled by
            // position.
            list.performItemClick(null, i, i);
            final Intent intent = shadowOf(launcher).getNextStartedActivity();
            // getShortClassName is relative to the package and starts with a dot, so
            // ".Podcast22065" becomes "Podcast22065"; rows 3 and 4 start a view of a link, so
            // their data string is compared instead.
            assertEquals(opened[i], i < 3 ? intent.getComponent().getShortClassName().substring(1) : intent.getDataString());
        }
    }

    @Test
    public void settingsShowAndStoreThePlayMode() {
        final PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the entry for the default mode, and the getter
        // returns STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The value is the enum's name; the summary then switches to the label for that entry, and
        // the getter must read the same stored value.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Home here finishes the settings screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
