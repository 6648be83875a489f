/*
 * Lets the user choose a directory with JSAFilePicker and returns that directory's absolute path
 * to the caller. onCreate sets the picker's row layout and icons, and limits browsing to at most
 * two levels above the external storage root. It then optionally starts in the directory named by
 * the EXTRA_SETTINGS_CURRENT_DIRECTORY extra. A label tracks the picker's current directory
 * through its listener, and the up button moves to the parent directory. Picking a directory sets
 * RESULT_CODE_MUSIC_STORAGE_DIRECTORY_PICKED with the path and finishes; picking a file does
 * nothing.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import nz.co.meldavia.android.widget.JSAFilePicker;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;

public class SDIFilePickerActivity extends Activity {

    //==================================================================//
    // Instance Variables
    //==================================================================//

    private TextView currentpathText = null;

    //==================================================================//
    // View Creation
    //==================================================================//

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_filepicker_layout);

        getWindow().setBackgroundDrawableResource(android.R.color.black);
        this.currentpathText = (TextView) this.findViewById(R.id.current_path);

        final JSAFilePicker filePicker = (JSAFilePicker) this.findViewById(R.id.filepicker);
        filePicker.setAction(2);

        filePicker.setFileImage(android.R.drawable.ic_menu_gallery);
        filePicker.setDirectoryImage(R.drawable.normal_folder);
        filePicker.setRow(R.layout.settings_filepicker_row);

        try {
            // Two getParentFile calls step above the storage root, so /storage/emulated/0 gives
            // /storage; if this throws IOException, the error is only printed.
            filePicker.setHighestDirectory(Environment.getExternalStorageDirectory().getParentFile().getParentFile());
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Without the extra, the picker keeps its own starting directory.
        if ((this.getIntent() != null) && (this.getIntent().hasExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY"))) {

            final File requestedInitialDir = new File(this.getIntent().getExtras().getString("EXTRA_SETTINGS_CURRENT_DIRECTORY"));

            try {
                // If the requested directory is missing, the default music directory is tried. If
                // that is missing too, the current directory is left unchanged.
                if (requestedInitialDir.exists()) {
                    filePicker.setCurrentDirectory(requestedInitialDir);
                } else {
                    // fall back to the default music directory
                    final File defaultLocalDir = new File(SDIHelper.getDefaultMusicStorageDirectory(this));
                    if (defaultLocalDir.exists()) {
                        filePicker.setCurrentDirectory(defaultLocalDir);
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Shows the starting path once; after this, onCurrentDirectoryChange keeps the label in
        // sync.
        this.currentpathText.setText(filePicker.getCurrentDirectory().getAbsolutePath());
        filePicker.setListener(new JSAFilePicker.Listener() {

            @Override
            public void onFilePick(final File file) {
            }

            @Override
            public void onDirectoryPick(final File file) {
                final Intent result = new Intent();
                // The result uses the same extra key as the input, so a caller can pass the chosen
                // path back in to reopen the picker there.
                result.putExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY", file.getAbsolutePath());

                SDIFilePickerActivity.this.setResult(SDIConstants.RESULT_CODE_MUSIC_STORAGE_DIRECTORY_PICKED, result);
                SDIFilePickerActivity.this.finish();
            }

            @Override
            public void onCurrentDirectoryChange(final File file) {
                SDIFilePickerActivity.this.currentpathText.setText(file
                        .getAbsolutePath());
            }
        });

        // Moving up goes through the picker itself rather than changing the label here.
        this.findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                filePicker.jumpToParentDirectory();
            }
        });
    }
}
