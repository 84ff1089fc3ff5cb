/*
 * The asset is opened and decoded on AsyncTask's worker thread, away from the main thread.
 * onPostExecute then runs on the main thread, which is the only thread that may change views, and
 * hands it the bitmap. No state is shared beyond the three final fields given to the constructor.
 */
package pl.jalrelix.watchfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an image from the app's assets away from the main thread and puts it into an ImageView
 * when done. A missing asset leaves the view as it is.
 */
public class AssetImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "AssetImageLoadTask";

    private final Context context;
    private final String assetName;
    private final ImageView imageView;

    public AssetImageLoadTask(Context context, String assetName, ImageView imageView) {
        this.context = context;
        this.assetName = assetName;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // try-with-resources closes the asset stream whether decoding returns normally or open()
        // throws.
        try (InputStream stream = context.getAssets().open(assetName)) {
            // decodeStream returns null for data it cannot decode, so an unreadable image ends the
            // same way as a missing asset.
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.w(TAG, "Cannot load asset " + assetName, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
