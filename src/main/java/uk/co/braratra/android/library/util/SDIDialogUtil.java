/*
 * Shows dialogs for download-format choice and purchase completion. Before a track download, the
 * track's format is looked up through the statically injected SDIDataHub. FLAC-only tracks confirm
 * right away, and other tracks first show a dialog with the AAC format name in bold. Both dialog
 * buttons record that the format preference has been seen. Only the positive button confirms the
 * download; the negative one opens the preferences screen.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.afollestad.materialdialogs.MaterialDialog;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;

public class SDIDialogUtil {

	/**
	 * Filled in by SDIDialogUtil$$StaticInjection. It must be set before the overload that takes a
	 * positive trackId is called.
	 */
	@Inject static SDIDataHub mDataHub;
	public static void showPreferredDownloadFormatDialog(final @NonNull Activity activity, final @NonNull SDIApplicationModel applicationModel, final OnDownloadConfirmListener onDownloadConfirmListener, long trackId) {
		// A trackId of zero or less skips the format lookup and confirms straight away.
		if(trackId>0) {
			// The lookup runs on the io scheduler, and its result is delivered on the main thread
			// so that the dialog can be shown.
			mDataHub.isTrackFormatFlacOnly(trackId)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<Boolean>() {
						@Override public void onCompleted() {}

						@Override public void onError(final Throwable e) {
							// Errors are only printed, so the listener is never called in that
							// case.
							e.printStackTrace();
						}

						@Override public void onNext(final Boolean isFlacOnly) {
							if(!isFlacOnly) {
								createPreferredDownloadFormatDialog(activity, applicationModel, onDownloadConfirmListener).show();
							}

							else if (onDownloadConfirmListener != null) {
								onDownloadConfirmListener.onDownloadConfirm();
							}
						}
					});
		} else if (onDownloadConfirmListener != null) {
			onDownloadConfirmListener.onDownloadConfirm();
		}
	}

	/**
	 * Without a listener, the positive button only records the preference.
	 */
	public static void showPreferredDownloadFormatDialog(final @NonNull Activity activity, final @NonNull SDIApplicationModel applicationModel) {
		createPreferredDownloadFormatDialog(activity, applicationModel, null).show();
	}

	private static MaterialDialog createPreferredDownloadFormatDialog(@NonNull final Activity activity, @NonNull final SDIApplicationModel model, final @Nullable OnDownloadConfirmListener onDownloadConfirmListener) {
		String title = activity.getString(R.string.preferred_download_format_dialog_title);
		String boldFormatString = activity.getString(R.string.aac);
		String body = String.format(activity.getString(R.string.preferred_download_format_dialog_msg), boldFormatString);
		Spannable content = new SpannableString(body);
		// The bold span starts where the text before the first match of the format name ends. For
		// example, "Downloads use AAC" split on "AAC" leaves "Downloads use " (14 characters), so
		// characters 14 to 17 are made bold.
		content.setSpan(new StyleSpan(Typeface.BOLD), body.split(boldFormatString)[0].length(), body.split(boldFormatString)[0].length() + boldFormatString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
		builder.title(title);
		builder.content(content);
		builder.positiveText(R.string.got_it);
		builder.negativeText(R.string.settings);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(final MaterialDialog dialog) {
				super.onPositive(dialog);
				model.getPreferencesModel().setHasPreferredDownloadFormat(true);
				if (onDownloadConfirmListener != null) {
					onDownloadConfirmListener.onDownloadConfirm();
				}
			}

			@Override
			public void onNegative(final MaterialDialog dialog) {
				super.onNegative(dialog);
				// The preference is recorded here as well, but the download is not confirmed.
				model.getPreferencesModel().setHasPreferredDownloadFormat(true);
				SDIPreferenceActivity.startActivity(activity);
			}
		});
		return builder.build();
	}

	public static void showPurchaseCompleteDialog(@NonNull final Activity activity) {
		new MaterialDialog.Builder(activity).customView(R.layout.shop_purchase_complete_layout, false).positiveText(R.string.got_it).show();
	}

	public interface OnDownloadConfirmListener {
		void onDownloadConfirm();
	}
}
