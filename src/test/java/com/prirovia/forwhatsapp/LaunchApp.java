/*
 * Starts the app the way a launcher would, inside Robolectric, and prints what the main screen
 * shows. An optional storage system property points shadow external storage at a real folder
 * before mounting, so sizes come from real files. The launch intent names the activity class,
 * which must extend MainActivity. After the size worker finishes, the drawer header and each
 * card's two text lines are printed.
 */
package com.prirovia.forwhatsapp;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: MainActivity in its host, Robolectric. Run with mvn -q test -Dtest=LaunchApp
 * [-Dstorage=DIR]; it prints the drawer title and each card's title and subtitle.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String storage = System.getProperty("storage");
        // An empty or absent property leaves the default shadow storage in place.
        if (storage != null && !storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        AppTestSupport.mountStorage(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends MainActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTestSupport.waitForWorker(activity, AppTestSupport.SIZE_WORKER);

        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        System.out.println(((TextView) navigation.getHeaderView(0).findViewById(android.R.id.text1)).getText());
        // All cards share one parent, reached through the images card; inside each card the first
        // child holds the title TextView and then the subtitle TextView.
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.whatsapp_images_card_view).getParent();
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) ((CardView) cards.getChildAt(i)).getChildAt(0);
            System.out.println(((TextView) card.getChildAt(0)).getText() + ": "
                    + ((TextView) card.getChildAt(1)).getText());
        }
    }
}
