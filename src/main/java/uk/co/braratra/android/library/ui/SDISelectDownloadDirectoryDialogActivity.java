/*
 * Shows a single-choice dialog of storage folders for music downloads and, if the user picks a
 * different usable folder, asks the job launcher to move downloads there, then closes. `onCreate`
 * injects the launcher and model and shows the dialog unless a fragment with its id is already
 * present. `showStorageFolderDialog` filters the model's folder states and builds the current
 * index, row labels and enabled flags, then sends the states and index in a serializable packet
 * with the dialog. `onDialogEvent` reads that packet back to decide what to do.
 * `CustomAlertDialogFragment` keeps the enabled flags in its arguments and wraps the list adapter
 * so disabled rows cannot be chosen.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSAListAdapterProxy;
import nz.co.meldavia.android.widget.dialog.JSAAlertDialogFragment;
import nz.co.meldavia.android.widget.dialog.JSADialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * A dialog to choose the new directory for music downloads.
 */
public class SDISelectDownloadDirectoryDialogActivity extends SDIBaseActivity
    implements JSADialog.DialogFragmentEventListener {
    /**
     * Identifies this dialog both in fragment lookup and in `onDialogEvent`.
     */
    private static final int STORAGE_FOLDER_DIALOG_ID = 1;

    @Inject
    SDIApplicationJobLauncher mApplicationJobLauncher;

    @Inject
    SDIApplicationModel mModel;

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SDISelectDownloadDirectoryDialogActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection happens here explicitly, after the superclass call; the model and launcher are
        // needed by `showStorageFolderDialog` just below.
        JDHInjectUtil.inject(this, this);

        // After a configuration change the dialog fragment is still attached, so skipping here
        // avoids showing a second copy.
        if (getSupportFragmentManager().findFragmentById(STORAGE_FOLDER_DIALOG_ID) == null) {
            showStorageFolderDialog();
        }
    }

    private void showStorageFolderDialog() {
        // Pack params.
        final ArrayList<SDIStorageFolderState<SDIStorageFolder>> visibleStorageFolderStates = getVisibleStorageFolderStates(mModel);
        // A null id means no custom download folder has been saved.
        final Integer customDownloadStorageFolderId = mModel.getPreferencesModel().getCustomDownloadStorageFolderId();
        // With a saved custom id the row whose folder id matches is current; without one the
        // primary external root counts as the current choice.
        final SDIStorageFolderState foundState = JSAArrayUtil.find(visibleStorageFolderStates, new JSAArrayUtil.FindFunction<SDIStorageFolderState<SDIStorageFolder>>() {
            @Override
            public boolean matches(SDIStorageFolderState<SDIStorageFolder> item) {
                final boolean result;
                if (customDownloadStorageFolderId != null) {
                    result = customDownloadStorageFolderId.equals(item.getStorageFolder().getId());
                } else {
                    result = item.getStorageFolder().getFolderType().equals(SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL);
                }
                return result;
            }
        });
        // For example, states [primary root, secondary user files] with no saved id give index 0;
        // if nothing matches, -1 leaves every row unchecked.
        final int selectedIndex = foundState != null ? visibleStorageFolderStates.indexOf(foundState) : -1;
        // Labels are mapped in list order, so row i of the dialog is state i of
        // `visibleStorageFolderStates`.
        final CharSequence[] names = JSAArrayUtil.mapToArray(visibleStorageFolderStates, new JSAArrayUtil.MapFunction<SDIStorageFolderState<SDIStorageFolder>, CharSequence>() {
            @Override
            public CharSequence map(SDIStorageFolderState<SDIStorageFolder> object) {
                return getStorageFolderStateDescription(SDISelectDownloadDirectoryDialogActivity.this, object);
            }
        }, CharSequence.class);
        // One flag per row in the same order as the labels: a row is enabled only when its folder
        // is both mounted and writable.
        final boolean[] enabledValues = JSAArrayUtil.mapPrimitiveBoolean(visibleStorageFolderStates, new JSAArrayUtil.MapFunction<SDIStorageFolderState<SDIStorageFolder>, Boolean>() {
            @Override
            public Boolean map(SDIStorageFolderState<SDIStorageFolder> object) {
                return object.isMounted() && object.isWritable();
            }
        });

        // Sending the displayed list with the dialog lets the event handler resolve the chosen row
        // against exactly what was shown, even after recreation.
        final StorageFolderDialogPacket packet = new StorageFolderDialogPacket();
        packet.mStates = visibleStorageFolderStates;
        packet.mSelectedIndex = selectedIndex;

        // Display dialog.
        final JSAAlertDialogFragment.Builder dialogBuilder = new JSAAlertDialogFragment.Builder(this)
            .setTitle(R.string.choose_storage_location_dialog_title)
            .setSingleChoiceItems(names, selectedIndex);

        // Wraps the builder's fragment so the enabled flags travel in its arguments.
        final JSAAlertDialogFragment alertDialogFragment = CustomAlertDialogFragment.create(dialogBuilder, enabledValues);
        alertDialogFragment
            .setData(packet)
            .setId(STORAGE_FOLDER_DIALOG_ID)
            .show(this);
    }

    @Override
    public void onDialogEvent(final int id, final Serializable data, final JSADialog.DialogEvent dialogEvent) {
        switch (id) {
            case STORAGE_FOLDER_DIALOG_ID: {
                try {
                    // An event of type 3 returns at once; the finally block still closes the
                    // activity.
                    if (dialogEvent.getEventType() == 3) {
                        return;
                    }
                    // Other event types also end here and close the activity without changing
                    // anything.
                    if (!(dialogEvent instanceof JSAAlertDialogFragment.SingleChoiceDialogEvent)) {
                        return;
                    }

                    final JSAAlertDialogFragment.SingleChoiceDialogEvent singleEvent =
                        (JSAAlertDialogFragment.SingleChoiceDialogEvent) dialogEvent;
                    final StorageFolderDialogPacket packet = (StorageFolderDialogPacket) data;

                    // Check if selected value has changed.
                    if (packet.mSelectedIndex == singleEvent.getWhich()) {
                        // Choosing the row that was already current changes nothing, and the
                        // activity still finishes.
                        return;
                    }

                    // `getWhich()` is the row position, which matches the packet's list order.
                    final SDIStorageFolderState<SDIStorageFolder> newFolderState = packet.mStates.get(singleEvent.getWhich());
                    if (!newFolderState.isMounted() || !newFolderState.isWritable()) {
                        // Disabled value has been chosen; ignore it.
                        return;
                    }

                    // Otherwise apply the user selection.
                    final boolean sdCardRootStorage;
                    final File newDownloadDirectory;

                    // Get the user selection.
                    final boolean secondaryExternalStorage = newFolderState.getStorageFolder().getFolderType()
                        .equals(SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL);
                    // A secondary-external folder stores downloads in a track-folder subdirectory
                    // of its path; any other choice falls back to the default music directory from
                    // `SDIHelper`.
                    if (secondaryExternalStorage) {
                        sdCardRootStorage = true;
                        newDownloadDirectory = new File(newFolderState.getStorageFolder().getPath(), getResources().getString(R.string.track_folder_name));
                    } else {
                        sdCardRootStorage = false;
                        newDownloadDirectory = new File(SDIHelper.getDefaultMusicStorageDirectory(this));
                    }

                    // Start the new job only if user has not applied the same option.
                    mApplicationJobLauncher.updateCustomDownloadDirectoryInIntentService(newDownloadDirectory);
                    // The second analytics argument is true when the choice is not the secondary
                    // external storage.
                    SDIAnalyticsUtil.trackEventSettingsUpdateStorageLocation(false, !sdCardRootStorage);
                } finally {
                    // Every exit path, including the early returns and any exception, finishes the
                    // activity, since it exists only to host the dialog.
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Returns the storage folder states which should be exposed to a user.
     *
     * @return A collection of {@link SDIStorageFolderState}s of valid types.
     */
    public static ArrayList<SDIStorageFolderState<SDIStorageFolder>> getVisibleStorageFolderStates(final SDIApplicationModel model) {
        // Copies the model's states so that filtering in place leaves the model's own collection
        // unchanged.
        final ArrayList<SDIStorageFolderState<SDIStorageFolder>> items = new ArrayList<SDIStorageFolderState<SDIStorageFolder>>(model.getStorageFolderStates());

        final Integer customDownloadStorageFolderId = model.getPreferencesModel().getCustomDownloadStorageFolderId();
        final SDIDbeStorageFolder.FolderType[] validTypes = new SDIDbeStorageFolder.FolderType[]{
            SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL,
            SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL
        };
        // Keeps primary external roots and secondary external user-files folders, keeps a
        // custom-download folder only when its id equals the saved custom id, and drops every
        // other type.
        JSAArrayUtil.filterInPlace(items, new JSAArrayUtil.FilterFunction<SDIStorageFolderState<SDIStorageFolder>>() {
            @Override
            public boolean filter(SDIStorageFolderState<SDIStorageFolder> object) {
                final SDIDbeStorageFolder.FolderType folderType = object.getStorageFolder().getFolderType();
                if (JSAArrayUtil.contains(validTypes, folderType)) {
                    return true;
                } else if (!folderType.equals(SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL)) {
                    return false;
                }

                return customDownloadStorageFolderId != null && customDownloadStorageFolderId.equals(object.getStorageFolder().getId());
            }
        });

        return items;
    }

    /**
     * Description for a storage folder state.
     *
     * @param context Context used to access resources.
     * @return Formatted {@link CharSequence} describing the storage folder state.
     */
    private static CharSequence getStorageFolderStateDescription(final Context context, SDIStorageFolderState<SDIStorageFolder> folder) {
        // Builds a two-line label: the storage title, then a status line shown in a smaller text
        // style.
        final String title = getStorageFolderStateTitle(context, folder);
        final long usableSpaceBytes = folder.getStorageFolder().getSizeBytes();
        final long freeSpaceBytes = folder.getFreeSizeBytes();

        // Divides by 2^30 bytes, so 5368709120 bytes becomes 5.0 gigabytes.
        final double usableSpaceGigabytes = usableSpaceBytes / 1073741824.0;
        final double freeSpaceGigabytes = freeSpaceBytes / 1073741824.0;

        final String postfix;

        // An unmounted or read-only folder is treated as removed: its label says so and the whole
        // row is greyed.
        final boolean removed = !folder.isMounted() || !folder.isWritable();
        // Custom-download folders show their path instead of a size.
        final boolean secondaryExternalStorage = folder.getStorageFolder().getFolderType().equals(SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL);
        if (removed) {
            postfix = context.getString(R.string.removed);
        } else if (secondaryExternalStorage) {
            postfix = folder.getStorageFolder().getPath();
        } else if (freeSpaceBytes != -1) {
            postfix = context.getString(R.string.n_gigabytes_free, (float) freeSpaceGigabytes);
        } else if (usableSpaceBytes != -1) {
            postfix = context.getString(R.string.n_gigabytes, (float) usableSpaceGigabytes);
        } else {
            postfix = null;
        }

        // Without a postfix the label is just the title, and no small-text span is added.
        String description = postfix == null ? title : title + '\n' + postfix;
        SpannableStringBuilder builder = new SpannableStringBuilder(description);
        if (postfix != null) {
            // The small-text span starts at the end of the title, so it covers the newline and the
            // whole second line.
            builder.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small), title.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (removed) {
            // Greys the entire label for removed folders, on top of the small-text span.
            builder.setSpan(new TextAppearanceSpan(context, R.style.Row_Text_ArtistName_Grey), 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Title for a storage folder state.
     *
     * @param context Context used to access resources.
     * @return Title naming the storage the folder is on.
     */
    public static String getStorageFolderStateTitle(final Context context, SDIStorageFolderState<SDIStorageFolder> folder) {
        final String title;
        {
            // Only primary external storage gets the on-device title; every other folder is
            // labelled as an SD card.
            if (folder.getStorageFolder().isPrimaryExternalStorage()) {
                title = context.getString(R.string.internal_brackets_on_your_device);
            } else {
                title = context.getString(R.string.external_brackets_sd_card);
            }
        }
        return title;
    }

    /**
     * An alert dialog fragment that keeps a per-row enabled flag in its arguments, so the flags
     * survive recreation along with the rest of the dialog's state.
     */
    public static final class CustomAlertDialogFragment extends JSAAlertDialogFragment {
        private static final String ENABLED_VALUES = "enabled_values";

        /**
         * Builds the base fragment from the builder, moves its arguments onto a new instance of
         * this subclass and adds the enabled flags to them.
         */
        public static JSAAlertDialogFragment create(Builder dialogBuilder, boolean[] enabledValues) {
            JSAAlertDialogFragment alertDialogFragment = JSAAlertDialogFragment.create(dialogBuilder);
            CustomAlertDialogFragment customAlertDialogFragment = new CustomAlertDialogFragment();
            customAlertDialogFragment.setArguments(alertDialogFragment.getArguments());
            customAlertDialogFragment.getArguments().putBooleanArray(ENABLED_VALUES, enabledValues);
            return customAlertDialogFragment;
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = getDialog();
            // Each missing piece (dialog, list or adapter) ends the method without wrapping.
            if (dialog == null) return;

            final ListView listView = dialog.getListView();
            if (listView == null) return;

            final ListAdapter originalAdapter = listView.getAdapter();
            if (originalAdapter == null) return;
            // `onStart` can run more than once, and this check keeps the adapter from being
            // wrapped twice.
            if (originalAdapter instanceof JSAListAdapterProxy) return;

            // The checked row is saved first and set again after `setAdapter`, so the current
            // choice stays marked.
            final int position = listView.getCheckedItemPosition();
            // Wrap the adapter so that unavailable folders cannot be chosen.
            final JSAListAdapterProxy proxyAdapter = new JSAListAdapterProxy(dialog.getListView().getAdapter()) {
                @Override
                public boolean isEnabled(final int position) {
                    // Flags are read from the arguments on each call and are indexed in the same
                    // order as the row labels.
                    final boolean enabled = CustomAlertDialogFragment.this.getArguments().getBooleanArray(ENABLED_VALUES)[position];
                    return enabled;
                }

                @Override
                public boolean areAllItemsEnabled() {
                    // Returning false makes the `ListView` ask `isEnabled` for each row instead of
                    // treating all rows as selectable.
                    return false;
                }
            };

            listView.setAdapter(proxyAdapter);
            if (position != ListView.INVALID_POSITION) {
                listView.setItemChecked(position, true);
            }
        }
    }

    /**
     * Travels with the dialog as its serializable data and holds the displayed states and the
     * index that was current when the dialog opened.
     */
    private static final class StorageFolderDialogPacket implements Serializable {
        private static final long serialVersionUID = 3650379400952889916L;

        private ArrayList<SDIStorageFolderState<SDIStorageFolder>> mStates;
        private int mSelectedIndex;
    }

    @Override
    protected int getContentViewLayoutId() {
        // Returns -1 instead of a layout id; the dialog is the only UI this activity shows.
        return -1;
    }
}
