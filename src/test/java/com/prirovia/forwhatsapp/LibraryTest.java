/*
 * Exercises the reusable worker, task and dialog classes of package unnamed against small host
 * activities defined here. Recorder collects TaskCallback events in order and polls the looper
 * until finish. WorkerHost hands that recorder to any WorkerFragment added to it, and run() adds
 * the fragment and waits. The grouping hosts supply folders to GroupedFileListFragment, and
 * DialogHost records activity-level dialog callbacks. Asker is a StoragePermissionFragment that
 * records its own dialog and permission callbacks, so the last test can show they reach the
 * fragment and not the activity.
 */
package com.prirovia.forwhatsapp;

import static com.prirovia.forwhatsapp.AppTestSupport.mountStorage;
import static com.prirovia.forwhatsapp.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.BooleanTaskFragment;
import unnamed.ClearTask;
import unnamed.GroupedFileListFragment;
import unnamed.MessageDialogFragment;
import unnamed.TaskLoader;
import unnamed.WorkerFragment;

/** The workers and dialogs that package unnamed offers other callers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Records the events a task reports. */
    public static class Recorder implements TaskLoader.TaskCallback<Object> {
        /**
         * Event names in arrival order; tests compare the whole list, so an extra or missing
         * callback fails.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The last value passed to onSuccess or onError.
         */
        Object result;

        @Override public void onStart() { events.add("start"); }
        @Override public void onSuccess(Object result) { events.add("success"); this.result = result; }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onError(Object result) { events.add("error"); this.result = result; }
        @Override public void onFinish() { events.add("finish"); }

        /**
         * Polls up to 500 times, sleeping 10 ms before each idle so the background thread can post
         * its callbacks; on timeout it returns quietly and the event list shows what is missing.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 500 && !events.contains("finish"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    public static class WorkerHost extends FragmentActivity implements WorkerFragment.WorkerCallback {
        /**
         * Every worker in this host reports to this one recorder.
         */
        final Recorder recorder = new Recorder();

        @Override
        public TaskLoader.TaskCallback callbackFor(WorkerFragment fragment) {
            // Whatever fragment asks gets the same recorder.
            return recorder;
        }
    }

    public static class GroupingHost extends WorkerHost implements GroupedFileListFragment.GroupedFileProvider {
        @Override
        public List<File> getGroupedFiles() {
            // A single folder, Media, under external storage; the files in it are grouped by
            // subfolder.
            return Collections.singletonList(new File(android.os.Environment.getExternalStorageDirectory(), "Media"));
        }
    }

    public static class EmptyGroupingHost extends WorkerHost implements GroupedFileListFragment.GroupedFileProvider {
        @Override
        public List<File> getGroupedFiles() {
            // No folders at all, to check the empty result.
            return Collections.emptyList();
        }
    }

    public static class DialogHost extends FragmentActivity implements MessageDialogFragment.Callbacks {
        final List<String> events = new ArrayList<>();

        @Override protected void onCreate(Bundle savedInstanceState) {
            // The app theme is set before super.onCreate so the support AlertDialog has the theme
            // it needs.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
        /**
         * Activity-level callbacks; the last test expects none of them to fire, since the dialogs
         * belong to the fragment.
         */
        @Override public void onDialogConfirmed(int code, boolean special, Bundle args) { events.add("confirmed"); }
        @Override public void onDialogCancelled(int code, Bundle args) { events.add("cancelled"); }
        @Override public void onDialogDismissed(int code, boolean confirmed, Bundle args) { events.add("dismissed"); }
    }

    public static class Asker extends StoragePermissionFragment {
        final List<String> events = new ArrayList<>();

        @Override public void onDialogConfirmed(int code, boolean special, Bundle args) {
            // Records the code and the k argument, so a lost args bundle would show up as null.
            events.add("confirmed " + code + " " + args.getString("k"));
        }
        @Override public void onDialogCancelled(int code, Bundle args) { events.add("cancelled " + code); }
        @Override public void onDialogDismissed(int code, boolean confirmed, Bundle args) {
            events.add("dismissed " + code + " " + confirmed);
        }
        @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
            // Records whether the permission is held at the moment the result arrives.
            events.add("permission " + code + " " + hasStoragePermission());
        }
    }

    /**
     * commitNow attaches the worker before waiting starts; the method returns once the recorder
     * has seen finish.
     */
    private <T extends WorkerHost> T run(Class<T> host, Fragment worker) throws InterruptedException {
        T activity = Robolectric.setupActivity(host);
        activity.getSupportFragmentManager().beginTransaction().add(worker, "worker").commitNow();
        activity.recorder.await();
        return activity;
    }

    @Test
    public void groupedFilesAreKeyedByTheirFolder() throws Exception {
        File root = mountStorage(true);
        File top = writeFile(root, "Media/a.jpg", 10);
        File sent = writeFile(root, "Media/Sent/b.jpg", 20);
        // Keys are relative to the folder: empty for files at its top level, Sent for the
        // subfolder.
        Recorder recorder = run(GroupingHost.class, new GroupedFileListFragment()).recorder;
        assertEquals(Arrays.asList("start", "success", "finish"), recorder.events);
        HashMap<String, List<File>> groups = new HashMap<>();
        groups.put("", Collections.singletonList(top));
        groups.put("Sent", Collections.singletonList(sent));
        assertEquals(groups, recorder.result);

        // An empty folder list still succeeds, with an empty map as the result.
        recorder = run(EmptyGroupingHost.class, new GroupedFileListFragment()).recorder;
        assertEquals(Arrays.asList("start", "success", "finish"), recorder.events);
        assertEquals(new HashMap<String, List<File>>(), recorder.result);
    }

    @Test
    public void aHostWithoutFilesIsRefused() {
        WorkerHost activity = Robolectric.setupActivity(WorkerHost.class);
        // Adding the grouped worker to a host that is not a GroupedFileProvider fails on attach
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> activity.getSupportFragmentManager()
                .beginTransaction().add(new GroupedFileListFragment(), "worker").commitNow());
    }

    @Test
    public void theYesNoTaskTellsWhetherStorageIsWritable() throws Exception {
        // Storage is mounted, but the permission is not granted here, and the task still reports
        // true.
        mountStorage(false);
        assertEquals(true, run(WorkerHost.class, new BooleanTaskFragment()).recorder.result);
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnErrorAndTheClearStillFinishes() throws Exception {
        File deletable = writeFile(mountStorage(true), "a.txt", 10);
        Recorder recorder = new Recorder();
        // A deletable file is paired with one under /proc that cannot be deleted; the events show
        // error instead of success, followed by finish, and the first file is gone.
        new ClearTask(RuntimeEnvironment.getApplication(), Arrays.asList(deletable, new File("/proc/version")), (TaskLoader.TaskCallback) recorder).start();
        recorder.await();
        assertEquals(Arrays.asList("start", "error", "finish"), recorder.events);
        assertFalse(deletable.exists());
    }

    private AlertDialog dialogOf(Asker asker) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child fragment, so a second dialog replaces the first instead of stacking on
        // it.
        assertEquals(1, asker.getChildFragmentManager().getFragments().size());
        // The dialog lives in the fragment's child manager under its dialogTag.
        return (AlertDialog) ((DialogFragment) asker.getChildFragmentManager().findFragmentByTag(asker.dialogTag)).getDialog();
    }

    @Test
    public void aFragmentsDialogsAndPermissionCallBackThatFragment() throws Exception {
        ActivityController<DialogHost> controller = Robolectric.buildActivity(DialogHost.class).setup();
        Asker asker = new Asker();
        controller.get().getSupportFragmentManager().beginTransaction().add(asker, "asker").commitNow();
        assertTrue(asker.isFragmentResumed());
        Bundle args = new Bundle();
        args.putString("k", "v");
        // Shows code 6, then code 7 with args; dialogOf checks that only one dialog is attached
        // each time.
        asker.showDialogSimple(6, "first", "replaced", true);
        dialogOf(asker);
        asker.showDialogWithArgs(7, null, "message", false, args);
        dialogOf(asker);

        // Pausing the host clears isFragmentResumed.
        controller.pause();
        assertFalse(asker.isFragmentResumed());
        // Recreation rebuilds the fragment and its child dialog; the new Asker is found by tag,
        // and its dialog still carries code 7 and the args.
        controller.resume().recreate();
        asker = (Asker) controller.get().getSupportFragmentManager().findFragmentByTag("asker");
        dialogOf(asker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm and then dismiss both reach the fragment, with args restored.
        assertEquals(Arrays.asList("confirmed 7 v", "dismissed 7 true"), asker.events);

        asker.events.clear();
        asker.showDialogSimple(8, null, "message", true);
        // The neutral button counts as a cancel here.
        dialogOf(asker).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled 8", "dismissed 8 false"), asker.events);
        // No callback reached the host activity.
        assertTrue(controller.get().events.isEmpty());

        asker.events.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is fed to the activity under the code it actually requested with, read back
        // from the shadow, and must come back to the fragment as 5.
        asker.requestStoragePermission(5);
        controller.get().onRequestPermissionsResult(shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("permission 5 true"), asker.events);
    }
}
