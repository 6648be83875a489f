/*
 * Abstract Sherlock activity base that, after normal creation, reports itself and its launch
 * intent to JSAApplication.Trojan when the application is a JSAApplication.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import nz.co.meldavia.android.app.JSAApplication;

public abstract class JSASherlockActivity extends SherlockActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getApplication() instanceof JSAApplication)
            JSAApplication.Trojan.onActivityCreated((JSAApplication) getApplication(), this, getIntent());

    }

}
