package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.ui.JDHDaggerSupportFragment;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Fragment used to manage interactions for and presentation of a navigation drawer.
 */
public abstract class SDIBaseNavigationDrawerFragment extends JDHDaggerSupportFragment implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Item type for displaying a divider anywhere in the nav drawer.
	 */
	public static final int ITEM_TYPE_DIVIDER = -1;

	/**
	 * Item type for the settings item.
	 */
	public static final int ITEM_TYPE_SETTINGS = 0;
	/**
	 * Settings item.
	 */
	public static final NavDrawerItem SETTINGS_ITEM = new NavDrawerItem("settings", 0, ITEM_TYPE_SETTINGS);
	@Inject
	protected SDIRuntimeConfig mRuntimeConfig;
	/**
	 * The currently selected item.
	 */
	protected NavDrawerItem mSelectedNavDrawerItem;
	/**
	 * the application model (for signing out)
	 */
	@Inject
	protected SDIApplicationModel mModel;
	/**
	 * The main list of items.
	 */
	protected ListView mListView;
	/**
	 * The feedback button
	 */
	protected View mFeedbackButton;
	/**
	 * Used to display the email address of the user.
	 */
	protected TextView mEmailTextView;
	/**
	 * The progress bar shown in the header while signing out.
	 */
	protected View mHeaderProgressBar;
	/**
	 * The sign in and sign up buttons
	 */
	protected Button mSignInButton, mSignUpButton;
	/**
	 * The popup menu button.
	 */
	protected ImageButton mHeaderMenuButton;
	/**
	 * The header layout
	 */
	protected ViewGroup mHeaderLayout;
	/**
	 * Save the selected item.
	 */
	private static final String SELECTED_NAV_DRAWER_ITEM = "selected_navigation_drawer_item";
	// A pointer to the current callbacks instance (the Activity).
	protected NavigationDrawerCallbacks mFragmentListener;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Nav adapter
	 */
	private NavAdapter mAdapter;
	private View mFragmentContainerView;
	private ViewGroup mFooterLayout;
	/**
	 * This is the same list instance the adapter holds, so setItems changes it in place. Assigning
	 * a new list here would leave the adapter showing the old items.
	 */
	private final List<NavDrawerItem> mItems = new ArrayList<>();
	/**
	 * Kept so that onPause can cancel a sign-out that is still running.
	 */
	private AsyncTask<Bundle, Void, Boolean> mSignoutAsyncTask;
	/**
	 * True only when restored from saved state. setUp then does not open the drawer on its own.
	 */
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	/**
	 * The sign-in state the header last showed. onResume compares it with the current state and
	 * redraws only if the two differ.
	 */
	private boolean mUserSignedIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once this persisted flag is true, setUp never opens the drawer automatically.
		mUserLearnedDrawer = mModel.getPreferencesModel().hasUserLearnedNavigationDrawer();
		if (savedInstanceState != null) {
			// The selection is restored by direct assignment rather than selectItem, so no
			// selection-change callback fires for the restored item.
			mSelectedNavDrawerItem = (NavDrawerItem)savedInstanceState.getSerializable(SELECTED_NAV_DRAWER_ITEM);
			mFromSavedInstanceState = true;
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set up the adapter that will load items.
		mAdapter = new NavAdapter(getActivity(), mItems);
		// setup listener for main item list
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// ListView positions include the header view, so the item is read through the list
				// rather than by an index into mItems. This returns null for the header and the
				// footer.
				NavDrawerItem item = (NavDrawerItem)mListView.getItemAtPosition(position);
				if(item == null) return;
				// The listener decides whether the click becomes the selection. The drawer closes
				// in either case.
				boolean allowItemCall = mFragmentListener.onNavigationDrawerItemClick(item);
				if(allowItemCall) {
					selectItem(item);
				}
				closeDrawer();
			}

		});
		// mListView is passed as parent only for layout params; the view is not attached because
		// addHeaderView attaches it below.
		mHeaderLayout = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.nav_drawer_header, mListView, false);

		mHeaderMenuButton = (ImageButton)mHeaderLayout.findViewById(R.id.menu_button);
		// setup popup list for header
		mHeaderMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getActivity(), mHeaderLayout, Gravity.RIGHT);
				popupMenu.inflate(R.menu.nav_drawer_header);
				popupMenu.setOnMenuItemClickListener(SDIBaseNavigationDrawerFragment.this);
				popupMenu.show();
			}
		});
		// The theme must set this attribute to a colour resource. Otherwise resourceId is 0 and
		// getColor throws.
		int accentColor = JSAResourceUtil.resolveThemeAttribute(getActivity(), R.attr.sdi_navigation_drawer_accent).resourceId;
		mHeaderMenuButton.setColorFilter(getResources().getColor(accentColor));
		// email textview
		mEmailTextView = (TextView)mHeaderLayout.findViewById(R.id.email_textview);
		int navDrawerColor = getActivity().getResources().getColor(R.color.sdi_nav_drawer_color);
		mSignInButton = (Button)mHeaderLayout.findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentListener.onSignInClick();
			}
		});
		mSignInButton.setTextColor(navDrawerColor);
		mSignUpButton = (Button)mHeaderLayout.findViewById(R.id.sign_up_button);
		mSignUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentListener.onSignUpClick();
			}
		});
		mSignUpButton.setTextColor(navDrawerColor);
		// progress bar for header
		mHeaderProgressBar = mHeaderLayout.findViewById(R.id.header_progress_bar);
		// inflate footer layout
		mFooterLayout = inflateFooter();
		// Header and footer are added before setAdapter; older platform versions reject
		// addHeaderView after an adapter is set. Passing false makes them unselectable, so clicks
		// on them reach onItemClick with a null item.
		mListView.addHeaderView(mHeaderLayout, null, false);
		mListView.addFooterView(mFooterLayout, null, false);
		mListView.setAdapter(mAdapter);

		// FEEDBACK BUTTON
		if(mRuntimeConfig.isFeedbackShown()) {
			// Click listener for feedback button
			mFeedbackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// track analytics
					SDIAnalyticsUtil.trackEventFeedbackBanner();
					// open feedback url
					String feedbackUrl = getString(R.string.feedback_url);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl)));
				}
			});
		} else {
			// Hide feedback view
			mFeedbackButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflate the footer layout.
	 *
	 * @return the inflated footer layout.
	 */
	protected abstract ViewGroup inflateFooter();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
		// Update to current sign in status
		updateHeader();
		// Update view
		updateView();
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Sign-in state decides what shows: the email and menu button when signed in, the sign-in and
	 * sign-up buttons otherwise.
	 */
	private void updateHeader() {
		// update state
		mUserSignedIn = SDIShopHelper.isUserLoggedIn(mModel);
		// update UI
		mEmailTextView.setText(mUserSignedIn ? mModel.getUserEmail() : null);
		mHeaderMenuButton.setVisibility(mUserSignedIn ? View.VISIBLE : View.GONE);
		mSignInButton.setVisibility(mUserSignedIn ? View.GONE : View.VISIBLE);
		mSignUpButton.setVisibility(mUserSignedIn ? View.GONE : View.VISIBLE);
	}

	public boolean isDrawerOpen() {
		// Returns false until setUp has been called.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The activity's layout must already contain the fragment container, or later open and
		// close calls get a null view.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), // host Activity
												  mDrawerLayout, // DrawerLayout object
												  R.string.navigation_drawer_open, // "open drawer" description for accessibility
												  R.string.navigation_drawer_close // "close drawer" description for accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity
				// returns null.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					mModel.getPreferencesModel().setUserLearnedNavigationDrawer(true);
				}
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};
		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
		// but only if we're not restoring from a saved instance state
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// Opens the drawer once on first use, so the user sees it exists. It is skipped after
			// a restore to keep the restored drawer state.
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		// This replaces any drawer listener set earlier on this layout.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Allows the items to be set.
	 *
	 * @param items        the list of items.
	 * @param selectedItem the initially selected item.
	 */
	public void setItems(List<? extends NavDrawerItem> items, NavDrawerItem selectedItem) {
		// The check is skipped for an empty list or a null selection. Containment uses
		// NavDrawerItem.equals, which compares type only.
		if(items.size() != 0 && selectedItem != null && !items.contains(selectedItem)) {
			throw new IllegalArgumentException("selected item: " + selectedItem + " not contained in items: "+items+" of size: "+items.size());
		}
		mItems.clear();
		mItems.addAll(items);
		// The fragment must be attached: selectItem calls the listener, which onDetach sets to
		// null. A selection equal to the current one fires no callback.
		selectItem(selectedItem);
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Select item in drawer.
	 *
	 * @param item to select.
	 * @return true if current item was changed, otherwise false.
	 */
	public boolean selectItem(NavDrawerItem item) {
		// Equality is by type, so a different instance of the same type counts as already
		// selected. null versus null is also no change.
		if(JSAObjectUtil.equals(item, mSelectedNavDrawerItem)) {
			return false;
		}
		// Items not in the list are refused. null is accepted and clears the selection.
		if (item != null && !mItems.contains(item)) {
			return false;
		}
		mSelectedNavDrawerItem = item;
		// notify fragment listener
		mFragmentListener.onNavigationDrawerItemSelectionChange(item);
		// update the view
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Return a {@link NavDrawerItem} that is currently selected.
	 *
	 * @return the item that is currently selected, or null if no item is selected.
	 */
	public NavDrawerItem getSelectedItem() {
		return mSelectedNavDrawerItem;
	}

	/**
	 * Get the index of the selected item.
	 *
	 * @return the position of the selected item, or -1 if nothing is selected.
	 */
	public int getSelectedItemIndex() {
		// This is the index in mItems, not the ListView position, which is offset by the header.
		// It is -1 when nothing is selected or the selected type is no longer in the list.
		return mSelectedNavDrawerItem != null ? mItems.indexOf(mSelectedNavDrawerItem) : -1;
	}

	/**
	 * Closes the drawer.
	 */
	protected void closeDrawer() {
		if(mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks; any other activity fails
			// here at attach time.
			mFragmentListener = (NavigationDrawerCallbacks)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mFragmentListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the sign-in state at pause so onResume can tell whether it changed meanwhile.
		mUserSignedIn = SDIShopHelper.isUserLoggedIn();
		if(mSignoutAsyncTask != null && mSignoutAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			// A cancelled AsyncTask skips onPostExecute, so the header is not refreshed by the
			// task. The state check in onResume covers that.
			mSignoutAsyncTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mUserSignedIn != SDIShopHelper.isUserLoggedIn(mModel)) {
			// Update to current sign in status
			updateHeader();
			// Update view
			updateView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState == null) {
			return;
		}
		// Stored as a Serializable; NavDrawerItem keeps only a title, a type and an icon id.
		outState.putSerializable(SELECTED_NAV_DRAWER_ITEM, mSelectedNavDrawerItem);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Update the view
	 */
	protected abstract void updateView();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/up click that opens and closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch(menuItem.getItemId()) {
			case R.id.sign_out_item:
				// user id (null if unknown)
				long userId = mModel.getUserId(-1);
				// signout task
				mSignoutAsyncTask = new SignoutAsync(getActivity(), (userId == -1 ? null : userId), mModel.getUserEmail()).execute();
				break;
			default:
				return false;
		}
		return true;
	}

	private void showProgress(boolean show) {
		mHeaderProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		// The menu button is hidden in both cases. updateHeader, called after the task ends,
		// restores it from the sign-in state.
		mHeaderMenuButton.setVisibility(View.GONE);
	}

	/**
	 * Syncs the state of the drawer.
	 */
	public void syncDrawerState() {
		mDrawerToggle.syncState();
	}

	private class SignoutAsync extends SDIUiApplicationJobUtil.SignoutUserAsyncTask {
		private SignoutAsync(Context context, Long userId, String email) {
			super(context, userId, email);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// track
			SDIAnalyticsUtil.trackEventSignOut(success);
			// ui
			showProgress(false);
			// Header and view are refreshed after sign-out whatever the result, so they reflect
			// the state the model reports.
			updateHeader();
			updateView();
		}
	}

	/**
	 * Callbacks interface for nav drawer item & sign in click events.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is clicked.
		 *
		 * @param navDrawerItem the item that was clicked
		 * @return true if the item should be visually selected.
		 */
		boolean onNavigationDrawerItemClick(NavDrawerItem navDrawerItem);

		/**
		 * Callback when selected nav drawer item has changed.
		 *
		 * @param navDrawerItem item.
		 */
		void onNavigationDrawerItemSelectionChange(NavDrawerItem navDrawerItem);

		/**
		 * Called when user clicks sign in button
		 */
		void onSignInClick();


		/**
		 * Called when user clicks sign up button
		 */
		void onSignUpClick();
	}

	/**
	 * Listener that can sync the drawer state.
	 */
	public interface DrawerFragmentListener {
		/**
		 * Syncs the state of the drawer.
		 */
		void syncDrawerState();
	}

	/**
	 * Adapter used to power the main navigation
	 */
	protected class NavAdapter extends JSACustomArrayAdapter<NavDrawerItem, NavViewHolder> {
		/**
		 * Text color for un-checked item
		 */
		private final int mNormalColor;
		/**
		 * Text color for checked item
		 */
		private final int mCheckedColor;


		/**
		 * Constructor.
		 *
		 * @param context the context.
		 * @param objects the objects.
		 */
		public NavAdapter(Context context, List<NavDrawerItem> objects) {
			// Layouts are listed as row then divider, the same order as the values 0 and 1 from
			// getItemViewType.
			super(NavViewHolder.class, context, new int[]{R.layout.nav_drawer_row, R.layout.nav_drawer_divider}, objects);
			// resolve colors
			mNormalColor = getContext().getResources().getColor(R.color.sdi_nav_drawer_color);
			int accentColor = JSAResourceUtil.resolveThemeAttribute(getContext(), R.attr.sdi_navigation_drawer_accent).resourceId;
			mCheckedColor  = getContext().getResources().getColor(accentColor);
		}

		@Override
		public int getItemViewType(int position) {
			// ------
			// 1 = divider
			// 0 = row.
			// ------
			return getItem(position).getType() == ITEM_TYPE_DIVIDER ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Dividers cannot be clicked or selected.
			return getItem(position).getType() != ITEM_TYPE_DIVIDER;
		}

		@Override
		protected void updateRow(final NavViewHolder holder, final NavDrawerItem item) {
			// ignore dividers
			if(item.getType() == ITEM_TYPE_DIVIDER) return;
			// title
			holder.itemTextView.setText(item.getTitle());
			// color/state
			boolean checked = JSAObjectUtil.equals(item, mSelectedNavDrawerItem);
			holder.itemTextView.setTextColor(checked ? mCheckedColor : mNormalColor);
			// icon & color
			if(item.getIcon() > 0) {
				holder.mIconImageView.setImageResource(item.getIcon());
			}
			if(checked) {
				holder.mIconImageView.setColorFilter(mCheckedColor);
			} else {
				// Rows are reused, so the tint from a previously checked row is cleared.
				holder.mIconImageView.clearColorFilter();
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	/**
	 * View holder for drawer rows.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	@JSAKeep
	public static class NavViewHolder extends JSACustomRowWrapper {

		// Optional bindings: a layout without these ids leaves the fields null instead of failing.
		@Nullable @BindView(android.R.id.text1) TextView itemTextView;
		@Nullable @BindView(android.R.id.icon1) ImageView mIconImageView;

		/**
		 * Constructor.
		 *
		 * @param view the row view.
		 */
		@JSAKeep
		public NavViewHolder(View view) {
			super(view);
			//noinspection ConstantConditions
			ButterKnife.bind(this, view);
		}
	}

	/**
	 * Item decorator for support lib recycler views
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	@JSAKeep
	protected static class OneShotDividerDecorator extends RecyclerView.ItemDecoration {
		// Reads the platform listDivider drawable from the context's theme.
		private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
		private Drawable mDivider;
		private int mPosition;

		public OneShotDividerDecorator(Context context, int pos) {
			final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
			mDivider = styledAttributes.getDrawable(0);
			// The TypedArray is recycled once the drawable is read.
			styledAttributes.recycle();
			mPosition = pos;
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(c, parent, state);
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			// getChildAt counts on-screen children, not adapter positions. After scrolling, the
			// divider follows whichever child sits at this index, and null means fewer children
			// are shown.
			View child = parent.getChildAt(mPosition);
			if (child == null) {
				return;
			}
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts just below the child's bottom margin.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			// Every item gets a bottom gap of the divider's height, though only one divider is
			// drawn.
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		}
	}

	/**
	 * A drawer item
	 */
	@JSAKeep
	public static class NavDrawerItem implements Serializable {
		/**
		 * Must stay the same so selections saved in instance state can be read back.
		 */
		private static final long serialVersionUID = 8106925657910906041L;
		/**
		 * The title to display.
		 */
		private final String mTitle;
		/**
		 * The drawer item type. Items are compared by their type. The type of {@link #ITEM_TYPE_DIVIDER} means that
		 * the nav drawer item is a divider.
		 */
		private final int mType;
		/**
		 * The resource id for the icon. If zero (or negative) then the icon is not set.
		 */
		private final int mIcon;

		/**
		 * Constructor
		 *
		 * @param title       name of item.
		 * @param iconId      the resource id for the icon.
		 * @param displayType the item type.
		 */
		@JSAKeep
		public NavDrawerItem(String title, @DrawableRes int iconId, int displayType) {
			mTitle = title;
			mType = displayType;
			mIcon = iconId;
		}

		/**
		 * @see #mTitle
		 */
		public String getTitle() {
			return mTitle;
		}

		/**
		 * @see #mType
		 */
		public int getType() {
			return mType;
		}

		/**
		 * @see #mIcon
		 */
		public int getIcon() {
			return mIcon;
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof NavDrawerItem)) {
				return false;
			}
			// Only the type is compared; title and icon are ignored. All dividers, with type -1,
			// are equal to one another, which affects contains, indexOf and selection.
			return ((NavDrawerItem)o).mType == mType;
		}

		@Override
		public int hashCode() {
			// Matches equals, which also uses only the type.
			return mType;
		}
	}
}
