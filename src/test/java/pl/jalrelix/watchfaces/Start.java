/*
 * One test lays out MainActivity with AsyncTasks run inline, draws its decor view into a bitmap
 * the size of the window and saves it. It then saves the first frame drawn by a round WatchHost.
 * Both PNGs go under target/screens, relative to the working directory of the test run.
 */
package pl.jalrelix.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the host's part for both sides and writes what each shows. The launcher opens
 * MainActivity (target/screens/phone.png); the watch's system (WatchHost) creates WatchFaceService
 * and shows it on a round screen (target/screens/watch.png).
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Previews decode inline, so they are already in the phone capture.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The decor view covers the whole window. Its width and height are non-zero only once
        // setup() and idle() have laid it out, and createBitmap throws on a zero size.
        View window = activity.getWindow().getDecorView();
        Bitmap phone = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(phone));
        write(phone, "phone.png");

        // WatchHost's constructor has already drawn the first frame into screen.
        write(new WatchHost(true).screen, "watch.png");
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
