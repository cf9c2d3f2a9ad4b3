/*
 * Launches the app by hand against the running podcast host; it is not an assertion suite. Storage
 * is mounted, then every launcher activity of this package is resolved from the manifest and
 * started with the intent and flags a home screen uses. After a settle round, it prints each
 * visible non-empty text depth-first. It then renders the decor view to target/NAME.png, and the
 * fixed qualifiers give every run the same screen size and density.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import podcasthost.PodcastHost;

/**
 * The app's start (README "Start"; not part of the test suite): with the podcast host running, launches each
 * launcher activity as Android does, prints its screen's visible texts and writes it to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities.
        final List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertFalse("no launcher activity", launchers.isEmpty());
        for (final ResolveInfo launcher : launchers) {
            final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // setup() takes the activity through create, start, postCreate, resume and visible
            // before the screen is read.
            final Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            // Delivers the services the activity started and runs the main looper for about 200 ms
            // so asynchronous work can fill the screen.
            new AndroidHost().settle();
            final View screen = activity.getWindow().getDecorView();
            final String name = activity.getClass().getSimpleName();
            System.out.println("== " + name);
            printTexts(screen);
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws.
            final File png = new File("target/" + name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-> " + png);
        }
    }

    private static void printTexts(final View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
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

    private static Bitmap draw(final View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
