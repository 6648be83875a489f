/*
 * Static helpers for a shop release screen. One tags four views with transition names and wraps
 * them as shared elements for a scene-transition activity start. The other handles a buy tap: it
 * records an analytics event, then either settles on one package variant itself or hands the
 * choice to a package dialog whose result returns to the calling fragment. In every other case it
 * replaces the basket contents with the release and starts a purchase.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopSelectPackageDialogFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIShopReleaseUtil {

	private static final String SELECT_PACKAGE_DIALOG = "SELECT_PACKAGE_DIALOG";

	/**
	 * Each view gets its transition name before the pairs are built, so the returned options pair
	 * every view with the name it now carries.
	 */
	public static ActivityOptions makeSharedElements(Activity activity, View imageView, View summaryContainer, View artistName, View releasePriceText) {
		final String imageViewTransitionName = activity.getString(R.string.viewname_albumart);
		final String summaryViewTransitionName = activity.getString(R.string.viewname_releaseprice);
		final String artistNameTransitionName = activity.getString(R.string.viewname_releaseartist);
		final String releasePriceTextTransitionName = activity.getString(R.string.viewname_releaseprice);

		imageView.setTransitionName(imageViewTransitionName);
		summaryContainer.setTransitionName(summaryViewTransitionName);
		artistName.setTransitionName(artistNameTransitionName);
		releasePriceText.setTransitionName(releasePriceTextTransitionName);

		final List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();

		pairs.add(new Pair<View, String>(imageView, imageViewTransitionName));
		pairs.add(new Pair<View, String>(summaryContainer, summaryViewTransitionName));
		pairs.add(new Pair<View, String>(artistName, artistNameTransitionName));
		pairs.add(new Pair<View, String>(releasePriceText, releasePriceTextTransitionName));

		// The list becomes a Pair array for the varargs call, in the same order as the adds.
		return ActivityOptions.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
	}

	public static void onBuyItemClick(Fragment parentFragment, SDIShopRelease release, String analyticsPageTitle) {

		/* Track. */
		SDIAnalyticsUtil.trackEventBuyRelease(analyticsPageTitle);

		// Stays null when the release is not packaged, has no packages, or filtering leaves none;
		// the release is then added with no variant.
		Long givenVariantId = null;
		if (release instanceof SDIPackaged
				&& release != null
				&& !JSAArrayUtil.isEmpty(release.getPackages())) {

			final List<SDIPackage> targetPackages;
			// In HD-only mode only the packages returned by getHighQualityPackages count; if that
			// keeps one of three packages, that one is bought with no dialog.
			if (SDIApplication.getRuntimeConfig().isHdOnly()) {
				targetPackages = SDIPackage.Util.getHighQualityPackages(release.getPackages());
			} else {
				targetPackages = new ArrayList<SDIPackage>(release.getPackages());
			}

			final int numPackages = targetPackages.size();
			if (numPackages == 1) {

				givenVariantId = targetPackages.get(0).getSdiId();

			} else if (numPackages > 1) {

				/* We have multiple results so leave it to the user. */
				final SDIShopSelectPackageDialogFragment selectPackageDialog = SDIShopSelectPackageDialogFragment.newInstance(release, parentFragment.getString(R.string.purchase_options));

				/* Deliver the selection back to the parent fragment. */
				selectPackageDialog.setTargetFragment(parentFragment, SDIConstants.MERCHANDISING_RELEASE_PACKAGE_REQUESTCODE);

				/* Show. */
				selectPackageDialog.show(parentFragment.getFragmentManager(), SELECT_PACKAGE_DIALOG);
				// No basket change or purchase happens here; the choice reaches the parent
				// fragment under the request code set above.
				return;

			}
		}

		/* Basket. */
		final SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
		// Clearing first leaves this release as the basket's only addition before purchase.
		basketModel.clearBasket();
		basketModel.addToBasket(release, givenVariantId);

		/* Purchase. */
		SDIUiShopHelper.attemptPurchase(parentFragment);
	}
}
