/*
 * Robolectric tests of MainActivity's phone screen: the stored face on launch, the first-start
 * description dialog, category buttons refilling the preview strip, and the asset loader on a
 * missing file. setUp makes AsyncTask work run inline, and launch() idles the main looper after
 * setup(), so dialogs and loaded previews are in place before any assertion. Images are compared
 * pixel by pixel with Bitmap.sameAs against bitmaps decoded from the same assets or resources.
 */
package pl.jalrelix.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work at once on the calling thread instead of a pool,
        // so preview bitmaps exist before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mode 0 is MODE_PRIVATE. This is the file whose faceName the launched activity is
        // expected to read.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WatchPrefs", 0);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsTheStoredFacesCategoryWithTheFaceFramed() throws Exception {
        // commit() writes synchronously, so the activity built next already finds new5.
        prefs.edit().putString("faceName", "new5").commit();
        MainActivity activity = launch();

        LinearLayout photos = activity.findViewById(R.id.photos);
        // The strip always shows 15 cells of the stored face's category. The test expects new5 at
        // index 4 of category 1.
        assertEquals(15, photos.getChildCount());
        for (int i = 0; i < 15; i++) {
            RelativeLayout cell = (RelativeLayout) photos.getChildAt(i);
            assertEquals(WatchData.categoriesItems[1][i], cell.getTag());
            // A cell's second child carries the frame as its background; null means the cell is
            // not framed.
            assertEquals("only new5 is framed", i == 4, cell.getChildAt(1).getBackground() != null);
        }
        // The stored face's category button shows its active image while the other buttons keep
        // their plain one.
        assertShows(activity, R.id.btnNewYear, R.drawable.btn_new_ac);
        assertShows(activity, R.id.btnChristmas, R.drawable.btn_xmas);
        assertShowsPreview(activity.findViewById(R.id.image), "new5");
    }

    @Test
    public void descriptionShowsUntilOkAndAgainFromInfo() {
        MainActivity first = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing OK stores hasReadDescription, which keeps the dialog from showing at the next
        // launch.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("hasReadDescription", false));

        MainActivity second = launch();
        // getLatestAlertDialog returns the last dialog shown, so getting the first one back proves
        // the second launch showed none.
        assertEquals("no dialog at the next start", dialog, ShadowAlertDialog.getLatestAlertDialog());
        second.findViewById(R.id.btnInfo).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The info button builds a new dialog rather than reshowing the first one.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(first.getString(R.string.description), shadowOf(again).getMessage());
    }

    @Test
    public void categoryButtonFillsTheStripWithThatCategorysPreviews() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnValentine).performClick();
        // Idling delivers the preview tasks started by the click.
        shadowOf(getMainLooper()).idle();

        LinearLayout photos = activity.findViewById(R.id.photos);
        assertEquals(15, photos.getChildCount());
        for (int i = 0; i < 15; i++) {
            RelativeLayout cell = (RelativeLayout) photos.getChildAt(i);
            // Previews come from assets named valentinesN_preview.png, with N running from 1 to 15
            // in strip order.
            assertShowsPreview((ImageView) cell.getChildAt(0), "valentines" + (i + 1));
            // No valentine cell is framed, since the face in use is not in that category.
            assertNull(cell.getChildAt(1).getBackground());
        }
        assertShows(activity, R.id.btnValentine, R.drawable.btn_valentines_ac);
        assertShows(activity, R.id.btnChristmas, R.drawable.btn_xmas);
    }

    @Test
    public void missingPreviewLeavesTheViewAsItIs() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The asset does not exist, so open() throws, doInBackground returns null and
        // onPostExecute leaves the view without a drawable.
        new AssetImageLoadTask(RuntimeEnvironment.getApplication(), "nothing_preview.png", view).execute();
        shadowOf(getMainLooper()).idle();
        assertNull(view.getDrawable());
    }

    private static void assertShows(MainActivity activity, int buttonId, int drawableId) {
        // Both casts assume BitmapDrawables. sameAs compares size, config and every pixel.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(buttonId)).getDrawable()).getBitmap();
        Bitmap expected = ((BitmapDrawable) activity.getResources().getDrawable(drawableId)).getBitmap();
        assertTrue(shown.sameAs(expected));
    }

    /**
     * Package-private so that WearSyncTest can check the phone's large preview the same way.
     */
    static void assertShowsPreview(ImageView view, String face) throws Exception {
        Bitmap expected = BitmapFactory.decodeStream(view.getContext().getAssets().open(face + "_preview.png"));
        assertTrue(face, ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected));
    }
}
