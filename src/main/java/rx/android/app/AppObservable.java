package rx.android.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;

import rx.Observable;
import rx.android.internal.Assertions;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Observable extension methods that work with application specific classes like {@link Activity}.
 *
 * @see Observable#lift(Observable.Operator)
 */
public final class AppObservable {
  /**
   * True only when the support-library Fragment class can be loaded. This is decided once, at
   * class load.
   */
  public static final boolean USES_SUPPORT_FRAGMENTS;
  static {
    boolean available;
    try {
      Class.forName("android.support.v4.app.Fragment");
      available = true;
    } catch (ClassNotFoundException e) {
      available = false;
    }
    USES_SUPPORT_FRAGMENTS = available;
  }
  /**
   * Events pass only while the activity is not finishing.
   */
  private static final Func1<Activity, Boolean> ACTIVITY_VALIDATOR = new Func1<Activity, Boolean>() {
    @Override
    public Boolean call(Activity activity) {
      return !activity.isFinishing();
    }
  };
  /**
   * isAdded is checked first, so getActivity is only called while the fragment is attached.
   */
  private static final Func1<Fragment, Boolean> FRAGMENT_VALIDATOR =
      new Func1<Fragment, Boolean>() {
        @Override
        public Boolean call(Fragment fragment) {
          return fragment.isAdded() && !fragment.getActivity().isFinishing();
        }
      };
  /**
   * Same rule as FRAGMENT_VALIDATOR, but for the support-library Fragment.
   */
  private static final Func1<android.support.v4.app.Fragment, Boolean> FRAGMENTV4_VALIDATOR =
      new Func1<android.support.v4.app.Fragment, Boolean>() {
        @Override
        public Boolean call(android.support.v4.app.Fragment fragment) {
          return fragment.isAdded() && !fragment.getActivity().isFinishing();
        }
      };

  private AppObservable() {
    throw new AssertionError("No instances");
  }

  /**
   * Binds the given source sequence to the life of an {@link Activity}.
   *
   * @param activity the activity to bind the lifetime to
   * @param source the source sequence
   * @return the observable sequence with the {@code activity} lifetime applied
   * @see #bindFragment(Object, Observable)
   */
  public static <T> Observable<T> bindActivity(final Activity activity,
      final Observable<T> source) {
    // Must be called on the UI thread. Events are then gated by ACTIVITY_VALIDATOR on each delivery.
    Assertions.assertUiThread();
    return source.observeOn(AndroidSchedulers.mainThread())
        .lift(new OperatorConditionalBinding(activity, ACTIVITY_VALIDATOR));
  }

  /**
   * Binds the given source sequence to the life of a {@link Fragment} subclass. Can be both the
   * support-v4 version or the native variant.
   *
   * @param targetFragment the fragment to bind the lifetime to
   * @param source the source sequence
   * @return the observable sequence with the {@code fragment} lifetime applied
   * @throws IllegalArgumentException If the {@code fragment} is neither a native or support library
   * fragment.
   * @see #bindActivity(Activity, Observable)
   */
  public static <T> Observable<T> bindFragment(final Object targetFragment,
      final Observable<T> source) {
    Assertions.assertUiThread();
    Observable<T> work = source.observeOn(AndroidSchedulers.mainThread());
    // The support check runs first and is guarded by USES_SUPPORT_FRAGMENTS, so the support class is never touched when
    // it is absent. Native fragments require Honeycomb or later.
    if (USES_SUPPORT_FRAGMENTS && targetFragment instanceof android.support.v4.app.Fragment) {
      return work.lift(new OperatorConditionalBinding(
        (android.support.v4.app.Fragment)targetFragment, FRAGMENTV4_VALIDATOR));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && targetFragment instanceof Fragment) {
      return work.lift(new OperatorConditionalBinding((Fragment)targetFragment,
          FRAGMENT_VALIDATOR));
    } else {
      // Anything else is rejected, including null or a native fragment below Honeycomb.
      throw new IllegalArgumentException(
          "Target fragment is neither a native nor support library Fragment");
    }
  }
}
