/*
 * Abstract Sherlock list activity base that, after normal creation, passes itself and its launch
 * intent to JSAApplication.Trojan when the application is a JSAApplication.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;

import nz.co.meldavia.android.app.JSAApplication;

public abstract class JSASherlockListActivity extends SherlockListActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getApplication() instanceof JSAApplication)
            JSAApplication.Trojan.onActivityCreated((JSAApplication) getApplication(), this, getIntent());

    }

}
