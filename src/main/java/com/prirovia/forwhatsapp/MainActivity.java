/*
 * Shows a set of size cards for folders under external storage and lets the user browse some of
 * them or delete the contents of others. onCreate builds the views and the FolderCard objects, and
 * onResume calls loadFolderSizes, which adds a FolderSizeFragment worker under a fixed tag;
 * callbackFor hands that worker a cached callback whose onSuccess spreads the returned file
 * entries over the cards and sums the total. Clearing runs the same way: a confirm dialog sets
 * rootFoldersToDelete, clearFolders adds a FileListFragment worker, and the clear callback's
 * onFinish zeroes the affected cards. The fields rootFoldersToDelete, permissionState and
 * clearPending carry the clear selection and the pending permission work across pause, resume and
 * recreation.
 */
package com.prirovia.forwhatsapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClearTask;
import unnamed.FileEntry;
import unnamed.FileListFragment;
import unnamed.FolderCard;
import unnamed.FolderSizeFragment;
import unnamed.TaskLoader;
import unnamed.UtmParams;
import unnamed.WorkerFragment;

/**
 * Implements the three worker interfaces, so the same activity supplies folder lists through
 * getFiles and getFolderFiles and hands out result callbacks through callbackFor.
 */
public class MainActivity extends CleanerBaseActivity implements
        FileListFragment.FileListProvider,
        FolderSizeFragment.FolderSizeListener,
        WorkerFragment.WorkerCallback {

    /**
     * Dialog codes tell onDialogConfirmed which confirm dialog answered. All five dialog codes
     * must stay distinct from each other. The permission request codes reuse 1 and 2, but they
     * arrive through onRequestPermissionsResult instead.
     */
    private final int dialogCodeClearAll = 1;
    private final int dialogCodeClearDocuments = 2;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FloatingActionButton fab;
    private View contentView;

    private CardView imagesCard;
    private CardView audioCard;
    private CardView videoCard;
    private CardView voiceCard;
    private CardView wallpapersCard;
    private CardView profilePicturesCard;
    private CardView documentsCard;
    private CardView callsCard;
    private CardView databasesCard;
    private CardView totalCard;

    private TextView imagesSubtitle;
    private TextView audioSubtitle;
    private TextView videoSubtitle;
    private TextView voiceSubtitle;
    private TextView wallpapersSubtitle;
    private TextView profilePicturesSubtitle;
    private TextView documentsSubtitle;
    private TextView callsSubtitle;
    private TextView databasesSubtitle;
    private TextView totalSubtitle;

    private FolderCard imagesFolder;
    private FolderCard audioFolder;
    private FolderCard videoFolder;
    private FolderCard voiceFolder;
    private FolderCard wallpapersFolder;
    private FolderCard profilePicturesFolder;
    private FolderCard documentsFolder;
    private FolderCard callsFolder;
    private FolderCard databasesFolder;
    private FolderCard totalFolder;

    /**
     * Holds every card, with the total card added last. saveFolderState and restoreFolderState key
     * each card by the path of its first folder, so no two cards may share a first folder.
     */
    private List<FolderCard> folderCards;

    /**
     * Both callbacks are created lazily and then reused, so every call to callbackFor for the same
     * worker type returns the same object.
     */
    private TaskLoader.TaskCallback<List<FileEntry>> folderSizeCallback;
    private TaskLoader.TaskCallback<ClearTask.ClearResult> clearCallback;

    /**
     * When null or empty, the clear covers everything: getFiles falls back to the common top
     * folder, and the clear callback's onFinish treats every non-total card as cleared. When set,
     * it holds the folders of one card chosen in onDialogConfirmed. It survives recreation through
     * rootFolderStateKey.
     */
    private List<File> rootFoldersToDelete;

    /**
     * Set when a clear has to be retried on a later onResume; clearFolders resets it at its start.
     */
    private boolean clearPending;
    /**
     * Countdown that blocks the size reload in onResume while it is above zero; onPause explains
     * how it steps down.
     */
    private int permissionState;

    /**
     * These are compile-time constants because they are final and initialised with literals, which
     * lets onRequestPermissionsResult use them as case labels. Removing final would break that
     * switch.
     */
    private final  int permissionRequestFolderSize = 1;
    private final int permissionRequestClear = 2;

    private final int dialogCodeClearCalls  = 3;
    private final int dialogCodeClearDatabases = 4;
    private final int dialogCodeDuplicateFiles = 5;

    private final String rootFolderStateKey = "si_root_folder_to_delete";

    private final String duplicatedFilesFinderPackage = "com.begdevteam.prirovia.duplicatedfilesfinder";

    /**
     * A fragment found under one of these tags means a worker of that kind already exists, so
     * loadFolderSizes and clearFolders add a new one only when none is found.
     */
    private final String folderSizeFragmentTag = "FRAGMENT_TAG_WORKER_LOAD_FOLDER_SIZE";
    private final String clearFragmentTag = "FRAGMENT_TAG_WORKER_CLEAR_FOLDER";

    /**
     * Needs folderCards, so it runs only after setupFolders. A card with no saved bundle under its
     * key keeps the fresh state from setupFolders.
     */
    private void restoreFolderState(Bundle savedInstanceState) {
        for (FolderCard folderCard : folderCards) {
            // Assumes every card has at least one folder; each card built in setupFolders has one
            // or more.
            String rootPath = folderCard.getFolders().get(0).getAbsolutePath();
            Bundle state = savedInstanceState.getBundle(rootPath);
            if (state != null) {
                folderCard.restoreState(state);
            }
        }
    }

    /**
     * Writes one bundle per card, the total card included, keyed the same way restoreFolderState
     * reads them.
     */
    private void saveFolderState(Bundle outState) {
        for (FolderCard folderCard : folderCards) {
            String rootPath = folderCard.getFolders().get(0).getAbsolutePath();
            Bundle state = folderCard.saveState();
            outState.putBundle(rootPath, state);
        }
    }

    /**
     * Any failure of the lookup, not only an unknown name, counts as not installed, so the promo
     * is offered instead of the app crashing.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The click reads totalFolder at click time, so it is fine that setupFolders assigns it later
     * in onCreate. A total size of zero shows a snackbar instead of the clear-all dialog.
     */
    private void setupFab() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalFolder.getSize() > 0) {
                    String whatsappLabel = getString(R.string.whatsapp);
                    showConfirmDialog(
                            dialogCodeClearAll,
                            getString(R.string.title_confirm_clear, whatsappLabel),
                            getString(R.string.message_confirm_clear, whatsappLabel));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Must run after setupCardViews and setupSubtitles, because each FolderCard takes its card and
     * subtitle views at construction. Swapping the calls in onCreate would pass null views.
     */
    private void setupFolders() {
        File externalStorageDir = Environment.getExternalStorageDirectory();

        folderCards = new ArrayList<>();

        List<File> imageFolders = new ArrayList<>();
        // A card may watch several folders; the first one in the list is the key for saved state.
        imageFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Images/"));
        imageFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Animated Gifs/"));

        imagesFolder = new FolderCard(
                imageFolders,
                imagesCard,
                imagesSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_highlight));

        folderCards.add(imagesFolder);

        List<File> audioFolders = new ArrayList<>();
        audioFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Audio/"));

        audioFolder = new FolderCard(
                audioFolders,
                audioCard,
                audioSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_highlight));

        folderCards.add(audioFolder);

        List<File> videoFolders = new ArrayList<>();
        videoFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Video/"));

        videoFolder =  new FolderCard(
                videoFolders,
                videoCard,
                videoSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_highlight));

        folderCards.add(videoFolder);

        List<File> voiceFolders = new ArrayList<>();
        voiceFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Voice Notes/"));

        voiceFolder = new FolderCard(
                voiceFolders,
                voiceCard,
                voiceSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_highlight));

        folderCards.add(voiceFolder);

        List<File> wallpaperFolders = new ArrayList<>();
        wallpaperFolders.add(new File(externalStorageDir, "WhatsApp/Media/Wallpaper/"));

        wallpapersFolder = new FolderCard(
                wallpaperFolders,
                wallpapersCard,
                wallpapersSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_highlight));

        folderCards.add(wallpapersFolder);

        List<File> profileFolders = new ArrayList<>();
        // Three folders feed this one card, so getFolderFiles gets three entries from it.
        profileFolders.add(new File(externalStorageDir, "WhatsApp/Profile Pictures/"));
        profileFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Profile/"));
        profileFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Profile Photos/"));

        profilePicturesFolder = new FolderCard(
                profileFolders,
                profilePicturesCard,
                profilePicturesSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_highlight));

        folderCards.add(profilePicturesFolder);

        List<File> documentFolders = new ArrayList<>();
        documentFolders.add(new File(externalStorageDir, "WhatsApp/Media/WhatsApp Documents/"));

        documentsFolder = new FolderCard(
                documentFolders,
                documentsCard,
                documentsSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_documents_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_documents_highlight));

        folderCards.add(documentsFolder);

        List<File> callsFolders = new ArrayList<>();
        callsFolders.add(new File(externalStorageDir, "WhatsApp/Media/Calls/"));

        callsFolder = new FolderCard(
                callsFolders,
                callsCard,
                callsSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_calls_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_calls_highlight));

        folderCards.add(callsFolder);

        List<File> databasesFolders = new ArrayList<>();
        databasesFolders.add(new File(externalStorageDir, "WhatsApp/Databases/"));

        databasesFolder = new FolderCard(
                databasesFolders,
                databasesCard,
                databasesSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_databases_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_databases_highlight));

        folderCards.add(databasesFolder);

        List<File> totalFolders = new ArrayList<>();
        // The total card points at the storage root itself. getFolderFiles and the size matching
        // both skip it, and its size is the sum of the other cards.
        totalFolders.add(new File(externalStorageDir, "/"));

        totalFolder = new FolderCard(
                totalFolders,
                totalCard,
                totalSubtitle,
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_total_bg),
                ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_total_highlight));

        folderCards.add(totalFolder);
    }

    /**
     * Six cards open FileNavigatorActivity to browse their folders. The documents, calls and
     * databases cards instead ask to clear their folders. The total card gets no listener here, so
     * clearing everything goes through the floating button.
     */
    private void setupCardViews() {
        imagesCard = findViewById(R.id.whatsapp_images_card_view);
        imagesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the card's paths, colour, placeholder image and title. The two trailing
                // flags differ from card to card and are passed through unchanged.
                FileNavigatorActivity.start(
                        MainActivity.this,
                        imagesFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_images_bg),
                        R.drawable.placeholder_image,
                        R.string.whatsapp_images,
                        true,
                        false);
            }
        });

        audioCard = findViewById(R.id.whatsapp_audio_card_view);
        audioCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNavigatorActivity.start(
                        MainActivity.this,
                        audioFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_audio_bg),
                        R.drawable.placeholder_audio,
                        R.string.whatsapp_audio,
                        true,
                        true);
            }
        });

        videoCard = findViewById(R.id.whatsapp_video_card_view);
        videoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNavigatorActivity.start(
                        MainActivity.this,
                        videoFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_video_bg),
                        R.drawable.placeholder_video,
                        R.string.whatsapp_video,
                        true,
                        false);
            }
        });

        voiceCard = findViewById(R.id.whatsapp_voice_card_view);
        voiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNavigatorActivity.start(
                        MainActivity.this,
                        voiceFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_voice_bg),
                        R.drawable.placeholder_voice,
                        R.string.whatsapp_voice,
                        false,
                        false);
            }
        });

        wallpapersCard = findViewById(R.id.whatsapp_wallpapers_card_view);
        wallpapersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNavigatorActivity.start(
                        MainActivity.this,
                        wallpapersFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_wallpapers_bg),
                        R.drawable.placeholder_wallpaper,
                        R.string.whatsapp_wallpapers,
                        false,
                        true);
            }
        });

        profilePicturesCard = findViewById(R.id.whatsapp_profile_pictures_card_view);
        profilePicturesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNavigatorActivity.start(
                        MainActivity.this,
                        profilePicturesFolder.getPaths(),
                        ContextCompat.getColor(getApplicationContext(), R.color.whatsapp_profile_pictures_bg),
                        R.drawable.placeholder_profile,
                        R.string.whatsapp_profile_pictures,
                        false,
                        false);
            }
        });

        documentsCard = findViewById(R.id.whatsapp_documents_card_view);
        documentsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers the clear only when the last loaded size is above zero; otherwise a
                // snackbar says there is nothing to delete.
                if (documentsFolder.getSize() > 0) {
                    String whatsappLabel = getString(R.string.whatsapp_documents);
                    showConfirmDialog(
                            dialogCodeClearDocuments,
                            getString(R.string.title_confirm_clear, whatsappLabel),
                            getString(R.string.message_confirm_clear, whatsappLabel));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        callsCard = findViewById(R.id.whatsapp_calls_card_view);
        callsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callsFolder.getSize() > 0) {
                    String whatsappLabel = getString(R.string.whatsapp_calls);
                    showConfirmDialog(
                            dialogCodeClearCalls,
                            getString(R.string.title_confirm_clear, whatsappLabel),
                            getString(R.string.message_confirm_clear, whatsappLabel));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        databasesCard = findViewById(R.id.whatsapp_databases_card_view);
        databasesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (databasesFolder.getSize() > 0) {
                    String whatsappLabel = getString(R.string.whatsapp_databases);
                    showConfirmDialog(
                            dialogCodeClearDatabases,
                            getString(R.string.title_confirm_clear, whatsappLabel),
                            getString(R.string.message_confirm_clear, whatsappLabel));
                } else {
                    Snackbar.make(contentView, R.string.no_files, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // Only looked up so setupFolders can bind it; it has no click action.
        totalCard = findViewById(R.id.whatsapp_total_card_view);
    }

    private void setupSubtitles() {
        imagesSubtitle = findViewById(R.id.whatsapp_images_sub_title_text);
        audioSubtitle = findViewById(R.id.whatsapp_audio_sub_title_text);
        videoSubtitle = findViewById(R.id.whatsapp_video_sub_title_text);
        voiceSubtitle = findViewById(R.id.whatsapp_voice_sub_title_text);
        wallpapersSubtitle = findViewById(R.id.whatsapp_wallpapers_sub_title_text);
        profilePicturesSubtitle = findViewById(R.id.whatsapp_profile_pictures_sub_title_text);
        documentsSubtitle = findViewById(R.id.whatsapp_documents_sub_title_text);
        callsSubtitle = findViewById(R.id.whatsapp_calls_sub_title_text);
        databasesSubtitle = findViewById(R.id.whatsapp_databases_sub_title_text);
        totalSubtitle = findViewById(R.id.whatsapp_total_sub_title_text);
    }

    /**
     * The home button is enabled without the up arrow, so its tap arrives in onOptionsItemSelected
     * as android.R.id.home, which opens the drawer.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Each step is null-checked, so a layout without the navigation view, header or title text
     * still gets the drawer toggle below.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                TextView titleView = headerView.findViewById(android.R.id.text1);
                if (titleView != null) {
                    titleView.setText(getAppTitle());
                }
            }
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    // Opens a store search. The catch covers devices with no app able to handle
                    // the market URI.
                    if (itemId == R.id.more_apps) {
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:BEGDEV TEAM")));
                        } catch (ActivityNotFoundException ex) {
                            Snackbar.make(contentView,
                                    R.string.unable_to_show_more_apps, Snackbar.LENGTH_LONG).show();
                        }
                    } else if (itemId == R.id.rate_app) {
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException ex) {
                            Snackbar.make(contentView,
                                    R.string.unable_to_show_more_apps, Snackbar.LENGTH_LONG).show();
                        }
                    } else if (itemId == R.id.about) {
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                    } else if (itemId == R.id.translate_app) {
                        startActivity(new Intent(getApplicationContext(), TranslateThisAppActivity.class));
                    }
                    // Every item, handled or not, closes the drawer and reports the selection as
                    // handled.
                    drawerLayout.closeDrawers();
                    return true;
                }
            });
        }

        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        toolbar,
                        R.string.app_name,
                        R.string.app_name);

        // The toggle has to be the drawer listener so the toolbar icon follows the drawer.
        // syncState matches the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    // Offers the duplicate files finder when more than the remembered period has passed since the
    // last offer and it is not installed.
    private void maybeShowDuplicateFilesPromo() {
        // When the other app is already installed, nothing is read or stored.
        if (!isPackageInstalled(duplicatedFilesFinderPackage)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Checked before reading, because the getLong below falls back to now, and a missing
            // key would then look like an offer made this instant.
            boolean savedDuplicatedFilesFinderTimeKeyExists = prefs.contains("SAVED_DUPLICATED_FILES_FINDER_TIME");

            long now = System.currentTimeMillis();
            // On the first run savedTime equals now, so the difference is 0 and no offer is shown;
            // the else branch then stores now so the timer starts.
            long savedTime = prefs.getLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now);

            // One week in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000. It is also the
            // default period when no period has been stored.
            long period = 1000L * 60L * 60L * 24L * 7L;
            long periodToRemember = prefs.getLong("SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER", period);

            // The offer is due once more than the remembered period has passed since the stored
            // time, and showing it restarts that period.
            if ((now - savedTime) > periodToRemember) {
                // Each offer lengthens the wait by one week, up to four weeks. Traced: with 1 week
                // stored, the next wait is 2, then 3, then 4; at 4, "4 < 4" is false, so the wait
                // stays 4 weeks.
                long maxPeriod = 4L;
                long nextPeriod = periodToRemember < maxPeriod * period  ?
                        periodToRemember + period : periodToRemember;

                // Stores the new time and period before showing the dialog, so a recreation while
                // the dialog is open does not count the offer as still due.
                prefs.edit()
                        .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now)
                        .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME_TO_REMEMBER", nextPeriod)
                        .apply();

                showDialog(
                        dialogCodeDuplicateFiles,
                        null,
                        getString(R.string.dff_message),
                        true);

            } else if (!savedDuplicatedFilesFinderTimeKeyExists) {
                prefs.edit()
                        .putLong("SAVED_DUPLICATED_FILES_FINDER_TIME", now)
                        .apply();
            }
        }
    }

    /**
     * Returns the cached callback that matches the worker's type, or null for any other worker.
     * The return type is raw, so the generic result type is not checked here.
     */
    @Override
    public TaskLoader.TaskCallback callbackFor(WorkerFragment fragment) {
        if (fragment instanceof FileListFragment) {
            return createClearCallback();
        } else if (fragment instanceof FolderSizeFragment) {
            return createFolderSizeCallback();
        }
        return null;
    }

    /**
     * A dismissed dialog changes no state; rootFoldersToDelete keeps whatever it held before.
     */
    @Override
    public void onDialogDismissed(int code, boolean yesButtonSelected, Bundle args) {

    }

    @Override
    public void onDialogConfirmed(int code, boolean checked, Bundle args) {
        // rootFoldersToDelete is set before clearFolders because getFiles and the clear callback's
        // onFinish read it. Null selects the full clear.
        if (code == dialogCodeClearAll) {
            rootFoldersToDelete = null;
            clearFolders();
        } else if (code == dialogCodeClearCalls) {
            // Selects only this card's folders, so onFinish zeroes only cards that match them.
            rootFoldersToDelete = callsFolder.getFolders();
            clearFolders();
        } else if (code == dialogCodeClearDatabases) {
            rootFoldersToDelete = databasesFolder.getFolders();
            clearFolders();
        } else if (code == dialogCodeClearDocuments) {
            rootFoldersToDelete = documentsFolder.getFolders();
            clearFolders();
        } else if (code == dialogCodeDuplicateFiles) {
            try {
                // Opens the store listing with fixed campaign parameters and any extra parameters
                // from UtmParams appended.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?" +
                                "id=com.begdevteam.prirovia.duplicatedfilesfinder" +
                                "&utm_source=wcleaner" +
                                "&utm_medium=dialog" +
                                "&utm_content=startup_dialog" +
                                "&utm_campaign=wcleaner" +
                                UtmParams.extraParams(this))));
            } catch (ActivityNotFoundException e) {
                // Shown when no app can handle the market URI.
                Snackbar.make(drawerLayout,
                        R.string.error_no_google_play_component, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Without permission, it sets the countdown to 2 and asks for permission; the size load itself
     * waits for the permission result or a later resume. With permission, it resets the countdown
     * and adds a worker only if none exists under the tag. That check keeps the call from each
     * onResume from starting a second load while one is still present.
     */
    protected void loadFolderSizes() {
        if (!hasStoragePermission()) {
            permissionState = 2;
            requestPermission(permissionRequestFolderSize);
        } else {
            permissionState = 0;
            Fragment fragment =
                    getSupportFragmentManager().findFragmentByTag(folderSizeFragmentTag);

            if (!(fragment instanceof FolderSizeFragment)) {
                fragment =  new FolderSizeFragment();

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(fragment, folderSizeFragmentTag)
                        .commit();
            }
        }
    }

    /**
     * clearPending is reset first so a retry runs once and is not repeated on every resume.
     * Without permission it only asks, and onRequestPermissionsResult calls back into this method
     * once permission is granted.
     */
    protected void clearFolders() {
        clearPending = false;

        if (!hasStoragePermission()) {
            requestPermission(permissionRequestClear);
        } else {
            Fragment fragment =
                    getSupportFragmentManager().findFragmentByTag(clearFragmentTag);

            if (!(fragment instanceof FileListFragment)) {
                fragment = new FileListFragment();

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(fragment, clearFragmentTag)
                        .commit();
            }

            // Only a full clear, with no folder selection, calls updateClearState(false); a clear
            // of one card's folders skips it.
            if (rootFoldersToDelete == null || rootFoldersToDelete.size() == 0) {
                updateClearState(false);
            }
        }
    }

    /**
     * True while a FileListFragment sits under the clear tag. onResume uses it to skip the size
     * reload, so sizes are not loaded while a clear worker is present.
     */
    protected boolean isClearFragmentRunning() {
        return getSupportFragmentManager().findFragmentByTag(clearFragmentTag)
                instanceof FileListFragment;
    }

    public TaskLoader.TaskCallback<List<FileEntry>> createFolderSizeCallback() {
        if (folderSizeCallback == null) {
            folderSizeCallback = new TaskLoader.TaskCallback<List<FileEntry>>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(List<FileEntry> fileEntries) {
                    // Every card, the total included, is reset to zero first, so sizes from an
                    // earlier load are not added on top of the new ones.
                    long totalSize = 0;
                    for (FolderCard folderCard : folderCards) {
                        folderCard.reset();
                        folderCard.setSize(0L);
                    }

                    // Each entry is added to every non-total card whose folders match its file,
                    // and to the running total once per match. Example: a 3 MB image and a 2 MB
                    // document give images 3 MB, documents 2 MB and total 5 MB.
                    for (FolderCard folderCard : folderCards) {
                        if (folderCard != totalFolder) {
                            for(FileEntry fileEntry : fileEntries) {
                                if (folderCard.matches(fileEntry.getFile())) {
                                    totalSize += fileEntry.getSize();
                                    folderCard.addSize(fileEntry.getSize());
                                }
                            }
                        }
                    }

                    totalFolder.addSize(totalSize);

                    // After a load, each card's cleared size is set equal to its freshly loaded
                    // size, and then the card is redrawn.
                    for (FolderCard folderCard : folderCards) {
                        folderCard.setFreeableSize(folderCard.getFreeableSize());
                        folderCard.setClearedSize(folderCard.getSize());
                        folderCard.refresh();
                    }

                    // The promo check runs only after a successful load, never on error or cancel.
                    maybeShowDuplicateFilesPromo();
                }

                @Override
                public void onCancel() {
                    // Removing the worker lets the next loadFolderSizes add a new
                    // FolderSizeFragment; while one stays under the tag, no new one is added.
                    removeFragment(folderSizeFragmentTag);
                }

                @Override
                public void onError(List<FileEntry> fileEntries) {
                    // The retry action simply calls loadFolderSizes again.
                    Snackbar.make(contentView, R.string.unable_to_load, Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadFolderSizes();
                                }
                            })
                            .show();
                }

                @Override
                public void onFinish() {

                }
            };
        }
        return folderSizeCallback;
    }

    /**
     * Flattens the folders of every card except the total into one list, in card order. The total
     * card is left out because it points at the storage root.
     */
    @Override
    public List<File> getFolderFiles() {
        List<File> folders = new ArrayList<>();
        for (FolderCard folder : folderCards) {
            if (folder != totalFolder) {
                folders.addAll(folder.getFolders());
            }
        }
        return folders;
    }

    public TaskLoader.TaskCallback<ClearTask.ClearResult> createClearCallback() {
        if (clearCallback == null) {
            clearCallback = new TaskLoader.TaskCallback<ClearTask.ClearResult>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(ClearTask.ClearResult clearResult) {

                }

                // Drops the selection and removes the worker so a later clearFolders can add a
                // fresh one. It then reloads sizes so the cards reflect the files as they are now.
                @Override
                public void onCancel() {
                    rootFoldersToDelete = null;
                    removeFragment(clearFragmentTag);
                    loadFolderSizes();
                }

                @Override
                public void onError(ClearTask.ClearResult clearResult) {

                }

                // A full clear affects every non-total card; otherwise only cards matching any
                // folder in rootFoldersToDelete are affected. For each affected card, the freeable
                // size must take the old size before setSize(0) overwrites it. totalSize then sums
                // what remains. Example: images 30, documents 20, total 50; clearing documents
                // gives documents freeable 20 and size 0, and a totalSize of 30.
                @Override
                public void onFinish() {
                    long totalSize = 0;
                    for (FolderCard folderCard : folderCards) {
                        if (folderCard != totalFolder) {
                            if (rootFoldersToDelete == null || rootFoldersToDelete.size() == 0 ||
                                    folderCard.matchesAny(rootFoldersToDelete)) {
                                folderCard.setFreeableSize(folderCard.getSize());
                                folderCard.setClearedSize(0);
                                folderCard.setSize(0);
                                folderCard.refresh();
                            }
                            totalSize += folderCard.getSize();
                        }
                    }
                    // Reads the old total before setSize replaces it. Continuing the example:
                    // total freeable becomes 50, with cleared size and size both 30.
                    totalFolder.setFreeableSize(totalFolder.getSize());
                    totalFolder.setClearedSize(totalSize);
                    totalFolder.setSize(totalSize);
                    totalFolder.refresh();
                }
            };
        }
        return clearCallback;
    }

    @Override
    public void onBackPressed() {
        // A back press with the drawer open only closes it and stays in the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The setup order matters: views before setupFolders, which needs them, and toolbar before
     * drawer, because the toggle takes the toolbar. Sizes are not loaded here; onResume starts the
     * load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tintStatusBar(ContextCompat.getColor(getApplicationContext(), R.color.primary));

        setContentView(R.layout.activity_main);

        contentView = findViewById(R.id.content);

        setupFab();
        setupCardViews();
        setupSubtitles();
        setupFolders();
        setupToolbar();
        setupDrawer();
        initBaseViews();

        if (savedInstanceState != null) {
            // A missing key leaves rootFoldersToDelete null, which restores a full-clear
            // selection.
            ArrayList<String> strList = savedInstanceState.getStringArrayList(rootFolderStateKey);
            if (strList != null) {
                rootFoldersToDelete = new ArrayList<>();
                for (String path : strList) {
                    rootFoldersToDelete.add(new File(path));
                }
            }
            // Runs after setupFolders, since it walks folderCards.
            restoreFolderState(savedInstanceState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Fired by the home button enabled in setupToolbar.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause uses up one step of permissionState. loadFolderSizes sets 2 before asking for
        // the permission. The pause caused by the permission dialog drops it to 1, so the next
        // resume skips the size reload unless a permission result has reset the count. Only a
        // resume at 0 reloads again.
        if (permissionState > 0) {
            permissionState--;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read once before the switch, so both request codes use the same answer.
        boolean shouldShowRationale = shouldShowPermissionRationale();

        switch (requestCode) {
            case permissionRequestFolderSize:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resets the countdown, so the next resume is free to reload. Loading
                    // here also needs canWriteExternalStorage; if that is false, the reload comes
                    // on the next onResume instead.
                    permissionState = 0;

                    if (canWriteExternalStorage()) {
                        loadFolderSizes();
                    }

                } else {
                    // When a rationale is due, the action asks again in the app. Otherwise the
                    // action opens this app's page in the system settings.
                    if (shouldShowRationale) {
                        Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG).setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadFolderSizes();
                            }
                        }).show();
                    } else {
                        Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG).setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }).show();
                    }
                }
                break;
            case permissionRequestClear:
                // Set to 1 so the resume that follows this result skips the size reload; the next
                // pause brings it back to 0.
                permissionState = 1;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (canWriteExternalStorage()) {
                        clearFolders();
                    } else {
                        // Leaves the clear for onResume to retry once writing is possible.
                        clearPending = true;
                    }
                } else {
                    if (shouldShowRationale) {
                        Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG).setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearFolders();
                            }
                        }).show();
                    } else {
                        Snackbar.make(contentView, R.string.need_write_to_external_permission, Snackbar.LENGTH_LONG).setAction(R.string.open_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Set before leaving for the settings page, so the resume on
                                // return retries the clear. clearFolders asks again if permission
                                // is still missing.
                                clearPending = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean permissionResolved = false;

        // The size reload is skipped while a clear worker is present or the countdown is above
        // zero.
        if (!isClearFragmentRunning() && !(permissionState > 0)) {
            permissionResolved = true;
            loadFolderSizes();
        }

        if (clearPending) {
            // Same as "!permissionResolved || hasStoragePermission()". If loadFolderSizes just ran
            // without the permission, it has already asked for it, so the clear waits. If
            // loadFolderSizes did not run, clearFolders is called and asks on its own if needed.
            if ((permissionResolved && hasStoragePermission()) ||
                    !permissionResolved) {
                clearFolders();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (rootFoldersToDelete != null) {
            ArrayList<String> strList = new ArrayList<>();
            for (File item : rootFoldersToDelete) {
                strList.add(item.getAbsolutePath());
            }
            outState.putStringArrayList(rootFolderStateKey, strList);
        }

        saveFolderState(outState);
    }

    /**
     * Returns the chosen card's folders, or, for a full clear, the one top folder under external
     * storage that every non-total card's folders sit in. Example: confirming calls gives one
     * entry for the calls folder, and the floating button gives that top folder.
     */
    @Override
    public List<File> getFiles() {
        List<File> rootFolders = new ArrayList<>();
        if (rootFoldersToDelete != null && rootFoldersToDelete.size() > 0) {
            rootFolders.addAll(rootFoldersToDelete);
        } else {
            rootFolders.add(new File(Environment.getExternalStorageDirectory(), "WhatsApp/"));
        }
        return rootFolders;
    }
}
