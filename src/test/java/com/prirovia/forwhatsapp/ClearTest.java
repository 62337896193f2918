/*
 * Checks clearing from MainActivity: the floating button clears every file under the messenger
 * folder, and a card clears only its own folder. Setup writes a 3000-byte image and a 2000-byte
 * call recording. Each test starts the activity, waits for the size worker, confirms the dialog
 * and waits for the clear worker. It then compares the files on disk and the card subtitles,
 * formatted with Formatter. The last test checks that a clear held back for the storage permission
 * survives recreation and runs when the result arrives.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.CLEAR_WORKER;
import static com.prirovia.forwhatsapp.AppTestSupport.SIZE_WORKER;
import static com.prirovia.forwhatsapp.AppTestSupport.clickDialogButton;
import static com.prirovia.forwhatsapp.AppTestSupport.dialog;
import static com.prirovia.forwhatsapp.AppTestSupport.findSnackbarView;
import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.text;
import static com.prirovia.forwhatsapp.AppTestSupport.waitForWorker;
import static com.prirovia.forwhatsapp.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Clear all from the button, and one folder from the Documents, Calls and Databases cards. */
@RunWith(RobolectricTestRunner.class)
public class ClearTest {

    private File root;
    private File image;
    private File call;

    /**
     * Formats sizes the same way the activity does, so the expected text matches whatever the
     * locale.
     */
    private String size(long bytes) {
        return Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(), bytes);
    }

    private MainActivity loaded(ActivityController<MainActivity> controller) throws Exception {
        // setup() runs the activity through resume, which starts the size worker; waiting for it
        // keeps subtitles from being rewritten after the asserts.
        waitForWorker(controller.setup().get(), SIZE_WORKER);
        return controller.get();
    }

    @Before
    public void files() throws Exception {
        root = mountStorage(true);
        image = writeFile(root, "WhatsApp/Media/WhatsApp Images/a.jpg", 3000);
        call = writeFile(root, "WhatsApp/Media/Calls/c.aac", 2000);
    }

    @Test
    public void clearAllDeletesEveryFileUnderWhatsAppAndKeepsTheFolders() throws Exception {
        // A file outside Media, to show that clear all reaches every subfolder.
        File other = writeFile(root, "WhatsApp/Backups/b.crypt", 100);
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = dialog(activity);
        assertEquals(activity.getString(R.string.title_confirm_clear, "WhatsApp"),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        waitForWorker(activity, CLEAR_WORKER);

        // All three files are gone, but their folder is kept.
        assertFalse(image.exists() || call.exists() || other.exists());
        assertTrue(image.getParentFile().isDirectory());
        // Each card shows the bytes it freed; the total is 3000 + 2000 = 5000.
        assertEquals(activity.getString(R.string.size_freed, size(3000)), text(activity, R.id.whatsapp_images_sub_title_text));
        assertEquals(activity.getString(R.string.size_freed, size(5000)), text(activity, R.id.whatsapp_total_sub_title_text));
    }

    @Test
    public void clearCallsDeletesOnlyTheCallsFolder() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = loaded(controller);
        activity.findViewById(R.id.whatsapp_calls_card_view).performClick();
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        waitForWorker(activity, CLEAR_WORKER);

        assertFalse(call.exists());
        assertTrue(image.exists());
        assertEquals(activity.getString(R.string.size_freed, size(2000)), text(activity, R.id.whatsapp_calls_sub_title_text));
        // The images card keeps its plain size, since nothing was cleared there.
        assertEquals(size(3000), text(activity, R.id.whatsapp_images_sub_title_text));
        assertEquals(activity.getString(R.string.size_freed, size(2000)), text(activity, R.id.whatsapp_total_sub_title_text));

        // The worker has left its tag, so the next resume reloads.
        controller.pause().resume();
        waitForWorker(activity, SIZE_WORKER);
        // After the reload only the 3000-byte image remains, so the total shows a plain size again
        // instead of freed text.
        assertEquals(size(3000), text(activity, R.id.whatsapp_total_sub_title_text));
    }

    @Test
    public void cancelDeletesNothingAndAnEmptyTotalOnlyTellsSo() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        activity.findViewById(R.id.fab).performClick();
        clickDialogButton(activity, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling never adds a clear worker.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CLEAR_WORKER));
        assertTrue(image.exists() && call.exists());

        image.delete();
        call.delete();
        // A fresh activity measures zero bytes, so the button shows no confirm dialog, only a
        // snackbar.
        activity = loaded(Robolectric.buildActivity(MainActivity.class));
        activity.findViewById(R.id.fab).performClick();
        assertNull(dialog(activity));
        assertEquals(activity.getString(R.string.no_files),
                findSnackbarView(activity.findViewById(R.id.content), android.support.design.R.id.snackbar_text).getText().toString());
    }

    @Test
    public void aClearWaitingForThePermissionKeepsItsTargetAcrossRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = loaded(controller);
        // The permission is revoked after loading, so the confirmed clear has to ask for it
        // instead of running.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.whatsapp_calls_card_view).performClick();
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        // Request code 2 is what the activity asks under; the result delivered below must carry
        // the same code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        controller.pause();
        // Recreation replaces the instance, so the calls target has to come back from saved state
        // for the granted result to clear the right folder.
        activity = controller.recreate().get();
        mountStorage(true);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForWorker(activity, CLEAR_WORKER);
        // Only the calls file is deleted, which shows the target survived recreation.
        assertFalse(call.exists());
        assertTrue(image.exists());
    }
}
