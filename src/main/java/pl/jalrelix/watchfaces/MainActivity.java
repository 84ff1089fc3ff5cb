/*
 * Lets the user pick a watch face from three themed thumbnail strips on the phone and sends the
 * choice to the wearable. The chosen face name, and whether the description dialog was
 * acknowledged, are kept in private shared preferences and read back in onCreate. onCreate finds
 * the saved face's category and builds its thumbnails only after the strip has been laid out,
 * because thumbnail sizes come from the strip's height. Tapping a thumbnail moves the border,
 * saves the name, writes it to the Wearable data layer through the client connected in onStart,
 * and refreshes the large preview. Data-layer listeners are added once the client connects and
 * removed in onStop before it disconnects.
 */
package pl.jalrelix.watchfaces;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class MainActivity extends FragmentActivity implements
        DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Connected in onStart and disconnected in onStop; sendDataUpdate and every listener
     * registration go through it.
     */
    private GoogleApiClient mGoogleApiClient;
    private AdView mAdView;
    private ImageButton btnChristmas, btnNewYear, btnValentine, btnInfo;
    private LinearLayout photos;
    /**
     * image shows the large preview of the current face. slots holds the border overlay of each
     * thumbnail in the shown category, indexed by position, so a tap can clear every other border.
     */
    private ImageView image, slots[];
    private SharedPreferences prefs;

    /**
     * Name of the chosen face, also used as the asset prefix: "snowman" loads
     * "snowman_preview.png".
     */
    private String faceName;

    private static final String PREFERENCE_NAME = "WatchPrefs";

    /**
     * Index of the category whose thumbnails are shown; -1 until one is loaded, which lets
     * loadCategory skip rebuilding the same category.
     */
    private int selectedCategory = -1;
    /**
     * Holds the last dialog built by showDescriptionMessage so its OK button can dismiss it.
     */
    private AlertDialog alertDialog;
    private boolean hasReadDescription = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);

        btnChristmas = (ImageButton) findViewById(R.id.btnChristmas);
        btnNewYear = (ImageButton) findViewById(R.id.btnNewYear);
        btnValentine = (ImageButton) findViewById(R.id.btnValentine);
        btnInfo = (ImageButton) findViewById(R.id.btnInfo);
        photos = (LinearLayout) findViewById(R.id.photos);
        image = (ImageView) findViewById(R.id.image);

        prefs = getSharedPreferences(
                PREFERENCE_NAME, MODE_PRIVATE);

        // Falls back to "snowman", the first face of category 0, when nothing has been saved yet.
        faceName = prefs.getString("faceName", "snowman");
        hasReadDescription = prefs.getBoolean("hasReadDescription", false);

        btnChristmas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(0);
            }
        });

        btnNewYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(1);
            }
        });

        btnValentine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(2);
            }
        });

        log("onCreate");

        // Built here but only connected in onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        int currentFaceCategoryIndex = -1;

        // Finds which category holds the saved face, ignoring case. The inner break leaves the
        // face loop and the outer check leaves the category loop. For "tree" the result is 0; for
        // a name found in no category it stays -1.
        for (int i = 0; i < WatchData.categoriesItems.length; i++) {
            for (String face : WatchData.categoriesItems[i]) {
                if (face.equalsIgnoreCase(faceName)) {
                    currentFaceCategoryIndex = i;
                    break;
                }
            }
            if (currentFaceCategoryIndex != -1) {
                break;
            }
        }
        final int cfcIndex = currentFaceCategoryIndex;

        // Thumbnails are sized from photos.getHeight(), which is 0 before layout, so loading waits
        // for the first global layout. The listener removes itself so later layouts do not reload
        // the strip.
        ViewTreeObserver observer = photos.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        photos.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // With -1, loadCategory finds it equal to the initial selectedCategory and
                        // does nothing, so no strip appears until a category button is tapped.
                        loadCategory(cfcIndex);
                    }
                });

        new AssetImageLoadTask(MainActivity.this, faceName + "_preview.png", image)
                .execute();

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescriptionMessage();
            }
        });

        // The description opens on every launch until its OK button has been pressed once.
        if (!hasReadDescription) {
            showDescriptionMessage();
        }
    }

    /**
     * Each button shows its active drawable only when its index matches; any other value, such as
     * -1, shows all three inactive.
     */
    public void updateButtons(int activeIndex) {
        // Update Christmas icon
        if (activeIndex == 0) {
            btnChristmas.setImageResource(R.drawable.btn_xmas_ac);
        } else {
            btnChristmas.setImageResource(R.drawable.btn_xmas);
        }

        // Update New Year icon
        if (activeIndex == 1) {
            btnNewYear.setImageResource(R.drawable.btn_new_ac);
        } else {
            btnNewYear.setImageResource(R.drawable.btn_new);
        }

        // Update Valentine icon
        if (activeIndex == 2) {
            btnValentine.setImageResource(R.drawable.btn_valentines_ac);
        } else {
            btnValentine.setImageResource(R.drawable.btn_valentines);
        }
    }

    public void loadCategory(int categoryIndex) {
        // A repeat request for the shown category is skipped, keeping the existing thumbnails and
        // borders.
        if (selectedCategory != categoryIndex) {
            selectedCategory = categoryIndex;
            // slots is replaced before insertPhoto runs, because each call stores its frame at
            // slots[position].
            slots = new ImageView[WatchData.categoriesItems[categoryIndex].length];
            photos.removeAllViews();
            int i = 0;

            for (String path : WatchData.categoriesItems[categoryIndex]) {
                photos.addView(insertPhoto(path, i));
                i++;
            }
            updateButtons(categoryIndex);
        }
    }

    /**
     * Builds one square cell: the thumbnail centred under a frame overlay the size of the cell,
     * with the selection border drawn as the frame's background. Example: a strip 120 px high
     * gives a 120 px cell and a 100 px thumbnail. position must be the face's index within the
     * selected category, since the click handler looks the name up by it.
     */
    View insertPhoto(final String path, final int position) {
        // thumbnail is 5/6 of the frame size
        float ratio = (float) 5 / 6;
        float layoutHeight = photos.getHeight();
        int frameH = (int) layoutHeight;
        int thumbnailH = (int) (layoutHeight * ratio);

        log("lH = " + layoutHeight + ", frameH = " + frameH + ", thumbnailH = " + thumbnailH);

        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(frameH, frameH));
        layout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(thumbnailH, thumbnailH);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(frameH, frameH);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        final ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        final ImageView frame = new ImageView(getApplicationContext());
        frame.setLayoutParams(frameParams);
        frame.setAdjustViewBounds(true);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        // The preview loads asynchronously into imageView.
        new AssetImageLoadTask(MainActivity.this, path + "_preview.png", imageView)
                .execute();

        layout.addView(imageView);
        layout.addView(frame);

        // When the strip is built, only the currently chosen face gets the border.
        if (path.equalsIgnoreCase(faceName)) {
            frame.setBackground(getResources().getDrawable(R.drawable.thumb_border));
        } else {
            frame.setBackgroundResource(0);
        }

        layout.setTag(path);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every border in the strip so only the tapped one keeps it.
                for (int i = 0; i < slots.length; i++) {
                    slots[i].setBackgroundResource(0);
                }
                frame.setBackground(getResources().getDrawable(R.drawable.thumb_border));
                // The name is looked up by index in the category shown at tap time.
                faceName = WatchData.categoriesItems[selectedCategory][position];
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("faceName", faceName);
                // commit writes synchronously, so the name is stored before the update is sent.
                editor.commit();
                sendDataUpdate();
                new AssetImageLoadTask(MainActivity.this, path + "_preview.png", image)
                        .execute();
            }
        });

        slots[position] = frame;

        return layout;
    }

    /**
     * Converts density-independent pixels to pixels. Example: 10 dp at density 1.5 gives 15.5,
     * truncated to 15.
     */
    private int dpToPixels(int dps) {
        final float scale = getResources().getDisplayMetrics().density;
        // + 0.5f for correct rounding to int.
        return (int) (dps * scale + 0.5f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onConnected adds the data, message and node listeners once this connection succeeds.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Listeners are removed while the client is still connected, before disconnect below.
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        Wearable.NodeApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The banner keeps its ad's resources until it is destroyed.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        log("onConnected");
        // Sync event
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        // Instant messages
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        // Node connection
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
    }

    /**
     * Publishes the chosen face as a data item at path "/update" under key "faceName", so the data
     * layer can sync it to connected nodes.
     */
    private void sendDataUpdate() {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/update");
        dataMap.getDataMap().putString("faceName", faceName);
        PutDataRequest request = dataMap.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
    }

    /**
     * This and the remaining callbacks only log the event.
     */
    @Override
    public void onConnectionSuspended(int i) {
        log("onConnectionSuspended");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        log("onDataChanged");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        log("onMessageReceived");
    }

    @Override
    public void onPeerConnected(Node node) {
        log("onPeerConnected");
    }

    @Override
    public void onPeerDisconnected(Node node) {
        log("onPeerDisconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log("onConnectionFailed");
    }

    public void log(String msg) {
        Log.i(this.getClass().getSimpleName(), msg);
    }

    /**
     * Builds a new dialog on each call and replaces alertDialog. Only pressing OK marks the
     * description as read and saves the flag, so closing the dialog any other way shows it again
     * at next launch.
     */
    public void showDescriptionMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                MainActivity.this);
        alertDialogBuilder
                .setMessage(
                        R.string.description);

        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            hasReadDescription = true;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("hasReadDescription", hasReadDescription);
                            editor.commit();
                        }
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
