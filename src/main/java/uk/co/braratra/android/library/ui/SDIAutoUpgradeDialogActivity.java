/*
 * Asks whether downloads should auto-upgrade to high quality, stores the answer in the download
 * model, wakes the downloader when the answer is yes, and closes. The dialog is shown on creation
 * and cannot be cancelled, so the activity ends only through the dialog event.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import javax.inject.Inject;

import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIAutoUpgradeDialogActivity extends SDIBaseActivity implements JSADialog.DialogFragmentEventListener {

    private static final int DIALOG_ID_AUTO_UPGRADE = 1;

    public static void startActivity(final Context context) {

        final Intent intent = new Intent(context, SDIAutoUpgradeDialogActivity.class);
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity, such as a service or the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Inject SDIApplicationModel mModel;
    @Inject SDIDownloader mDownloader;

    @Override
    protected int getContentViewLayoutId() {

        return -1;
    }

    @Override
    protected void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        showAutoUpgradeDialog();
    }

    private void showAutoUpgradeDialog() {

        final JSATextDialog.DialogFragment dialogFragment = JSATextDialog.DialogFragment.create(this,
                R.string._automatically_upgrade_to_high_quality_question,
                R.string._automatically_upgrade_to_high_quality_long_question,
                new JSADialog.DecisionDialogConfigurator(this, R.string.yes, R.string.no));

        // Not cancelable, so Back or a touch outside cannot dismiss the dialog without an answer.
        dialogFragment.setCancelable(false);
        dialogFragment.setId(DIALOG_ID_AUTO_UPGRADE).show(this);
    }

    @Override
    public void onDialogEvent(final int dialogId,
                              final Serializable data,
                              final JSADialog.DialogEvent dialogEvent) {

        switch (dialogId) {

            case DIALOG_ID_AUTO_UPGRADE: {

                // Only an event of type "ok" enables the setting; any other type stores false.
                final boolean enabled =
                        dialogEvent.getType().equals("ok");

                SDIAnalyticsUtil.trackEventYourMusicOtherAutoUpgradeDialog(enabled);

                mModel.getDownloadModel()
                        .setAutoUpgradeDownloadTracksEnabled(enabled);

                // Only a yes wakes the downloader; a no just stores the setting.
                if (enabled) {
                    mDownloader.wake();
                }

                finish();

                break;
            }

            // Events for other dialog ids are ignored and leave the activity open.
            default: {

                break;
            }
        }
    }
}
