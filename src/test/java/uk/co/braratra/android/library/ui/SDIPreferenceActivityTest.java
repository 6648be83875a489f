/*
 * Checks the settings screen with Robolectric. settings() runs SDIPreferenceActivity through its
 * whole lifecycle and returns the PreferenceFragment held in R.id.fragment, and each test then
 * looks preferences up by key. The sign-in state must be set before settings() is called, because
 * the checks read the fragment as it was built. The about test clicks a row by its flat adapter
 * position, which indexOf finds, and then builds the activity whose Intent that click started.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDIPreferenceActivityTest {

    @Before
    public void setUp() {
        // Resetting StoreStandIn before every test keeps one test's state from leaking into the
        // next.
        StoreStandIn.start().reset();
    }

    private static PreferenceFragment settings() {
        // setup() runs create, start and resume, so by the time it returns the fragment is
        // attached and findFragmentById can find it.
        Activity a = Robolectric.buildActivity(SDIPreferenceActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIPreferenceActivity.class)).setup().get();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /** H4: signed out, settings hide streaming, downloading and "sync full locker"; the general ones and "about" stay. */
    @Test
    public void signedOutSettingsHideAccountCategories() {
        PreferenceFragment f = settings();
        assertNull(f.findPreference("_handle_streaming_category"));
        assertNull(f.findPreference("_handle_downloading_category"));
        assertNull(f.findPreference("sync_full_locker"));
        assertNotNull(f.findPreference("country_preference"));
        assertNotNull(f.findPreference("about_preference"));
    }

    /** H4: signed in, the streaming and downloading categories and "sync full locker" are shown. */
    @Test
    public void signedInSettingsShowAccountCategories() throws Exception {
        // The sign-in must come before settings(), since the fragment read below is built after
        // it.
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        PreferenceFragment f = settings();
        assertNotNull(f.findPreference("_handle_streaming_category"));
        assertNotNull(f.findPreference("_handle_downloading_category"));
        assertNotNull(f.findPreference("sync_full_locker"));
    }

    /** H4: "About" opens the about screen, which shows the version. */
    @Test
    public void aboutShowsVersion() {
        PreferenceFragment f = settings();
        // onItemClick takes a position in the root adapter rather than a key, so the key is first
        // turned into that position; the null views and zero id go along unused here.
        f.getPreferenceScreen().onItemClick(null, null, indexOf(f, "about_preference"), 0);
        // Robolectric records started activities instead of launching them, so the Intent the
        // click started is read back here.
        Intent about = shadowOf(f.getActivity()).getNextStartedActivity();
        assertTrue(about.getComponent().getClassName().equals(SDIAboutPreferenceActivity.class.getName()));
        Activity a = Robolectric.buildActivity(SDIAboutPreferenceActivity.class, about).setup().get();
        PreferenceFragment aboutFragment = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(aboutFragment.findPreference("about_app_version_preference").getSummary().toString().startsWith("v"));
    }

    /**
     * The root adapter flattens categories and their children into one list, so category rows
     * count too and the index returned is the position onItemClick expects; the first matching key
     * wins, and a missing key fails with its name rather than clicking a wrong row.
     */
    private static int indexOf(PreferenceFragment f, String key) {
        android.widget.ListAdapter adapter = f.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }
}
