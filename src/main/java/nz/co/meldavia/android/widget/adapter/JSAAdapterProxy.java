/*
 * Forwards every Adapter call to the adapter given at construction, always through getAdapter. A
 * subclass can override one method, or getAdapter itself, and every other call still passes
 * through unchanged.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Proxies data from an {@link Adapter}: every call goes to the wrapped adapter. Subclasses change single calls.
 */
public class JSAAdapterProxy implements Adapter {

    /**
     * Set once and never replaced; the proxy keeps no other state.
     */
    private final Adapter mAdapter;

    /**
     * Creates a new proxy of an adapter.
     *
     * @param adapter adapter to proxy
     */
    public JSAAdapterProxy(Adapter adapter) {
        mAdapter = adapter;
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { getAdapter().registerDataSetObserver(observer); }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { getAdapter().unregisterDataSetObserver(observer); }

    @Override
    public int getCount() { return getAdapter().getCount(); }

    @Override
    public Object getItem(int position) { return getAdapter().getItem(position); }

    @Override
    public long getItemId(int position) { return getAdapter().getItemId(position); }

    @Override
    public boolean hasStableIds() { return getAdapter().hasStableIds(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { return getAdapter().getView(position, convertView, parent); }

    @Override
    public int getItemViewType(int position) { return getAdapter().getItemViewType(position); }

    @Override
    public int getViewTypeCount() { return getAdapter().getViewTypeCount(); }

    @Override
    public boolean isEmpty() { return getAdapter().isEmpty(); }
}
