/*
 * Declares, as a Dagger module, the types the object graph may inject members into and the one
 * static injection target. It provides SDIUiApplicationModel by casting the SDIApplicationModel
 * that another module in the graph supplies. complete = false is needed because
 * SDIApplicationModel is not provided here, and library = true keeps unused listed types and
 * bindings from being reported. SDIUiCoreModule$$ModuleAdapter mirrors the injects and
 * staticInjections lists entry for entry, writing nested classes with a '$' in their keys, so the
 * two must always list the same types.
 */
package uk.co.braratra.android.library.dagger;

import dagger.Provides;

import javax.inject.Singleton;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.daggerdrawer.app.JDDActivity;
import nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity;

import uk.co.braratra.android.library.SDARuntimeConfig;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfigImpl;
import uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob;
import uk.co.braratra.android.library.eo.application.job.SDIAddUserCreditCardJob;
import uk.co.braratra.android.library.eo.application.job.SDIApplyVoucherJob;
import uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob;
import uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob;
import uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob;
import uk.co.braratra.android.library.eo.application.job.SDISignUpToNewsletterJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopReleasesJob;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIAboutPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity;
import uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity;
import uk.co.braratra.android.library.ui.SDICreateAccountActivity;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistTracksListActivity;
import uk.co.braratra.android.library.ui.SDIShopEditorialListActivity;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeBaseActivity;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.SDIShopRecommendedReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.SDIShopVoucherOrAddCreditCardActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIBasePreferenceActivity;
import uk.co.braratra.android.library.ui.custom.SDIAddCreditCardView;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment;
import uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicNavigationDrawer;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopMerchandisingListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopNavigationDrawer;
import uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIMusicTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIPlaylistTrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicSearchActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainArtistListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainReleaseListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainTrackListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicSearchFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIRenamePlaylistDialogFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchViewAllListActivity;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment;
import uk.co.braratra.android.library.ui.shop.fragment.SDIBaseStoreSearchFragment;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopSearchFragment;
import uk.co.braratra.android.library.ui.shop.fragment.SDIStoreSearchAllListFragment;
import uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridEditorialViewModel;
import uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridFragment;
import uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridMerchandisingViewModel;
import uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridPrismicViewModel;
import uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment;
import uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel;
import uk.co.braratra.android.library.ui.shop.home.SDIShopSectionEditorialViewModel;
import uk.co.braratra.android.library.ui.shop.home.SDIShopSectionMerchandisingViewModel;
import uk.co.braratra.android.library.ui.shop.home.SDIShopSectionPrismicViewModel;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;

/**
 * The UI module: it lets the graph inject the screens, fragments, view models, adapters and UI jobs
 * of the library, and hands out the application model as the UI application model. It is passed
 * to the graph as a class, so it keeps a no-argument constructor.
 */
@dagger.Module(
        staticInjections = {
                SDIDialogUtil.class
        },
        injects = {
                JDHDaggerApplication.class,
                JDDActivity.class,
                JDDAppCompatActivity.class,
                SDARuntimeConfig.class,
                SDIUiApplicationModel.class,
                SDIRuntimeConfigImpl.class,
                SDIAcceptTermsAndConditionsJob.class,
                SDIAddUserCreditCardJob.class,
                SDIApplyVoucherJob.class,
                SDICreateAccountJob.class,
                SDIProcessPushNotificationJob.class,
                SDISignOutUserJob.class,
                SDISignUpToNewsletterJob.class,
                SDIUpdateChartArtistsJob.class,
                SDIUpdatePushNotificationTagsJob.class,
                SDIGetChartArtistsJob.class,
                SDISearchShopReleasesJob.class,
                SDIExternalActionActivity.class,
                SDIAboutPreferenceActivity.class,
                SDIAcceptTermsAndConditionsDialogActivity.class,
                SDIAutoUpgradeDialogActivity.class,
                SDICreateAccountActivity.class,
                SDIDownloadTrackListActivity.class,
                SDILoginActivity.class,
                SDIMusicArtistDetailsActivity.class,
                SDIMusicPlayQueueActivity.class,
                SDIMusicPlayerActivity.class,
                SDIMusicPlaylistViewActivity.class,
                SDIMusicReleaseDetailsActivity.class,
                SDIMusicWishlistListActivity.class,
                SDIPreferenceActivity.class,
                SDISelectDownloadDirectoryDialogActivity.class,
                SDIShopArtistDetailsActivity.class,
                SDIShopArtistReleaseTrackListsActivity.class,
                SDIShopArtistTracksListActivity.class,
                SDIShopEditorialListActivity.class,
                SDIShopGenreReleaseArtistListsActivity.class,
                SDIShopHomeActivity.class,
                SDIShopHomeBaseActivity.class,
                SDIShopLaunchActivity.class,
                SDIShopPurchaseConfirmationActivity.class,
                SDIShopRecommendedReleaseListActivity.class,
                SDIShopReleaseActivity.class,
                SDIShopSearchActivity.class,
                SDIShopVoucherOrAddCreditCardActivity.class,
                SDIBaseActivity.class,
                SDIBaseNavigationDrawerFragment.class,
                SDIBasePreferenceActivity.class,
                SDIAddCreditCardView.class,
                SDIPlayerBarFragment.class,
                SDIPlayerBarFragment.TrackPagerAdapterView.class,
                SDIAboutPreferenceFragment.class,
                SDIDownloadListFragment.class,
                SDIMusicArtistDetailsFragment.class,
                SDIMusicMainListFragment.class,
                SDIMusicNavigationDrawer.class,
                SDIMusicPlayQueueFragment.class,
                SDIMusicPlayerFragment.class,
                SDIMusicReleaseDetailsFragment.class,
                SDIMusicWishlistListFragment.class,
                SDIPreferenceFragment.class,
                SDIShopArtistDetailsListFragment.class,
                SDIShopArtistReleaseListFragment.class,
                SDIShopArtistSimilarArtistListFragment.class,
                SDIShopArtistTrackListFragment.class,
                SDIShopEditorialListFragment.class,
                SDIShopGenreArtistListFragment.class,
                SDIShopGenreListFragment.class,
                SDIShopGenreReleaseListFragment.class,
                SDIShopMerchandisingListFragment.class,
                SDIShopNavigationDrawer.class,
                SDIShopPurchasePaypalFragment.class,
                SDIShopRecommendedReleaseListFragment.class,
                SDIShopReleaseFragment.class,
                SDIShopApplyVoucherDialogFragment.class,
                SDIShopPurchaseConfirmationDialogFragment.class,
                SDIMusicAddToDialogFragment.class,
                SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter.class,
                SDIDownloadQueueTrackAdapter.class,
                SDIMusicTrackAdapter.class,
                SDIPlaylistsAdapter.class,
                SDIShopReleaseTrackListAdapter.class,
                SDITrackListTrackAdapter.class,
                SDIChartReleaseRecyclerAdapter.class,
                SDIPlaylistTrackRecyclerAdapter.class,
                SDITrackRecyclerAdapter.class,
                SDIQueueAllSongsForPlayFromArtistAsyncTask.class,
                SDIQueueAllSongsForPlayFromReleaseAsyncTask.class,
                SDIQueueSdiIdForPlayAsyncTask.class,
                SDIQueueTracksForPlayAsyncTask.class,
                SDIMusicMainActivity.class,
                SDIMusicSearchActivity.class,
                SDIBaseMusicSearchFragment.class,
                SDIMusicMainArtistListFragment.class,
                SDIMusicMainReleaseListFragment.class,
                SDIMusicMainTrackListFragment.class,
                SDIMusicPlaylistFragment.class,
                SDIMusicPlaylistListFragment.class,
                SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.class,
                SDIMusicSearchFragment.class,
                SDIRenamePlaylistDialogFragment.class,
                SDISortSelectionDialogFragment.class,
                SDIYourMusicContainerFragment.class,
                SDIShopSearchViewAllListActivity.class,
                SDIShopChartsArtistListFragment.class,
                SDIShopChartsContainerFragment.class,
                SDIShopChartsReleaseListFragment.class,
                SDIShopChartsTrackListFragment.class,
                SDIBaseStoreSearchFragment.class,
                SDIShopEditorialGridFragment.class,
                SDIShopMerchandisingGridFragment.class,
                SDIShopSearchFragment.class,
                SDIStoreSearchAllListFragment.class,
                SDIShopSectionGridEditorialViewModel.class,
                SDIShopSectionGridFragment.class,
                SDIShopSectionGridMerchandisingViewModel.class,
                SDIShopSectionGridPrismicViewModel.class,
                SDIShopHomeSectionedListFragment.class,
                SDIShopSectionBaseViewModel.class,
                SDIShopSectionEditorialViewModel.class,
                SDIShopSectionMerchandisingViewModel.class,
                SDIShopSectionPrismicViewModel.class,
                SDIDownloadButton.class
        },
        complete = false, library = true)
public class SDIUiCoreModule {

    // newModule in the adapter calls this constructor. The module keeps no fields, so every
    // instance behaves the same.
    public SDIUiCoreModule() {
    }

    // The root model contributed by SDAApplicationModule is an SDIUiApplicationModel; the cast
    // fails if a module of higher priority contributes a root model of another type.
    @Provides @Singleton
    public SDIUiApplicationModel provideUiApplicationModel(final SDIApplicationModel applicationModel) {
        // The cast returns the same object, not a copy, so the UI model and the application model
        // are one instance. @Singleton makes the graph call this method once per graph and hand
        // that result to every injection of SDIUiApplicationModel, so a ClassCastException here is
        // thrown from the first such injection.
        return (SDIUiApplicationModel)applicationModel;
    }
}
