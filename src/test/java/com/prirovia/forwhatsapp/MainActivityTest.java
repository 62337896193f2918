/*
 * Drives MainActivity under Robolectric against a storage root from AppTestSupport, checking the
 * starting layout, the size shown on each card, the storage permission flow and what survives
 * pause, resume and recreation. Most tests write files of known byte lengths under WhatsApp
 * folders, start the activity, wait for the worker tagged SIZE_WORKER and then read card
 * subtitles. Expected values go through size(), so each assertion compares display strings that
 * use the same formatting as the screen. The size worker is a fragment, so several tests also
 * check how many fragments the activity holds.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.SIZE_WORKER;
import static com.prirovia.forwhatsapp.AppTestSupport.findSnackbarView;
import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.text;
import static com.prirovia.forwhatsapp.AppTestSupport.waitForWorker;
import static com.prirovia.forwhatsapp.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, storage permission, folder sizes and state across recreation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The ten card ids the layout must contain; the last one is the total card, whose subtitle the
     * size tests check against the sum of the files they wrote.
     */
    private static final int[] CARDS = {
            R.id.whatsapp_images_card_view, R.id.whatsapp_audio_card_view, R.id.whatsapp_video_card_view,
            R.id.whatsapp_voice_card_view, R.id.whatsapp_wallpapers_card_view,
            R.id.whatsapp_profile_pictures_card_view, R.id.whatsapp_documents_card_view,
            R.id.whatsapp_calls_card_view, R.id.whatsapp_databases_card_view, R.id.whatsapp_total_card_view};

    /**
     * Formats through the application context exactly as expected on screen, so size(4000) yields
     * the same short text a card shows rather than a raw byte count.
     */
    private String size(long bytes) {
        return Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(), bytes);
    }

    @Test
    public void startsWithTenCardsAndTheTitle() throws Exception {
        mountStorage(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int card : CARDS) {
            assertNotNull(activity.findViewById(card));
        }
        assertNotNull(activity.findViewById(R.id.fab));
        assertNotNull(activity.findViewById(R.id.adView));
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // The version text sits in the first header view of the drawer, under the platform's
        // generic text1 id.
        assertEquals("Media Cleaner 1.0",
                ((TextView) navigation.getHeaderView(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void loadsTheSizeOfEachCardAndTheTotal() throws Exception {
        File root = mountStorage(true);
        writeFile(root, "WhatsApp/Media/WhatsApp Images/a.jpg", 3000);
        writeFile(root, "WhatsApp/Media/WhatsApp Animated Gifs/b.gif", 1000);
        writeFile(root, "WhatsApp/Media/WhatsApp Voice Notes/2024/c.opus", 2000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForWorker(activity, SIZE_WORKER);
        // The images card takes in both WhatsApp Images and WhatsApp Animated Gifs: 3000 + 1000 =
        // 4000.
        assertEquals(size(4000), text(activity, R.id.whatsapp_images_sub_title_text));
        // The voice note lies in a nested 2024 folder, so 2000 here shows that subfolders are
        // counted.
        assertEquals(size(2000), text(activity, R.id.whatsapp_voice_sub_title_text));
        // No Calls folder was written, so that card must still show a formatted zero rather than
        // stay empty.
        assertEquals(size(0), text(activity, R.id.whatsapp_calls_sub_title_text));
        // The total is 4000 + 2000 = 6000, so nothing is added twice.
        assertEquals(size(6000), text(activity, R.id.whatsapp_total_sub_title_text));
    }

    @Test
    public void profilePhotosCountOnceAndOnlyForTheProfileCard() throws Exception {
        File root = mountStorage(true);
        writeFile(root, "WhatsApp/Media/WhatsApp Profile Photos/p.jpg", 1500);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForWorker(activity, SIZE_WORKER);
        assertEquals(size(1500), text(activity, R.id.whatsapp_profile_pictures_sub_title_text));
        // A total of 1500, equal to the profile card alone, shows the photo adds to the sum only
        // once and not again through another card.
        assertEquals(size(1500), text(activity, R.id.whatsapp_total_sub_title_text));
    }

    @Test
    public void eachResumeReloadsOnceTheLoadIsDone() throws Exception {
        File root = mountStorage(true);
        File file = writeFile(root, "WhatsApp/Media/WhatsApp Video/v.mp4", 5000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // This pause and resume comes while the first load may still be running; the next line
        // checks that it did not add a second worker fragment.
        controller.pause().resume();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        waitForWorker(activity, SIZE_WORKER);
        assertEquals(size(5000), text(activity, R.id.whatsapp_video_sub_title_text));

        // Deleting the file after the first load has finished means only a fresh load started by
        // the next resume can turn the video card to zero.
        file.delete();
        controller.pause().resume();
        waitForWorker(activity, SIZE_WORKER);
        assertEquals(size(0), text(activity, R.id.whatsapp_video_sub_title_text));
    }

    @Test
    public void asksForThePermissionOnceAndOffersSettingsOrRetryWhenDenied() throws Exception {
        mountStorage(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Starting without granted storage leads to a permission request with request code 1, the
        // code the answers below are sent under.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission dialog pauses the activity; the resume after the answer does not ask again.
        controller.pause();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The object from the last request is held so the assertion after resume can show that no
        // new request replaced it.
        Object request = shadowOf(activity).getLastRequestedPermission();
        controller.resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // The snackbar is posted to the main looper, so it exists only after the looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView action = findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_action);
        // A denial without a rationale to show offers Open settings, which starts the app's
        // details screen for this package.
        assertEquals(activity.getString(R.string.open_settings), action.getText().toString());
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prirovia.forwhatsapp", settings.getData().toString());

        // Once the platform reports that a rationale should be shown, the same denial offers Try
        // again instead of Open settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        action = findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.try_again), action.getText().toString());

        // Granted: the sizes load.
        writeFile(mountStorage(true), "WhatsApp/Media/Calls/c.aac", 800);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForWorker(activity, SIZE_WORKER);
        assertEquals(size(800), text(activity, R.id.whatsapp_total_sub_title_text));
    }

    @Test
    public void aFailedLoadOffersToTryAgain() throws Exception {
        File root = mountStorage(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForWorker(activity, SIZE_WORKER);
        // The file is written after the first load, so 900 on the databases card can only come
        // from the reload that the snackbar action starts.
        writeFile(root, "WhatsApp/Databases/msgstore.db", 900);
        // The error path is driven directly through the callback MainActivity gives for an
        // unnamed.FolderSizeFragment, with a null error.
        activity.callbackFor(new unnamed.FolderSizeFragment()).onError(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_load),
                findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_text).getText().toString());
        findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_action).performClick();
        waitForWorker(activity, SIZE_WORKER);
        assertEquals(size(900), text(activity, R.id.whatsapp_databases_sub_title_text));
    }

    @Test
    public void recreationKeepsTheSizesAndDeliversTheRunningLoad() throws Exception {
        File root = mountStorage(true);
        writeFile(root, "WhatsApp/Media/WhatsApp Audio/a.mp3", 7000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForWorker(controller.get(), SIZE_WORKER);
        // Recreating after the load has finished must keep the shown sizes without another load,
        // so no wait comes before the assertion.
        controller.recreate();
        assertEquals(size(7000), text(controller.get(), R.id.whatsapp_audio_sub_title_text));

        writeFile(root, "WhatsApp/Media/WhatsApp Audio/b.mp3", 1000);
        // The resume starts a reload and the recreation follows at once, so the new activity must
        // receive the result of a load that began in the old one: 7000 + 1000 = 8000.
        controller.pause().resume().recreate();
        waitForWorker(controller.get(), SIZE_WORKER);
        assertEquals(size(8000), text(controller.get(), R.id.whatsapp_audio_sub_title_text));
        // The worker fragment is removed once its result is delivered, so nothing with its tag is
        // left behind.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(SIZE_WORKER));
    }
}
