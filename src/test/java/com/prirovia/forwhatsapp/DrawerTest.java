/*
 * Tests the navigation drawer of MainActivity. Its items start the About and Translate activities,
 * or show a snackbar when no store app can handle the link. The home button and the back key open
 * and close the drawer. Items are triggered through the NavigationView's menu, and the main looper
 * is idled so the selection handler runs. Because Robolectric does not draw, settle() steps the
 * drawer's slide by hand before its open state is checked.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.findSnackbarView;
import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer, its four items, and the About and Translate screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity start() {
        mountStorage(true);
        // Storage is mounted before the activity is set up, so it starts with readable storage.
        return Robolectric.setupActivity(MainActivity.class);
    }

    private void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Idles so work the selection posts, such as starting an activity or closing the drawer,
        // runs before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsOpenAboutAndTranslate() {
        MainActivity activity = start();
        select(activity, R.id.about);
        // Only the started intent's component is checked; the target activity is set up separately
        // below.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.translate_app);
        assertEquals(TranslateThisAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The text is the app label followed by 1.0.
        assertEquals("Media Cleaner 1.0", text(about, R.id.text));
        TranslateThisAppActivity translate = Robolectric.setupActivity(TranslateThisAppActivity.class);
        assertEquals(translate.getString(R.string.translate_message), text(translate, R.id.text));
    }

    @Test
    public void storeItemsWithoutAStoreShowASnackbar() {
        MainActivity activity = start();
        // checkActivities(true) makes starting an intent that no activity handles fail, so the
        // rate item falls back to a snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(activity, R.id.rate_app);
        assertEquals(activity.getString(R.string.unable_to_show_more_apps),
                findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_text).getText().toString());
    }

    @Test
    public void theTitlePutsTheLabelFirstInARightToLeftLocale() {
        Locale locale = Locale.getDefault();
        try {
            // In an Arabic locale the order flips to 1.0 first; the finally block restores the
            // default so later tests keep their locale.
            Locale.setDefault(new Locale("ar"));
            mountStorage(true);
            assertEquals("1.0 Media Cleaner", text(Robolectric.setupActivity(AboutActivity.class), R.id.text));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private void settle(DrawerLayout drawer) {
        // 100 steps of 20 ms, two seconds of looper time, each followed by computeScroll so the
        // drawer moves toward its target position.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void homeOpensTheDrawerAndBackClosesItBeforeLeaving() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A fake home menu item stands in for the toolbar's navigation button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first back only closes the open drawer and leaves the activity running; the second
        // back finishes it.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
