/*
 * Follows the chain of activities that starts from the launcher intent. Each activity is built and
 * set up through Robolectric, the main looper is idled, and the next explicit intent it started is
 * followed until none remains. The last activity not finishing is kept as the one on screen. After
 * about five seconds of waiting, its view tree is walked for texts and drawn into an ARGB bitmap
 * that is saved as a PNG.
 */
package uk.co.braratra.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import uk.co.braratra.standin.StoreStandIn;

/**
 * Starts the app as Android's launcher would, with Robolectric as its host: the store stand-in, the
 * application, the launcher activity and the activities it starts. Prints the texts on screen and
 * saves the window as target/start.png.
 */
@RunWith(StoreTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StoreStandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the app's launcher activity from its manifest; an app with no launcher activity
        // makes get(0) throw.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The resolved component is set explicitly because startActivity loads the class named by
        // the intent's component.
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity shown = null;
        Intent next = launch;
        while (next != null) {
            Activity activity = startActivity(next);
            ShadowLooper.idleMainLooper();
            // An activity that finished itself during setup is passed over, so shown always holds
            // the latest activity still alive.
            if (!activity.isFinishing()) {
                shown = activity;
            }
            next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component cannot be turned into an activity class here, so they
            // are skipped until an explicit one or none is found.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        assertNotNull("no activity stayed on screen", shown);
        // the screen's content comes from the stand-in on background threads: let it arrive
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View window = shown.getWindow().getDecorView();
        System.out.println("On screen: " + shown.getClass().getName());
        printTexts(window);
        // Needs a laid-out window: native graphics mode gives the decor view a real width and
        // height, and a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // The unchecked cast holds only if the component names an Activity subclass; setup() then
        // takes the activity through create, start, postCreate, resume and visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, and text views with empty text
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
