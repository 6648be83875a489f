/*
 * Dagger binding that builds and fills SDIShopArtistSimilarArtistListFragment. attach resolves the
 * application-model binding and the superclass members binding, and getDependencies reports both
 * as members-injection dependencies. get constructs a fragment and hands it to injectMembers,
 * which sets mModel and then runs the superclass injection. attach must run before get or
 * injectMembers, since both binding fields stay null until then.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * This code is auto-generated, do not modify.
 */
public final class SDIShopArtistSimilarArtistListFragment$$InjectAdapter extends Binding<SDIShopArtistSimilarArtistListFragment>
      {
   private Binding<SDIApplicationModel> mModel;
   private Binding<SDIBaseDaggerFragment> supertype;

   public SDIShopArtistSimilarArtistListFragment$$InjectAdapter() {
   // The arguments are the provide key, the members key, false so that the binding is not a
   // singleton, and the class that requires it.
   super("uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment", false, SDIShopArtistSimilarArtistListFragment.class);
   }

   @Override
   @SuppressWarnings("unchecked")
   public void attach(Linker linker) {
      mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopArtistSimilarArtistListFragment.class, getClass().getClassLoader());
      // The members key targets the superclass injections, and the false flag lets that binding
      // resolve even when the superclass declares no injectable members.
      supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopArtistSimilarArtistListFragment.class, getClass().getClassLoader(), false, true);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(mModel);
      injectMembersBindings.add(supertype);
   }

   @Override
   public SDIShopArtistSimilarArtistListFragment get() {
      SDIShopArtistSimilarArtistListFragment result = new SDIShopArtistSimilarArtistListFragment();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(SDIShopArtistSimilarArtistListFragment object) {
      object.mModel = mModel.get();
      // The own field is set first, then the superclass fields are filled on the same object.
      supertype.injectMembers(object);
   }

}
