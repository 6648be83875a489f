/*
 * Tells the Dagger object graph how to build and inject an SDIShopArtistReleaseTrackListsActivity.
 * attach looks up the analytics tracker binding and the base-class members binding, and
 * getDependencies reports both. injectMembers sets the tracker field and then hands the object to
 * the base binding. attach must run before any other method, because until then both binding
 * fields are null.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIShopArtistReleaseTrackListsActivity$$InjectAdapter
    extends Binding<SDIShopArtistReleaseTrackListsActivity> {
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
  private Binding<SDIBaseActivity> supertype;

  public SDIShopArtistReleaseTrackListsActivity$$InjectAdapter() {
    // Both the provide key and the members key name the activity, and false marks it as not a
    // singleton, so each get call builds a new instance.
    super("uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity", "members/uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity", false, SDIShopArtistReleaseTrackListsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopArtistReleaseTrackListsActivity.class, getClass().getClassLoader());
    // The members/ prefix asks only for field injection of SDIBaseActivity, so the fields declared
    // in the base class are filled by its own binding and not here.
    supertype = (Binding<SDIBaseActivity>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseActivity", SDIShopArtistReleaseTrackListsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopArtistReleaseTrackListsActivity get() {
    SDIShopArtistReleaseTrackListsActivity result = new SDIShopArtistReleaseTrackListsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopArtistReleaseTrackListsActivity object) {
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    // The subclass field is set first, and then the base binding fills the inherited fields of the
    // same object.
    supertype.injectMembers(object);
  }

}
