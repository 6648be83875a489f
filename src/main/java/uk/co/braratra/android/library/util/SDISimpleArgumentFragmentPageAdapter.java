package uk.co.braratra.android.library.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Purpose:  Fragment page adapter that instantiates its fragments with arguments
 */
public class SDISimpleArgumentFragmentPageAdapter extends SDISimpleFragmentPagerAdapter {

	/* Members */
	private Bundle[] mArguments;

	// region Constructor

	/**
	 * Default constructor
	 *
	 * @param fragments       The fragments to use for the page adapter items.
	 * @param arguments       The arguments to apply to the fragments. Can be null, uneven or even, any length.
	 */
	public SDISimpleArgumentFragmentPageAdapter(Context context, FragmentManager fragmentManager, List<String> fragments, Bundle[] arguments) {
		this(context, fragmentManager, fragments, arguments, null, false);
	}

	public SDISimpleArgumentFragmentPageAdapter(Context context, FragmentManager fragmentManager, List<String> fragments, Bundle[] arguments, List<String> titles, boolean hasArrows) {
		super(context, fragmentManager, fragments, titles, hasArrows);
		mArguments = arguments;
	}

	// endregion Constructor

	// region Interface Wrapper

	@Override
	public Fragment getItem(int position) {
		// A fragment already held by the manager under this position's tag is reused, so arguments
		// apply only on first creation.
		Fragment fragment = mFragmentManager.findFragmentByTag(getItemTag(position));
		if (fragment != null) {
			return fragment;
		}
		Bundle args = null;
		// Positions past the array end reuse the last bundle, e.g. 2 bundles for 4 pages gives
		// pages 2 and 3 the second bundle; a null or empty array gives no arguments.
		if (mArguments != null && mArguments.length > 0) {
			args = mArguments[Math.min(position, mArguments.length - 1)];
		}
		return Fragment.instantiate(getContext(), getFragmentNames().get(position), args);
	}

	/* For page selected listener. */
	@Override
	public void onPageSelected(int position) {
		// Resolving the item first makes sure the page's fragment exists before the base class
		// handles selection.
		this.getItem(position);

		super.onPageSelected(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Called for its side effect only: the fragment is resolved before the title is read.
		this.getItem(position);
		return super.getPageTitle(position);
	}

	// endregion Interface Wrapper
}
