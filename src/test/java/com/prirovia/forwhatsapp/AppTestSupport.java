/*
 * Static helpers that the Robolectric tests share. They mount shadow external storage and grant
 * its write permission, write files of a given size, and pump the main looper until background
 * workers or dialogs settle. Workers and the dialog are found as support fragments by tag, so the
 * tag constants here must equal the tags the activities use. waitForWorker polls because workers
 * run off the main thread and post back to it. dialog and clickDialogButton idle the looper before
 * and after acting, so pending fragment transactions and click handlers run.
 */
package com.prirovia.forwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Storage, permission and waiting helpers that the tests share. */
public final class AppTestSupport {

    /**
     * Tags under which the activities hold their size-loading and clearing worker fragments; a
     * worker counts as done once its tag is gone.
     */
    public static final String SIZE_WORKER = "FRAGMENT_TAG_WORKER_LOAD_FOLDER_SIZE";
    public static final String CLEAR_WORKER = "FRAGMENT_TAG_WORKER_CLEAR_FOLDER";
    /**
     * Tag of the dialog fragment the base activity shows.
     */
    public static final String DIALOG = "unnamed.FRAGMENT_TAG_DIALOG";

    private AppTestSupport() {
    }

    /** Mounts external storage, with the storage permission granted or not. */
    public static File mountStorage(boolean granted) {
        // Without granted the permission is left as it stands, not revoked, so a grant from an
        // earlier call in the same test stays in force.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The shadow storage root, which tests pass to writeFile as the base folder.
        return Environment.getExternalStorageDirectory();
    }

    public static File writeFile(File root, String path, int size) throws IOException {
        File file = new File(root, path);
        // Missing parent folders are created so deep paths work; the file holds size zero bytes,
        // so its length equals size.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper until no worker stands under the tag. */
    public static void waitForWorker(FragmentActivity activity, String tag) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so the
        // worker's posted result can remove its fragment; on timeout an AssertionError names the
        // tag.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getSupportFragmentManager().findFragmentByTag(tag) == null) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("worker " + tag + " did not finish");
    }

    /** The dialog that BaseActivity shows, or null. */
    public static AlertDialog dialog(FragmentActivity activity) {
        // Idles first so a dialog fragment committed asynchronously is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    public static void clickDialogButton(FragmentActivity activity, int which) {
        // With no dialog showing this throws NullPointerException; idling afterwards runs the
        // click's callbacks and any work they post.
        dialog(activity).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view with that id under root (a snackbar's text or action), or null. */
    public static TextView findSnackbarView(View root, int id) {
        // Depth-first search, root first and then children in order; the first match is cast to
        // TextView, so the id must belong to one.
        if (root.getId() == id) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findSnackbarView(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
