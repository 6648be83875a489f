/*
 * An Observable whose subscribe behaviour is supplied after construction. The base constructor
 * receives a forwarding proxy, and a subclass later installs the real OnSubscribe exactly once.
 * Subscribing before that throws NullPointerException; installing twice throws
 * IllegalStateException.
 */
package nz.co.jallavia.android.observable;

import rx.Observable;
import rx.Subscriber;

public class JRXProxyObservable<T> extends Observable<T> {

  private final OnSubscribeProxy<T> mProxy;

  protected JRXProxyObservable(OnSubscribeProxy<T> state) {
    super(state);
    // Kept so setOnSubscribe reaches the same proxy that the base Observable calls on each
    // subscription.
    mProxy = state;
  }

  public static <T> JRXProxyObservable<T> build() {
    return new JRXProxyObservable<T>(new OnSubscribeProxy<T>());
  }

  protected void setOnSubscribe(final OnSubscribe<T> onSubscribe) {
    if (mProxy.mOnSubscribe != null) {
      throw new IllegalStateException("onSubscribe already set");
    }
    mProxy.mOnSubscribe = onSubscribe;
  }

  public static final class OnSubscribeProxy<T> implements OnSubscribe<T> {

    private OnSubscribe<T> mOnSubscribe;

    public void call(final Subscriber<? super T> subscriber) {
      // Read once into a local so that the null check and the call use the same value.
      OnSubscribe<T> onSubscribe = mOnSubscribe;
      if (onSubscribe == null) {
        throw new NullPointerException("onSubscribe cannot be null");
      }
      onSubscribe.call(subscriber);
    }

  }
}
