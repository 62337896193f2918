/*
 * Drives MainActivity through Robolectric to check two start-up and clear-time behaviours: an
 * interstitial ad shown after a full clear, and a periodic offer dialog for a separate
 * duplicate-files app. Each test seeds the default SharedPreferences with timestamps or periods
 * and starts the activity through loaded(), which mounts storage and waits for the size worker. It
 * then reads back what the activity wrote. The preferences and the application object are the same
 * ones the activity uses, so values committed before loaded() are what it sees when it starts.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.CLEAR_WORKER;
import static com.prirovia.forwhatsapp.AppTestSupport.SIZE_WORKER;
import static com.prirovia.forwhatsapp.AppTestSupport.clickDialogButton;
import static com.prirovia.forwhatsapp.AppTestSupport.dialog;
import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.waitForWorker;
import static com.prirovia.forwhatsapp.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdsApplication;

/** The interstitial shown on a clear of everything, and the duplicate-files finder offer. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPromoTest {

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000; six hours is written as DAY / 4 and
     * offer periods as multiples of seven days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Preference keys the activity itself reads and writes; a different string here would seed and
     * check keys the activity never touches.
     */
    private static final String LAST_AD = "com.begdevteam.prirovia.android.adsanalytics.LAST_INTERSTITIAL_AD_MILIS";
    private static final String OFFER_TIME = "SAVED_DUPLICATED_FILES_FINDER_TIME";
    private static final String OFFER_PERIOD = "SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER";

    /**
     * commit() is used on every edit so the value is written before the activity starts and reads
     * it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final AdsApplication application = (AdsApplication) RuntimeEnvironment.getApplication();

    /**
     * Returns only once the size worker has dropped its tag, so start-up work, including any offer
     * dialog, has run before the test asserts.
     */
    private MainActivity loaded() throws Exception {
        mountStorage(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForWorker(activity, SIZE_WORKER);
        return activity;
    }

    @Test
    public void clearAllShowsTheLoadedInterstitial() throws Exception {
        writeFile(mountStorage(true), "WhatsApp/Media/WhatsApp Video/v.mp4", 100);
        MainActivity activity = loaded();
        // The ad must be loaded before the clear, or isLoaded being false afterwards would not
        // prove it was shown.
        assertTrue(application.getInterstitialAd().isLoaded());
        activity.findViewById(R.id.fab).performClick();
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        waitForWorker(activity, CLEAR_WORKER);
        // Showing consumes the loaded ad, and the time of showing is stored under LAST_AD.
        assertFalse(application.getInterstitialAd().isLoaded());
        assertTrue(prefs.getLong(LAST_AD, 0) > 0);
    }

    @Test
    public void theInterstitialWaitsSixHoursUnlessTheClockWentBack() throws Exception {
        MainActivity activity = loaded();
        // Last ad one minute short of six hours ago (now - 21,600,000 + 60,000), so the wait has
        // not passed, showInterstitial returns false and the ad stays loaded.
        prefs.edit().putLong(LAST_AD, System.currentTimeMillis() - DAY / 4 + 60000).commit();
        assertFalse(activity.showInterstitial(false));
        assertTrue(application.getInterstitialAd().isLoaded());

        // A timestamp a day ahead of now means the clock went back; the activity then shows the ad
        // instead of waiting.
        prefs.edit().putLong(LAST_AD, System.currentTimeMillis() + DAY).commit();
        assertTrue(activity.showInterstitial(false));
        assertFalse(application.getInterstitialAd().isLoaded());
    }

    @Test
    public void theOfferShowsAfterAWeekAndOpensTheStoreLink() throws Exception {
        // Offer last seen eight days ago, past the one-week default period.
        prefs.edit().putLong(OFFER_TIME, System.currentTimeMillis() - 8 * DAY).commit();
        MainActivity activity = loaded();
        // The offer dialog was opened during start-up; its positive button starts an intent with a
        // store link.
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        String link = shadowOf(activity).getNextStartedActivity().getData().toString();
        // The link names the finder's package id and ends with the term 1.0.
        assertTrue(link, link.startsWith("market://details?id=com.begdevteam.prirovia.duplicatedfilesfinder&"));
        assertTrue(link, link.endsWith("&utm_term=1.0"));
        // Accepting the first offer raises the remembered period from seven days to fourteen.
        assertEquals(14 * DAY, prefs.getLong(OFFER_PERIOD, 0));
    }

    @Test
    public void theRememberedPeriodGrowsByAWeekUpToFour() throws Exception {
        // 13 days since the offer against a 14-day period: not due yet, so no dialog appears.
        prefs.edit().putLong(OFFER_TIME, System.currentTimeMillis() - 13 * DAY).putLong(OFFER_PERIOD, 14 * DAY).commit();
        assertNull(dialog(loaded()));

        // 15 days against 14: the offer is due, the dialog shows its message, and the period grows
        // by seven days to 21.
        prefs.edit().putLong(OFFER_TIME, System.currentTimeMillis() - 15 * DAY).commit();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dff_message),
                ((android.widget.TextView) dialog(loaded()).findViewById(android.R.id.message)).getText().toString());
        assertEquals(21 * DAY, prefs.getLong(OFFER_PERIOD, 0));

        // 29 days against a 28-day period: the offer is due, but the period stays at 28, its
        // four-week cap.
        prefs.edit().putLong(OFFER_TIME, System.currentTimeMillis() - 29 * DAY).putLong(OFFER_PERIOD, 28 * DAY).commit();
        loaded();
        assertEquals(28 * DAY, prefs.getLong(OFFER_PERIOD, 0));
    }

    @Test
    public void noOfferOnTheFirstRunNorWhenTheFinderIsInstalled() throws Exception {
        PackageInfo finder = new PackageInfo();
        finder.packageName = "com.begdevteam.prirovia.duplicatedfilesfinder";
        // With the finder installed, the offer is skipped altogether and not even a first-run time
        // is stored.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(finder);
        assertNull(dialog(loaded()));
        assertFalse(prefs.contains(OFFER_TIME));

        // Once the finder is removed, the first run only records OFFER_TIME and still shows
        // nothing; the offer waits for a later start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(finder.packageName);
        assertNull(dialog(loaded()));
        assertTrue(prefs.contains(OFFER_TIME));
    }
}
