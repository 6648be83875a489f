/*
 * Dagger binding for SDIShopChartsArtistListFragment. attach looks up one binding per injected
 * field, plus one for the SDIBaseDaggerFragment members. getDependencies reports them all as
 * injection-time dependencies, and injectMembers copies each resolved value into the fragment's
 * package-visible fields before passing the same object to the supertype binding. get builds a
 * fresh fragment with the no-argument constructor and injects it, so attach must have run before
 * get or injectMembers is used.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIShopChartsArtistListFragment$$InjectAdapter extends Binding<SDIShopChartsArtistListFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SCMServerUtil.OauthConsumer> mConsumer;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<Serializer> mSerializer;
  private Binding<RequestQueue> mQueue;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopChartsArtistListFragment$$InjectAdapter() {
    // Registers both a provide key (the class name) and a members key (with the members/ prefix);
    // the false marks the binding as not a singleton, so each get returns a new fragment.
    super("uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment", "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment", false, SDIShopChartsArtistListFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopChartsArtistListFragment.class, getClass().getClassLoader());
    mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDIShopChartsArtistListFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIShopChartsArtistListFragment.class, getClass().getClassLoader());
    mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIShopChartsArtistListFragment.class, getClass().getClassLoader());
    mQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SDIShopChartsArtistListFragment.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so only field injection of
    // SDIBaseDaggerFragment is asked for, not construction of one.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopChartsArtistListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All six go into injectBindings and none into getBindings, since the fragment receives them
    // only through field injection.
    injectBindings.add(mModel);
    injectBindings.add(mConsumer);
    injectBindings.add(mDbHelper);
    injectBindings.add(mSerializer);
    injectBindings.add(mQueue);
    injectBindings.add(supertype);
  }

  @Override
  public SDIShopChartsArtistListFragment get() {
    SDIShopChartsArtistListFragment result = new SDIShopChartsArtistListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopChartsArtistListFragment object) {
    object.mModel = mModel.get();
    object.mConsumer = mConsumer.get();
    object.mDbHelper = mDbHelper.get();
    object.mSerializer = mSerializer.get();
    object.mQueue = mQueue.get();
    // Superclass fields are injected last, after this class's own five fields.
    supertype.injectMembers(object);
  }
}
