/*
 * Has no state or behaviour of its own. The nested interface's boolean returns tell the calling
 * adapter whether the click or long click was consumed.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;

/**
 * Item clicks of a RecyclerView: its adapters hand each row's click and long click on to an
 * {@link OnItemClickListener} with the row's adapter position.
 */
public class SDIRecyclerItemClickListener {

	public interface OnItemClickListener {

		/**
		 * @return true if the click was consumed
		 */
		public boolean onItemClick(View view, int position);

		/**
		 * @return true if the long click was consumed
		 */
		public boolean onItemLongClick(View view, int position);
	}

}
