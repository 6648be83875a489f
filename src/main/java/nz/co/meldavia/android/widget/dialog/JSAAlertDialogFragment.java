/*
 * Keeps the title, the items and the checked index in the fragment's arguments Bundle, which the
 * Builder fills. onCreateDialogInternal rebuilds the SingleChoiceDialog from those arguments
 * alone, so a recreated fragment shows the same choices. A click on a row sends a positive
 * SingleChoiceDialogEvent with the row's index to the dialog's listeners and then dismisses the
 * dialog.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A dialog fragment with a title and a list of items of which one may be chosen. Choosing an item sends a
 * {@link SingleChoiceDialogEvent} and dismisses the dialog. Built with a {@link Builder}.
 */
public class JSAAlertDialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

    /**
     * Argument keys, next to the inherited ARGUMENT_TITLE.
     */
    protected static final String ARGUMENT_SINGLE_CHOICE_ITEMS = "single_choice_items";
    protected static final String ARGUMENT_CHECKED_ITEM = "checked_item";

    public static JSAAlertDialogFragment create(final Builder builder) {
        final JSAAlertDialogFragment fragment = new JSAAlertDialogFragment();
        // Copies the builder's Bundle, so later builder calls do not change a fragment already
        // created.
        fragment.setArguments(new Bundle(builder.mArguments));
        return fragment;
    }

    @Override
    protected JSADialog onCreateDialogInternal(final Bundle savedInstanceState) {
        // Missing items come through as null, which the dialog turns into an empty list. A missing
        // checked index defaults to -1, meaning no row is checked.
        return new SingleChoiceDialog(getActivity(), getArguments().getCharSequenceArray(ARGUMENT_SINGLE_CHOICE_ITEMS),
                getArgumentInt(ARGUMENT_CHECKED_ITEM, -1));
    }

    /**
     * Collects the arguments of a {@link JSAAlertDialogFragment}.
     */
    public static class Builder {

        private final Context mContext;
        private final Bundle mArguments = new Bundle();

        public Builder(final Context context) {
            mContext = context;
        }

        public Builder setTitle(final int titleResourceId) {
            // The resource is resolved with the builder's context when this is called, and only
            // the resulting string is stored.
            return setTitle(mContext.getString(titleResourceId));
        }

        public Builder setTitle(final String title) {
            mArguments.putString(ARGUMENT_TITLE, title);
            return this;
        }

        /**
         * @param checkedItem the index of the item shown as chosen, or -1 for none
         */
        public Builder setSingleChoiceItems(final CharSequence[] items, final int checkedItem) {
            mArguments.putCharSequenceArray(ARGUMENT_SINGLE_CHOICE_ITEMS, items);
            // The items and the checked index are always stored together, so a dialog never has
            // one without the other.
            mArguments.putInt(ARGUMENT_CHECKED_ITEM, checkedItem);
            return this;
        }
    }

    /**
     * Sent when an item is chosen; a positive event.
     */
    public static class SingleChoiceDialogEvent extends JSADialog.DialogEvent {

        private final int mWhich;

        protected SingleChoiceDialogEvent(final JSADialog dialog, final int which) {
            // Sent with the positive type and EVENT_OK. The chosen index travels separately in
            // mWhich.
            super(dialog, EVENT_TYPE_POSITIVE, EVENT_OK);
            mWhich = which;
        }

        /**
         * @return the index of the chosen item
         */
        public int getWhich() {
            return mWhich;
        }
    }

    protected static class SingleChoiceDialog extends JSADialog {

        private final ListView mListView;

        protected SingleChoiceDialog(final Context context, final CharSequence[] items, final int checkedItem) {
            super(context);
            mListView = new ListView(context);
            // Single choice mode makes the list keep and show exactly one checked row.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice,
                    items != null ? items : new CharSequence[0]));
            // Any negative index leaves every row unchecked.
            if (checkedItem >= 0) {
                mListView.setItemChecked(checkedItem, true);
            }
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The event goes out before dismiss, while the dialog is still showing.
                    notifyDialogListeners(new SingleChoiceDialogEvent(SingleChoiceDialog.this, position));
                    dismiss();
                }
            });
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            // The list is handed over as the view before the superclass's onCreate runs.
            setView(mListView);
            super.onCreate(savedInstanceState);
        }

        @Override
        public ListView getListView() {
            return mListView;
        }
    }
}
