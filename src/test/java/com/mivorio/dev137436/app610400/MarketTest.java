/*
 * Checks which store link each Market class starts, depending on the device manufacturer and on
 * whether an installed app answers the store's own link scheme. With no matching handler the web
 * address is started; once answer registers a store activity for the scheme, the scheme link is
 * started instead. Market103373 opens this app's own page and Market178309 a developer page. On
 * some manufacturers the developer page has no link, and the result is either a toast or nothing
 * at all.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private static final String ID = "com.mivorio.dev137436.app610400";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call takes the next started activity off the queue, so consecutive calls check one
     * start each; null means nothing was started.
     */
    private String started() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** A store app that answers links of the scheme. */
    private void answer(String scheme) {
        // The component only hosts the filter; the view intent resolves to it through ACTION_VIEW,
        // the default category and the scheme.
        final ComponentName store = new ComponentName("store.app", "store.app.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void playSublinksOpenTheStoreOrElseTheWeb() throws Exception {
        new Market103373().runIntent(app);
        // With no app for the market scheme, both classes fall back to the web page links.
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, started());
        new Market178309().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", started());
        answer("market");
        new Market103373().runIntent(app);
        assertEquals("market://details?id=" + ID, started());
    }

    @Test
    public void amazonDevicesUseTheAppstoreAndToastWithoutAnId() throws Exception {
        // For this manufacturer both classes switch to the other store; its developer page has no
        // link, so nothing starts and the unable_to_open_market_link toast appears.
        ShadowBuild.setManufacturer("Amazon");
        new Market178309().runIntent(app);
        assertNull(started());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        new Market103373().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + ID, started());
        answer("amzn");
        new Market103373().runIntent(app);
        assertEquals("amzn://apps/android?p=" + ID, started());
    }

    @Test
    public void anAlternateMarketEndsTheSearchEvenWithoutALink() {
        // For this manufacturer the app page uses the appmarket scheme even though no app was
        // registered for it, and the developer page neither starts anything nor shows a toast.
        ShadowBuild.setManufacturer("HUAWEI");
        new Market103373().runIntent(app);
        assertEquals("appmarket://details?id=" + ID, started());
        new Market178309().runIntent(app);
        assertNull(started());
        assertNull(ShadowToast.getLatestToast());
    }
}
