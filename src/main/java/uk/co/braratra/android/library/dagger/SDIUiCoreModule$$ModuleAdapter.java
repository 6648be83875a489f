/*
 * Describes SDIUiCoreModule to the Dagger object graph without reflection: the members-injection
 * keys it may serve, the class given static injection, and one provides binding for
 * SDIUiApplicationModel. The graph builds the module through newModule and collects its bindings
 * with getBindings, then links them. During linking, attach requests the SDIApplicationModel
 * binding from the Linker, and get later calls the module's provides method with that binding's
 * value. Every array, flag and key here must match the @Module annotation and the provides method
 * on SDIUiCoreModule.
 */
package uk.co.braratra.android.library.dagger;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.util.SDIDialogUtil;

/**
 * Module adapter that contributes the bindings provided by {@link SDIUiCoreModule}.
 *
 * @see SDIUiCoreModule
 */
public final class SDIUiCoreModule$$ModuleAdapter extends ModuleAdapter<SDIUiCoreModule> {
  /**
   * These members keys must match the classes in the module's injects list, or those types cannot
   * be injected from this module.
   */
  private static final String[] INJECTS = {
      "members/nz.co.braranex.android.application.JDHDaggerApplication",
      "members/nz.co.braranex.android.daggerdrawer.app.JDDActivity",
      "members/nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity",
      "members/uk.co.braratra.android.library.SDARuntimeConfig",
      "members/uk.co.braratra.android.library.SDIUiApplicationModel",
      "members/uk.co.braratra.android.library.config.SDIRuntimeConfigImpl",
      "members/uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDIAddUserCreditCardJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDIApplyVoucherJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDISignUpToNewsletterJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob",
      "members/uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob",
      "members/uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob",
      "members/uk.co.braratra.android.library.eo.server.job.SDISearchShopReleasesJob",
      "members/uk.co.braratra.android.library.shop.SDIExternalActionActivity",
      "members/uk.co.braratra.android.library.ui.SDIAboutPreferenceActivity",
      "members/uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity",
      "members/uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity",
      "members/uk.co.braratra.android.library.ui.SDICreateAccountActivity",
      "members/uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity",
      "members/uk.co.braratra.android.library.ui.SDILoginActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicPlayerActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity",
      "members/uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity",
      "members/uk.co.braratra.android.library.ui.SDIPreferenceActivity",
      "members/uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopArtistTracksListActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopEditorialListActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopHomeActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopHomeBaseActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopLaunchActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopRecommendedReleaseListActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopReleaseActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopSearchActivity",
      "members/uk.co.braratra.android.library.ui.SDIShopVoucherOrAddCreditCardActivity",
      "members/uk.co.braratra.android.library.ui.core.SDIBaseActivity",
      "members/uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment",
      "members/uk.co.braratra.android.library.ui.core.SDIBasePreferenceActivity",
      "members/uk.co.braratra.android.library.ui.custom.SDIAddCreditCardView",
      "members/uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment",
      "members/uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment$TrackPagerAdapterView",
      "members/uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicNavigationDrawer",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopMerchandisingListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopNavigationDrawer",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment",
      "members/uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment",
      "members/uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment",
      "members/uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment",
      "members/uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment",
      "members/uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment$RecyclerViewAdapter",
      "members/uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter",
      "members/uk.co.braratra.android.library.ui.helper.SDIMusicTrackAdapter",
      "members/uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter",
      "members/uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter",
      "members/uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter",
      "members/uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter",
      "members/uk.co.braratra.android.library.ui.helper.adapter.SDIPlaylistTrackRecyclerAdapter",
      "members/uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter",
      "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask",
      "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask",
      "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask",
      "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask",
      "members/uk.co.braratra.android.library.ui.music.SDIMusicMainActivity",
      "members/uk.co.braratra.android.library.ui.music.SDIMusicSearchActivity",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainArtistListFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainReleaseListFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainTrackListFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment$RenamePlaylistDialogFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicSearchFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIRenamePlaylistDialogFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment",
      "members/uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment",
      "members/uk.co.braratra.android.library.ui.shop.SDIShopSearchViewAllListActivity",
      "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment",
      "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment",
      "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment",
      "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.SDIBaseStoreSearchFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.SDIShopSearchFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.SDIStoreSearchAllListFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridEditorialViewModel",
      "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridFragment",
      "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridMerchandisingViewModel",
      "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridPrismicViewModel",
      "members/uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment",
      "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel",
      "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionEditorialViewModel",
      "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionMerchandisingViewModel",
      "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionPrismicViewModel",
      "members/uk.co.braratra.android.library.ui.widget.SDIDownloadButton"
  };
  private static final Class<?>[] STATIC_INJECTIONS = { SDIDialogUtil.class };
  /**
   * No modules are included, so the SDIApplicationModel that the one provides binding needs has to
   * come from another module added to the same graph.
   */
  private static final Class<?>[] INCLUDES = { };

  /**
   * With overrides false, a duplicate key from another module is an error rather than a
   * replacement. With complete false, the module may depend on bindings it does not provide. With
   * library true, unused entries are not reported during full graph validation.
   */
  public SDIUiCoreModule$$ModuleAdapter() {
    // The flags mirror the module annotation: not overriding, incomplete, and library.
    super(SDIUiCoreModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * The module is passed to the graph as a class, so the adapter builds the instance.
   */
  @Override public SDIUiCoreModule newModule() {
    // Returns a new module on each call; the module has no state, and its public no-argument
    // constructor is what makes this possible.
    return new SDIUiCoreModule();
  }

  /**
   * Contributes the only binding, under the plain class-name key used to look up an unqualified
   * SDIUiApplicationModel. The binding keeps the module instance passed in here.
   */
  @Override public void getBindings(BindingsGroup bindings, SDIUiCoreModule module) {
    // The key string must equal the class name that injection sites request, without the
    // "members/" prefix, which marks members-injection keys such as those in INJECTS.
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.SDIUiApplicationModel", new ProvideUiApplicationModelProvidesAdapter(module));
  }

  /**
   * A {@code Binding<SDIUiApplicationModel>} backed by {@link SDIUiCoreModule#provideUiApplicationModel}.
   */
  public static final class ProvideUiApplicationModelProvidesAdapter extends ProvidesBinding<SDIUiApplicationModel> {
    /**
     * The module whose provideUiApplicationModel method get() calls; it stays fixed for the
     * binding's lifetime.
     */
    private final SDIUiCoreModule module;
    /**
     * This field is null until attach has run, so get() may only be called after the graph has
     * linked this binding.
     */
    private Binding<SDIApplicationModel> applicationModel;

    /**
     * Created once per getBindings call with the module instance the graph supplies. setLibrary
     * follows the super call because the library flag is not a constructor argument.
     */
    public ProvideUiApplicationModelProvidesAdapter(SDIUiCoreModule module) {
      // The arguments are the key this binding provides, true for singleton so the graph caches
      // the first value as @Singleton asks, and the module class and method names that identify
      // where the binding comes from.
      super("uk.co.braratra.android.library.SDIUiApplicationModel", true, "uk.co.braratra.android.library.dagger.SDIUiCoreModule", "provideUiApplicationModel");
      this.module = module;
      // Marks this binding as library, so the graph does not report it when no injection site uses
      // it.
      setLibrary(true);
    }

    /**
     * The Linker calls this while linking. The requested binding may itself be linked later, which
     * is why its value is read only in get(). SDIUiCoreModule is passed as the requester, and this
     * class's loader is used to find the requested type.
     */
    @Override public void attach(Linker linker) {
      // The unchecked cast matches the key, which names SDIApplicationModel, so the returned
      // binding produces that type.
      applicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIUiCoreModule.class, getClass().getClassLoader());
    }

    /**
     * Reports applicationModel as a provision dependency so the graph can check and order
     * dependencies. injectMembersBindings is left untouched because the provides method needs no
     * members injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Without this entry, graph analysis could not trace that SDIUiApplicationModel needs
      // SDIApplicationModel.
      getBindings.add(applicationModel);
    }

    /**
     * Each call reads the current SDIApplicationModel from its binding and passes it to the
     * module. Caching for the singleton scope is done by the graph, not here.
     */
    @Override public SDIUiApplicationModel get() {
      // The module casts its argument, so a ClassCastException from a root model of another type
      // surfaces from this call.
      return module.provideUiApplicationModel(applicationModel.get());
    }
  }
}
