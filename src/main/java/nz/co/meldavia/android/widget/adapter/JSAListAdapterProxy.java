package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

/**
 * Proxies data from a {@link ListAdapter}.
 */
public class JSAListAdapterProxy extends JSAAdapterProxy implements ListAdapter {

    /**
     * Creates a new proxy of a list adapter.
     *
     * @param adapter adapter to proxy
     */
    public JSAListAdapterProxy(ListAdapter adapter) {
        super(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        // Safe because the constructor only accepts a ListAdapter.
        return (ListAdapter)super.getAdapter();
    }


    @Override
    public boolean areAllItemsEnabled() { return getAdapter().areAllItemsEnabled(); }

    @Override
    public boolean isEnabled(int position) {
        // Enablement is delegated unchanged, so positions map one to one onto the wrapped adapter.
        return getAdapter().isEnabled(position);
    }
}
