/*
 * Runs the phone and the watch in one process. Connected API clients share their data listeners
 * through a static list, so an update put on the data layer reaches the watch engine. The first
 * test taps a face in the phone's strip and checks the stored name, the moved frame, the large
 * preview and the watch's redraw. The second sends the current face's name in another case, then
 * an update with no faceName, and checks that nothing is redrawn or saved.
 */
package pl.jalrelix.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearSyncTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("WatchPrefs", 0);

    @Test
    public void tappingAFaceOnThePhoneReloadsTheWatch() throws Exception {
        // AsyncTasks run inline, so the new large preview is set once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WatchHost watch = new WatchHost(false);
        // With no faceName stored, the watch starts on snowman, whose background reaches the
        // corner.
        assertEquals("snowman's analog background", 0xFF1A237E, watch.screen.getPixel(5, 5));
        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        LinearLayout photos = phone.findViewById(R.id.photos);
        // The starting strip shows the default face's category. The test expects its twelfth cell
        // to be xmas7.
        photos.getChildAt(11).performClick();
        // Delivers the click's posted work: the preview task and the update to the watch.
        shadowOf(getMainLooper()).idle();

        assertEquals("xmas7", prefs.getString("faceName", null));
        // The frame moved: cell 0 lost it and cell 11 has it.
        assertNull(((RelativeLayout) photos.getChildAt(0)).getChildAt(1).getBackground());
        assertTrue(((RelativeLayout) photos.getChildAt(11)).getChildAt(1).getBackground() != null);
        MainActivityTest.assertShowsPreview(phone.findViewById(R.id.image), "xmas7");
        // The test drew no frame itself, so the update alone made the watch reload and redraw.
        assertEquals("xmas7 is digital on black", Color.BLACK, watch.screen.getPixel(5, 5));
        assertTrue(watch.count(Color.WHITE) > 200);
    }

    @Test
    public void theSameFaceInAnotherCaseOrNoFaceNameChangesNothing() {
        WatchHost watch = new WatchHost(false);
        // A second client, never connected, used only to put the two items below.
        GoogleApiClient phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();

        // Magenta marks the screen, so any redraw would show at (5,5).
        watch.screen.eraseColor(Color.MAGENTA);
        PutDataMapRequest sameFace = PutDataMapRequest.create("/update");
        // SNOWMAN differs from the current face only in case, and the watch treats it as the same
        // face.
        sameFace.getDataMap().putString("faceName", "SNOWMAN");
        Wearable.DataApi.putDataItem(phone, sameFace.asPutDataRequest());
        // A /update item with no faceName key at all.
        Wearable.DataApi.putDataItem(phone, PutDataMapRequest.create("/update").asPutDataRequest());

        assertEquals("not redrawn", Color.MAGENTA, watch.screen.getPixel(5, 5));
        // Still null after both items, so neither one was written to prefs.
        assertNull("not saved", prefs.getString("faceName", null));
    }
}
