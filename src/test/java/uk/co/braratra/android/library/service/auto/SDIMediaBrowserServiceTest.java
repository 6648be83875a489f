package uk.co.braratra.android.library.service.auto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.standin.StoreStandIn;

/** Android Auto: who may connect to the media browser. */
@RunWith(StoreTestRunner.class)
@Config(shadows = SDIMediaBrowserServiceTest.WallpaperStandIn.class)
public class SDIMediaBrowserServiceTest {

    /**
     * The phone's wallpaper service, whose desired width the service sizes covers by. Stands in for Robolectric's
     * own shadow, which on SDK 35 names a class (android.app.wallpaper.WallpaperDescription) that SDK 35 lacks.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStandIn {
        @Implementation
        protected int getDesiredMinimumWidth() {
            return 1080;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    /** Only the system, the app itself and listed callers get a root; anyone else is refused. */
    @Test
    public void refusesCallersNotAllowed() throws Exception {
        SDIMediaBrowserService service = Robolectric.buildService(SDIMediaBrowserService.class).create().get();
        assertNotNull(service.onGetRoot(mApp.getPackageName(), Process.myUid(), null));
        assertNotNull(service.onGetRoot("android", Process.SYSTEM_UID, null));
        // not installed
        assertNull(service.onGetRoot("com.example.car", 10123, null));
        // installed, signed by a certificate that xml/allowed_media_browser_callers does not list
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.car";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        assertNull(service.onGetRoot("com.example.car", 10123, null));
    }
}
