package nz.co.braranex.android.daggerdrawer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that notifies a listener when it is detached from its window.
 *
 */
public class DetachWindowScrollView extends ScrollView
{
	
	private OnDetachedFromWindowListener _Listener;

	public DetachWindowScrollView( Context context )
	{
		super( context );
	}

	public DetachWindowScrollView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public DetachWindowScrollView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The base detach runs before the listener is called, so the listener sees the view
		// already detached.
		super.onDetachedFromWindow();
		
		// No listener is the default; detaching without one does nothing extra.
		if(_Listener!=null)
		{
			_Listener.onDetachedFromWindow();
		}
	}

	/**
	 * Sets the onDetachedFromWindow listener, this will be called by the {@link #onDetachedFromWindow()} override.
	 * @param listener	The listener to callback in onDetachedFromWindow.
	 */
	public void setOnDetachedFromWindowListener( OnDetachedFromWindowListener listener )
	{
		// Only one listener is kept; a later call replaces it, and null clears it.
		_Listener = listener;
	}

	/**
	 * This interface describes a callback for onDetachedFromWindow. 
	 *
	 */
	public interface OnDetachedFromWindowListener
	{
		public void onDetachedFromWindow();
	}

}
