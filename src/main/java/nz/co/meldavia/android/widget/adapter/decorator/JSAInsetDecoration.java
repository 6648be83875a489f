/*
 * Turns a per-position InsetLookup into item offsets. The int constructor wraps a lookup that
 * gives the same inset on all four sides. An item with no adapter position, or with a null result
 * from the lookup, gets no offset.
 */
package nz.co.meldavia.android.widget.adapter.decorator;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Insets the items of a {@link RecyclerView}: the same inset on every side of every item, or the insets that an
 * {@link InsetLookup} gives per adapter position.
 */
public class JSAInsetDecoration extends RecyclerView.ItemDecoration {

    public interface InsetLookup {
        /**
         * @return the left, top, right and bottom insets of the item at the adapter position, or null for none
         */
        Rect getInsets(int position);
    }

    private final InsetLookup mInsetLookup;

    public JSAInsetDecoration(final int inset) {
        this(new InsetLookup() {
            @Override
            public Rect getInsets(int position) {
                // A new Rect on each call. Inset 8 gives (8, 8, 8, 8), so two neighbouring items
                // in a vertical list sit 16 apart.
                return new Rect(inset, inset, inset, inset);
            }
        });
    }

    public JSAInsetDecoration(InsetLookup insetLookup) {
        mInsetLookup = insetLookup;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // The lookup is not asked about children that have no adapter position.
        final Rect insets = position == RecyclerView.NO_POSITION ? null : mInsetLookup.getInsets(position);
        if (insets == null) {
            outRect.setEmpty();
        }
        else {
            // outRect takes a copy of the values, so the lookup's Rect is not kept.
            outRect.set(insets);
        }
    }
}
