/*
 * Lists files from the folders passed in the intent and deletes the rows the user checks, using
 * two retained worker fragments found by tag. onCreate reads the color and title extras, builds a
 * two-type adapter and calls loadFiles. The FolderSizeFragment worker asks getFolderFiles for the
 * folders, and on success listCallback hands the entries to showEntries. The delete menu item
 * reads getFiles, asks for confirmation and then adds a FileListFragment worker, whose callback's
 * onFinish calls loadFiles again so the list shows what is left. callbackFor routes each worker's
 * events to the matching cached callback.
 */
package com.prirovia.forwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ClearTask;
import unnamed.FileEntry;
import unnamed.FileListFragment;
import unnamed.FolderSizeFragment;
import unnamed.TaskLoader;
import unnamed.WorkerFragment;

/**
 * Lists every file under a card's folders and deletes the ones the user checks. Rows are FileEntry
 * items; with grouping, a folder name item comes before each folder's files.
 */
public class FileNavigatorActivity extends CleanerBaseActivity implements
        FolderSizeFragment.FolderSizeListener,
        FileListFragment.FileListProvider,
        WorkerFragment.WorkerCallback {

    /**
     * Intent extra keys, written by start and read back in onCreate, the adapter, getFolderFiles
     * and showEntries; a key or value type changed in one place must change in the other.
     */
    private static final String EXTRA_PATHS = "paths";
    private static final String EXTRA_COLOR = "color";
    private static final String EXTRA_PLACEHOLDER = "placeholder";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_GROUPED = "grouped";
    private static final String EXTRA_SHOW_NAMES = "show_names";

    /**
     * Request code given to the confirm dialog and matched in onDialogConfirmed, so confirmations
     * from other dialogs are ignored here.
     */
    private final int dialogCodeDelete = 1;

    /**
     * Distinct tags let a listing worker and a deletion worker be present at once, and let each be
     * found again by tag after the activity is recreated.
     */
    private final String listFragmentTag = "FRAGMENT_TAG_WORKER_LIST_FILES";
    private final String deleteFragmentTag = "FRAGMENT_TAG_WORKER_DELETE_FILES";

    private ListView listView;
    private ArrayAdapter<Object> adapter;

    /**
     * Created lazily in callbackFor and kept for this activity instance, so every event of a
     * worker reaches the same callback object.
     */
    private TaskLoader.TaskCallback<List<FileEntry>> listCallback;
    private TaskLoader.TaskCallback<ClearTask.ClearResult> deleteCallback;

    /**
     * Packs the screen's inputs as extras: color is an ARGB int applied as is, placeholderRes a
     * drawable resource shown beside each file (0 for none), titleRes a string resource, grouped
     * adds a folder name row before each folder's files, and showNames puts the file name before
     * its size.
     */
    public static void start(Context context, ArrayList<String> paths, int color, int placeholderRes,
                             int titleRes, boolean grouped, boolean showNames) {
        Intent intent = new Intent(context, FileNavigatorActivity.class);
        intent.putStringArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_COLOR, color);
        intent.putExtra(EXTRA_PLACEHOLDER, placeholderRes);
        intent.putExtra(EXTRA_TITLE, titleRes);
        intent.putExtra(EXTRA_GROUPED, grouped);
        intent.putExtra(EXTRA_SHOW_NAMES, showNames);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_navigator);

        final Intent intent = getIntent();
        // Missing extras fall back to color 0 and the app_name title.
        int color = intent.getIntExtra(EXTRA_COLOR, 0);
        tintStatusBar(color);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(color);
        toolbar.setTitle(intent.getIntExtra(EXTRA_TITLE, R.string.app_name));
        setSupportActionBar(toolbar);

        // Items are FileEntry rows or String folder names; the built-in multiple-choice layout
        // supplies a CheckedTextView for both.
        adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public int getViewTypeCount() {
                // Two view types keep recycled views apart: ListView hands a row only a
                // convertView of its own type, so a header's removed check mark and bold typeface
                // never reach a file row.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position) instanceof FileEntry ? 0 : 1;
            }

            @Override
            public boolean isEnabled(int position) {
                // Folder name rows cannot be clicked or checked, which keeps every checked
                // position on a FileEntry for the cast in getFiles.
                return getItem(position) instanceof FileEntry;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView sets the row text from the item's toString, which is the folder
                // name for header rows; file rows then overwrite it.
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                Object item = getItem(position);
                if (item instanceof FileEntry) {
                    FileEntry entry = (FileEntry) item;
                    String size = Formatter.formatShortFileSize(getContext(), entry.getSize());
                    // With show_names a row reads as the file name, two spaces and the short size;
                    // otherwise it shows only the size.
                    view.setText(intent.getBooleanExtra(EXTRA_SHOW_NAMES, false) ?
                            entry.getFile().getName() + "  " + size : size);
                    view.setCompoundDrawablesWithIntrinsicBounds(
                            intent.getIntExtra(EXTRA_PLACEHOLDER, 0), 0, 0, 0);
                } else {
                    view.setCheckMarkDrawable(null);
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
                return view;
            }
        };
        listView = findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        initBaseViews();
        loadFiles();
    }

    /**
     * A worker already under the tag is reused, as in MainActivity.
     */
    private void loadFiles() {
        // instanceof is false for null, so a worker is added when none is under the tag; one
        // already running, for example across rotation, is left to deliver its result. The worker
        // removes itself when finished, so a later call starts a new listing.
        if (!(getSupportFragmentManager().findFragmentByTag(listFragmentTag) instanceof FolderSizeFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(new FolderSizeFragment(), listFragmentTag)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_navigator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // getFiles reads the list's checked rows; with none checked, a snackbar appears
            // instead of the dialog.
            if (getFiles().isEmpty()) {
                Snackbar.make(listView, R.string.no_files_selected, Snackbar.LENGTH_SHORT).show();
            } else {
                showConfirmDialog(dialogCodeDelete, null, getString(R.string.message_confirm_delete));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogConfirmed(int code, boolean checked, Bundle args) {
        if (code == dialogCodeDelete) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(deleteFragmentTag);
            // Same guard as loadFiles: a second confirmation while a deletion runs starts no
            // second worker.
            if (!(fragment instanceof FileListFragment)) {
                getSupportFragmentManager().beginTransaction()
                        .add(new FileListFragment(), deleteFragmentTag)
                        .commit();
            }
        }
    }

    @Override
    public List<File> getFolderFiles() {
        List<File> folders = new ArrayList<>();
        for (String path : getIntent().getStringArrayListExtra(EXTRA_PATHS)) {
            folders.add(new File(path));
        }
        return folders;
    }

    /**
     * The checked files.
     */
    @Override
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        // The sparse array keeps positions that were checked and later unchecked, with a false
        // value, hence the valueAt test. Example: checking rows 1 and 3, then unchecking row 1,
        // gives {1:false, 3:true}, so only row 3's file is returned.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                files.add(((FileEntry) adapter.getItem(checked.keyAt(i))).getFile());
            }
        }
        return files;
    }

    private void showEntries(List<FileEntry> fileEntries) {
        // Sorting by parent path, then name, makes each folder's files contiguous. Grouping
        // depends on that: a header is added whenever the parent changes, so unsorted input would
        // repeat a folder's header.
        Collections.sort(fileEntries, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry first, FileEntry second) {
                int byFolder = first.getFile().getParent().compareTo(second.getFile().getParent());
                return byFolder != 0 ? byFolder : first.getFile().getName().compareTo(second.getFile().getName());
            }
        });
        // Choices are cleared before the rows change, so old checked positions do not mark the new
        // rows.
        listView.clearChoices();
        adapter.clear();
        // Starts as null so the first entry always gets a header when grouping is on.
        File folder = null;
        for (FileEntry entry : fileEntries) {
            File parent = entry.getFile().getParentFile();
            // Example: /x/a/2.jpg, /x/b/3.jpg and /x/a/1.jpg sort to 1.jpg, 2.jpg, 3.jpg and,
            // grouped, give the rows a, 1.jpg, 2.jpg, b, 3.jpg.
            if (getIntent().getBooleanExtra(EXTRA_GROUPED, false) && !parent.equals(folder)) {
                adapter.add(parent.getName());
            }
            folder = parent;
            adapter.add(entry);
        }
    }

    @Override
    public TaskLoader.TaskCallback callbackFor(WorkerFragment fragment) {
        if (fragment instanceof FileListFragment) {
            if (deleteCallback == null) {
                deleteCallback = new TaskLoader.TaskCallback<ClearTask.ClearResult>() {
                    @Override public void onStart() {}

                    @Override public void onSuccess(ClearTask.ClearResult result) {}

                    // A cancelled task skips onFinish, where the worker removes itself, so it is
                    // removed here to let a later confirmation start a new one.
                    @Override public void onCancel() {
                        removeFragment(deleteFragmentTag);
                    }

                    @Override public void onError(ClearTask.ClearResult result) {}

                    // Reloads after either outcome, success or error, so rows for deleted files
                    // disappear and files that could not be deleted stay listed.
                    @Override public void onFinish() {
                        loadFiles();
                    }
                };
            }
            return deleteCallback;
        } else if (fragment instanceof FolderSizeFragment) {
            if (listCallback == null) {
                listCallback = new TaskLoader.TaskCallback<List<FileEntry>>() {
                    @Override public void onStart() {}

                    @Override public void onSuccess(List<FileEntry> fileEntries) {
                        showEntries(fileEntries);
                    }

                    @Override public void onCancel() {
                        removeFragment(listFragmentTag);
                    }

                    @Override public void onError(List<FileEntry> fileEntries) {
                        // Loading failed; the current rows are kept because showEntries is not
                        // called.
                        Snackbar.make(listView, R.string.unable_to_load, Snackbar.LENGTH_LONG).show();
                    }

                    @Override public void onFinish() {}
                };
            }
            return listCallback;
        }
        return null;
    }
}
