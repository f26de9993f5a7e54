/*
 * Runs the nested Robolectric test from a plain main method and maps its outcome to the process
 * exit code. The test mounts the forum on the site's server and points the SiteUrl preference at
 * that server. It then builds MainActivity, waits out a full sync, lets the main looper drain and
 * draws the window into a bitmap. The preference is committed and reloaded before the activity
 * exists.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import forum.StandInForum;
import media.StandInMediaStore;
import site.StandInSite;

/**
 * Starts the app as a user would: the stand-in site that serves the feeds and the forum, and the
 * stand-in media store, then MainActivity under Robolectric, its host here, on a phone-sized
 * screen, and a first sync of the feeds. It saves what the screen shows to target/screenshot.png.
 */
public class Launcher {
    public static void main(String[] args) {
        // The exit status is 0 only when every test passed, and each failure's stack trace goes to
        // standard error.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw produce real pixels. The 411 by 891 dp xhdpi screen, at 2
     * pixels per dp, gives an 822 by 1782 pixel window.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public static class Start {
        @Test
        public void start() throws Exception {
            StandInSite site = new StandInSite(new File("stubs/site/www"), 0);
            new StandInForum(new File("stubs/forum/forum.json")).mount(site.server(), "/forum/xmlrpc");
            Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the reload below already sees the server's address.
            app.getSharedPreferences("preferences", 0).edit().putString("SiteUrl", site.url()).commit();
            app.preferences.reload();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The loop below polls every 20 ms, with no time limit, until the sync count reaches
            // zero.
            app.syncManager.syncAll(true);
            while (app.getSyncCount() > 0) Thread.sleep(20);
            activity.refreshCounts();
            // 100 rounds of 20 ms move both looper time and real time on by about 2 s. This lets
            // callbacks posted from background threads, such as BackgroundTask results, run before
            // the screen is drawn.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screenshot.png");
        }
    }
}
