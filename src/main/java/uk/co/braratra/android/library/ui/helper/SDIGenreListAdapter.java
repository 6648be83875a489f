/*
 * Shows genres in a RecyclerView with a section header and divider at the start of each letter
 * group, and implements SectionIndexer over 27 labels, '#' followed by A to Z.
 * getSectionForPosition maps a position to the index of the first letter of its genre's name.
 * updateRow uses that index both for the row's label and for the comparison with the row before. A
 * header appears wherever the letter differs from the previous row, so a list not sorted by name
 * shows some letters more than once.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIGenre;

public class SDIGenreListAdapter extends JSACustomArrayRecyclerAdapter<SDIGenre, SDIGenreListAdapter.ViewHolder> implements SectionIndexer {

    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public SDIGenreListAdapter(final Context context, int resourceLayout, final List<SDIGenre> genreList) {
        super(ViewHolder.class, context, resourceLayout, genreList);
    }

    @Override
    protected void updateRow(final ViewHolder viewHolder, int position) {
        final SDIGenre genre = getItem(position);
        if(genre == null) {
            return;
        }

        final String genreName      = genre.toString();
        // Upper-cases only the first character of toString(), turning "jazz" into "Jazz"; an empty
        // string would throw at substring.
        final String normlalisedName = genreName.substring(0, 1).toUpperCase() + genreName.substring(1);
        viewHolder.getGenreNameTextView().setText(normlalisedName);

        viewHolder.getSectionName().setText(String.valueOf(mSections.charAt(getSectionForPosition(position))));

        // The first row always shows its header and never its divider, since there is no earlier
        // row to compare with.
        if(position == 0) {
            viewHolder.getDividerView().setVisibility(View.GONE);
            viewHolder.getSectionName().setVisibility(View.VISIBLE);
            return;
        }

        final char currentChar = mSections.charAt(getSectionForPosition(position));
        final char lastChar    = mSections.charAt(getSectionForPosition(position - 1));
        // For example, Ambient, Blues, Bossa give sections 1, 2, 2, so Blues shows its header and
        // divider and Bossa hides both.
        final boolean hasChanged = currentChar != lastChar;

        viewHolder.getDividerView().setVisibility(hasChanged ? View.VISIBLE : View.GONE);
        viewHolder.getSectionName().setVisibility(hasChanged ? View.VISIBLE : View.GONE);
    }

    @Override
    public String[] getSections() {
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));

        return sections;
    }

    @Override
    public int getPositionForSection(final int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(final int position) {
        final int itemCount = getItemCount();
        if (itemCount == 0) {
            return 0;
        }

        // A position past the end is clamped to the last item, so position 7 of 5 items reads item
        // 4.
        final int i = (position >= itemCount) ? itemCount-1 : position;

        for(int idx=0; idx < mSections.length(); idx++) {
            // Only the upper-cased first character of getName() is matched. A name such as "80s"
            // matches nothing and falls through to section 0, the '#' label. An empty name throws
            // at charAt(0).
            if(getItem(i).getName().toUpperCase().charAt(0) == mSections.charAt(idx)) {
                return idx;
            }
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Structs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @JSAKeep
    public static class ViewHolder extends JSACustomViewHolder {

        private TextView genreName   = null;
        private TextView sectionName = null;
        private View dividerView     = null;

        @JSAKeep
        public ViewHolder(final View view) {
            super(view);
            genreName = (TextView) view.findViewById(R.id.genre_name_textview);
            sectionName = (TextView) view.findViewById(R.id.section_name_textview);
            dividerView = view.findViewById(R.id.section_divider);
        }

        public TextView getGenreNameTextView() {
            return genreName;
        }

        public View getDividerView() {
            return dividerView;
        }


        public TextView getSectionName() {
            return sectionName;
        }
    }

}
