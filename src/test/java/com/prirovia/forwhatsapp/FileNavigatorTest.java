/*
 * Tests FileNavigatorActivity opened from the images card of MainActivity: it lists that card's
 * files under folder headers and deletes the checked ones. openImages hands the intent
 * MainActivity started to a new navigator and waits for its list worker. The adapter mixes header
 * items with FileEntry items, so fileRows picks out only the file positions. A delete runs a
 * delete worker and then the list worker again, so the test waits for both tags in that order.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.clickDialogButton;
import static com.prirovia.forwhatsapp.AppTestSupport.dialog;
import static com.prirovia.forwhatsapp.AppTestSupport.findSnackbarView;
import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.waitForWorker;
import static com.prirovia.forwhatsapp.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.FileEntry;

/** Browsing a card's files and deleting the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class FileNavigatorTest {

    /**
     * Tag of the worker that fills the list; the screen is ready once it is gone.
     */
    private static final String LIST_WORKER = "FRAGMENT_TAG_WORKER_LIST_FILES";

    private FileNavigatorActivity openImages() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.whatsapp_images_card_view).performClick();
        // The navigator is built from the intent MainActivity started, so it gets the same extras
        // a real tap would give it.
        FileNavigatorActivity activity = Robolectric.buildActivity(FileNavigatorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitForWorker(activity, LIST_WORKER);
        return activity;
    }

    /** The files in the list, by position. */
    private List<Integer> fileRows(ListView list) {
        // Collects positions, not items, so callers can check a row or look at the one above it.
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FileEntry) {
                rows.add(i);
            }
        }
        return rows;
    }

    @Test
    public void listsTheCardsFilesAndDeletesTheCheckedOne() throws Exception {
        File root = mountStorage(true);
        File sent = writeFile(root, "WhatsApp/Media/WhatsApp Images/Sent/a.jpg", 100);
        writeFile(root, "WhatsApp/Media/WhatsApp Images/b.jpg", 200);
        // The gifs folder is listed with the images card as well, making three files in all.
        writeFile(root, "WhatsApp/Media/WhatsApp Animated Gifs/c.gif", 300);
        FileNavigatorActivity activity = openImages();
        assertEquals(activity.getString(R.string.whatsapp_images),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ListView list = activity.findViewById(R.id.list);
        assertEquals(3, fileRows(list).size());
        // Six items: the three files plus three headers.
        assertEquals(6, list.getAdapter().getCount());
        // The last file is the one in Sent, and the item just above it is that folder's header
        // string.
        assertEquals("Sent", list.getAdapter().getItem(fileRows(list).get(2) - 1));

        // Checking that row is what the delete menu item acts on.
        list.setItemChecked(fileRows(list).get(2), true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        // The delete worker finishes first and then triggers a reload; waiting for only one of the
        // two would race.
        waitForWorker(activity, "FRAGMENT_TAG_WORKER_DELETE_FILES");
        waitForWorker(activity, LIST_WORKER);
        assertFalse(sent.exists());
        // The reloaded list holds the two remaining files.
        assertEquals(2, fileRows(list).size());
    }

    @Test
    public void deleteWithNothingCheckedOnlyTellsSo() throws Exception {
        writeFile(mountStorage(true), "WhatsApp/Media/WhatsApp Images/b.jpg", 200);
        FileNavigatorActivity activity = openImages();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // With no row checked, no confirm dialog opens.
        assertNull(dialog(activity));
        assertEquals(activity.getString(R.string.no_files_selected),
                findSnackbarView(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text).getText().toString());
        // The unchecked file is still on disk.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images/b.jpg").exists());
    }
}
