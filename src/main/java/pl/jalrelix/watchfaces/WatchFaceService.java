/*
 * Draws a watch face that shows either digital text or bitmap clock hands, chosen by a face name.
 * The name is kept in shared preferences and replaced when a Wearable data item at path /update
 * carries a new one. The Engine's reload() turns the face name, the digital or analog kind and the
 * screen shape into drawable resource names, loads those bitmaps and rebuilds a list of particle
 * sprites. onDraw() then paints background, particles, time and foreground from that state. A
 * Handler loop calls invalidate() every 50 ms while the face is visible and interactive, and every
 * minute in mute mode; onTimeTick() redraws in ambient mode. onCreate() must run first, since it
 * builds the paints, the particle list and the preferences that reload() and save() use.
 */
package pl.jalrelix.watchfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Outer service holding the face name and the shape and kind flags that the Engine reads in
 * reload() and onDraw().
 */
public class WatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "WEAR";
    private static final Typeface NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    /**
     * Redraw period while interactive, so particles and the seconds update about 20 times per
     * second.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 50;
    /**
     * 60000 ms; used instead of the normal rate while the interruption filter is set to none.
     */
    private static final long MUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Number of particles addParticles() creates for each face that shows them.
     */
    private static final int PARTICLES_COUNT = 40;

    private static final String PREFERENCE_NAME = "WatchPrefs";

    /**
     * Current face name, set from preferences in loadSettings() or from a data item in
     * onDataChanged(), and compared case-insensitively against the WatchData lists.
     */
    private String faceName;
    /**
     * Category row and index of the face inside WatchData.categoriesItems, found by reload(); they
     * keep their previous values when the face is in no category.
     */
    private int fCategory = 0, fIndex = 0;
    private SharedPreferences prefs;
    /**
     * Set by reload(); chooses the text branch or the hands branch in onDraw().
     */
    private boolean isDigital = true;
    /**
     * Written by onApplyWindowInsets() and read by reload() to pick the _r or _s resource suffix;
     * it stays false until insets arrive.
     */
    private boolean isRound = false;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener, MessageApi.MessageListener,
            NodeApi.NodeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        static final int MSG_UPDATE_TIME = 0;
        static final int NORMAL_ALPHA = 255;
        static final int MUTE_ALPHA = 100;
        static final String COLON_STRING = ":";
        /**
         * Drives redraws while the timer should run: each MSG_UPDATE_TIME invalidates, then
         * schedules the next message for the next multiple of the update rate. Example with a 50
         * ms rate: at 1234567 ms, 1234567 % 50 = 17, so the delay is 33 and the next tick lands at
         * 1234600. The no-argument Handler binds to the looper of the thread that builds the
         * Engine.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        // Once the face is hidden or ambient mode starts, no new message is posted
                        // and the chain ends until updateTimer() restarts it.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = mInteractiveUpdateRateMs
                                    - (timeMs % mInteractiveUpdateRateMs);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        /**
         * Changed only through setInteractiveUpdateRateMs(); the Handler reads it for every delay.
         */
        long mInteractiveUpdateRateMs = NORMAL_UPDATE_RATE_MS;
        Paint mBackgroundPaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mAmPmPaint;
        Paint mColonPaint;
        Paint mBitmapPaint;
        /**
         * Width of one colon at the current text size, measured in onApplyWindowInsets() and used
         * both for layout and for the gap before the am/pm text.
         */
        float mColonWidth;
        float mXOffset;
        /**
         * Baseline y for all digital text, taken from a dimension that differs for round and
         * square screens.
         */
        float mYOffset;
        Time mTime;
        /**
         * From the low_bit_ambient property; when true, anti-aliasing and dithering are turned off
         * in ambient mode.
         */
        boolean mLowBitAmbient;
        /**
         * True while the interruption filter is none; dims the text and shows am/pm instead of
         * seconds.
         */
        boolean mMute;
        String mAmString;
        String mPmString;
        /**
         * Built with the Engine; connected when the face becomes visible and disconnected when it
         * is hidden.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(WatchFaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        /**
         * Re-targets mTime to the zone named in the broadcast's time-zone extra, then reloads the
         * current time in that zone. It is registered only while the face is visible.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Blink state for the colons, true during the first 500 ms of each second.
         */
        boolean mShouldDrawColons;
        /**
         * Guards the register and unregister calls, since unregistering a receiver that is not
         * registered throws IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        int mInteractiveBackgroundColor = Color.BLACK;
        int mInteractiveHourDigitsColor = Color.WHITE;
        int mInteractiveMinuteDigitsColor = Color.WHITE;
        int mInteractiveSecondDigitsColor = Color.WHITE;

        /**
         * Face bitmaps loaded by reload(); each is null when its drawable does not exist, and
         * onDraw() then falls back to an ambient bitmap or skips the layer.
         */
        Bitmap backgroundBitmap, foregroundBitmap, handHoursBitmap, handMinutesBitmap, handSecondsBitmap;
        /**
         * Ambient variants, which are also drawn in interactive mode when the matching face bitmap
         * is null.
         */
        Bitmap ambientBackgroundBitmap, ambientForegroundBitmap, ambientHoursBitmap, ambientMinutesBitmap;
        /**
         * Single reusable matrix; each drawing step resets it before building its own transform.
         */
        Matrix matrix;
        Bitmap[] particleBitmaps;
        /**
         * Sprites animated by drawParticles(); cleared and refilled by reload() whenever the face
         * is reloaded.
         */
        ArrayList<Particle> particleList;

        @Override
        public void onCreate(SurfaceHolder holder) {
            Log.d(TAG, "onCreate");
            super.onCreate(holder);

            // System time is hidden because onDraw() paints its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WatchFaceService.this)
                    .setCardPeekMode(0)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = WatchFaceService.this.getResources();

            mAmString = "am";
            mPmString = "pm";

            // Filtering smooths the rotated hands and the scaled, rotated particle bitmaps.
            mBitmapPaint = new Paint();
            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setFilterBitmap(true);

            // The background paint stays black for the life of the Engine; it fills the screen
            // when no background bitmap is drawn and is also the paint used for the background and
            // foreground bitmaps.
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(mInteractiveBackgroundColor);
            mHourPaint = createTextPaint(mInteractiveHourDigitsColor);
            mMinutePaint = createTextPaint(mInteractiveMinuteDigitsColor);
            mSecondPaint = createTextPaint(mInteractiveSecondDigitsColor);
            // The am/pm and colon colors come from resources; updateColors() later overwrites the
            // colon color but never the am/pm color.
            mAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
            mColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));

            mTime = new Time();
            matrix = new Matrix();

            // The paints and particleList must exist before loadSettings(true), because reload()
            // recolors the paints and clears the list.
            particleList = new ArrayList<>();

            // Loads the face at once; isRound is still false here, so onApplyWindowInsets()
            // reloads again with the real shape.
            loadSettings(true);
        }

        /**
         * With init true the stored name becomes the face and reload() builds its bitmaps.
         * Otherwise a stored name that differs, ignoring case, only replaces faceName and is
         * written back through save(); no bitmaps are rebuilt on this path. The name defaults to
         * snowman when nothing is stored.
         */
        private void loadSettings(boolean init) {

            // prefs must be set here before save() can run, including from onDataChanged().
            prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            String newFaceName = prefs.getString("faceName", "snowman");

            if (!init) {
                if (!newFaceName.equalsIgnoreCase(faceName)) {
                    Log.d(TAG, "New face: " + faceName );
                    faceName = newFaceName;
                    save();
                }
            } else {
                faceName = newFaceName;
                reload();
            }

        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so no redraw message reaches the engine after it is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        /**
         * Shortcut for a text paint in the sans-serif normal typeface.
         */
        private Paint createTextPaint(int defaultInteractiveColor) {
            return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
        }

        /**
         * Text paints start anti-aliased; onAmbientModeChanged() turns that off on low-bit ambient
         * screens.
         */
        private Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
            Paint paint = new Paint();
            paint.setColor(defaultInteractiveColor);
            paint.setTypeface(typeface);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            return paint;
        }

        /**
         * Each visibility change also rereads the preferences, connects or disconnects the data
         * client, and starts or stops the redraw loop.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(TAG, "onVisibilityChanged: " + visible);
            super.onVisibilityChanged(visible);
            loadSettings(false);

            if (visible) {
                mGoogleApiClient.connect();
                registerReceiver();

                // The zone receiver is off while hidden, so the zone is read again from the system
                // default each time the face becomes visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
                // Listeners are removed only if the client got connected; if it never connected,
                // onConnected() never added them.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    Wearable.MessageApi.removeListener(mGoogleApiClient, this);
                    Wearable.NodeApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }
            // Runs last because shouldTimerBeRunning() depends on the new visibility.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Picks round or square dimensions, sizes every text paint, and reloads the bitmaps for
         * the shape.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            super.onApplyWindowInsets(insets);

            // The outer field is what reload() reads; the local isRound below shadows it only
            // inside this method.
            WatchFaceService.this.isRound = insets.isRound();

            Resources resources = WatchFaceService.this.getResources();
            boolean isRound = insets.isRound();
            mXOffset = resources.getDimension(isRound
                    ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
            mYOffset = resources.getDimension(isRound
                    ? R.dimen.digital_y_offset_round : R.dimen.digital_y_offset);

            float textSize = resources.getDimension(isRound
                    ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);
            float amPmSize = resources.getDimension(isRound
                    ? R.dimen.digital_am_pm_size_round : R.dimen.digital_am_pm_size);

            mHourPaint.setTextSize(textSize);
            mMinutePaint.setTextSize(textSize);
            mSecondPaint.setTextSize(textSize);
            mAmPmPaint.setTextSize(amPmSize);
            mColonPaint.setTextSize(textSize);

            // Must follow setTextSize(), since measureText() uses the paint's current size.
            mColonWidth = mColonPaint.measureText(COLON_STRING);

            // Needed because the _r or _s suffix in the resource names may have changed.
            reload();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // burn_in_protection is only logged; low_bit_ambient is kept for
            // onAmbientModeChanged().
            boolean burnInProtection = properties.getBoolean("burn_in_protection", false);
            mLowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            Log.d(TAG, "onPropertiesChanged: burn-in protection = " + burnInProtection + ", low-bit ambient = " + mLowBitAmbient);
        }

        @Override
        public void onTimeTick() {
            // In ambient mode the Handler loop is stopped, so this per-minute tick is what redraws
            // the face.
            super.onTimeTick();
            Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);

            // Low-bit screens get aliased, undithered drawing in ambient mode and smooth drawing
            // again when leaving it.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mHourPaint.setAntiAlias(antiAlias);
                mMinutePaint.setAntiAlias(antiAlias);
                mSecondPaint.setAntiAlias(antiAlias);
                mAmPmPaint.setAntiAlias(antiAlias);
                mColonPaint.setAntiAlias(antiAlias);
                mBitmapPaint.setAntiAlias(antiAlias);
                mBitmapPaint.setDither(antiAlias);
            }

            // Text switches between light gray and the face's color, and updateTimer() stops the
            // loop on entering ambient mode or restarts it when leaving.
            updateColors();
            invalidate();
            updateTimer();
        }

        private void adjustPaintColorToCurrentMode(Paint paint, int interactiveColor, int ambientColor) {
            paint.setColor(isInAmbientMode() ? ambientColor : interactiveColor);
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            Log.d(TAG, "onInterruptionFilterChanged: " + interruptionFilter);
            super.onInterruptionFilterChanged(interruptionFilter);

            // Only the none filter counts as mute; any other filter restores the 50 ms rate and
            // full alpha.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            setInteractiveUpdateRateMs(inMuteMode ? MUTE_UPDATE_RATE_MS : NORMAL_UPDATE_RATE_MS);

            // Alpha is touched only on an actual change. The seconds paint is not dimmed, since
            // seconds are not drawn while muted.
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                int alpha = inMuteMode ? MUTE_ALPHA : NORMAL_ALPHA;
                mHourPaint.setAlpha(alpha);
                mMinutePaint.setAlpha(alpha);
                mColonPaint.setAlpha(alpha);
                mAmPmPaint.setAlpha(alpha);
                invalidate();
            }
        }

        /**
         * Equal rates return early. A changed rate restarts the loop so the next delay uses it at
         * once rather than after the pending tick.
         */
        public void setInteractiveUpdateRateMs(long updateRateMs) {
            if (updateRateMs == mInteractiveUpdateRateMs) {
                return;
            }
            mInteractiveUpdateRateMs = updateRateMs;

            if (shouldTimerBeRunning()) {
                updateTimer();
            }
        }

        /**
         * Zero-pads to two digits, so 7 becomes 07 and 42 stays 42.
         */
        private String formatTwoDigitNumber(int hour) {
            return String.format("%02d", hour);
        }

        /**
         * Maps 0..23 to 1..12: 0 and 12 give 12, 13 gives 1, 23 gives 11.
         */
        private int convertTo12Hour(int hour) {
            int result = hour % 12;
            return (result == 0) ? 12 : result;
        }

        /**
         * Hours 0 to 11 give am and 12 to 23 give pm.
         */
        private String getAmPmString(int hour) {
            return (hour < 12) ? mAmString : mPmString;
        }

        /**
         * Reads the current time, then paints either the digital layout or the analog layers. In
         * both, the background bitmap is centered on the screen and particles are drawn only
         * outside ambient mode.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            int width = bounds.width();
            int height = bounds.height();

            float centerX = width / 2f;
            float centerY = height / 2f;

            if (isDigital) {

                // Colons blink: at 1234.3 s the remainder is 300, below 500, so they are drawn; at
                // 1234.7 s they are not.
                mShouldDrawColons = (System.currentTimeMillis() % 1000) < 500;

                if (backgroundBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    // Centers the bitmap; a 360 px bitmap on a 320 px screen gets an offset of
                    // -20, cropping 20 px on each side.
                    matrix.setTranslate((width - backgroundBitmap.getWidth()) / 2f, (height - backgroundBitmap.getHeight()) / 2f);
                    canvas.drawBitmap(backgroundBitmap, matrix, mBackgroundPaint);
                } else {
                    canvas.drawRect(0, 0, width, height, mBackgroundPaint);
                }

                if (!isInAmbientMode()) {
                    drawParticles(canvas, bounds);
                }

                float x;
                String hourString;
                String minuteString;

                // Hours are shown in 12-hour form without a leading zero; minutes always have two
                // digits.
                hourString = String.valueOf(convertTo12Hour(mTime.hour));
                minuteString = formatTwoDigitNumber(mTime.minute);

                // Sums hour, colon, minutes, a second colon slot and the last field so the line
                // can be centered. Example: 200 px of text on a 320 px screen puts x at 60.
                float textWidth = 0;
                textWidth += mHourPaint.measureText(hourString);
                textWidth += mColonWidth;
                textWidth += mMinutePaint.measureText(minuteString);
                textWidth += mColonWidth;
                // Ambient or mute shows am/pm after the minutes; otherwise the seconds follow.
                if (isInAmbientMode() || mMute) {
                    textWidth += mAmPmPaint.measureText(getAmPmString(mTime.hour));
                } else {
                    textWidth += mSecondPaint.measureText(formatTwoDigitNumber(mTime.second));
                }

                // Center the whole time string horizontally
                x = (width - textWidth) / 2;
                canvas.drawText(hourString, x, mYOffset, mHourPaint);
                x += mHourPaint.measureText(hourString);

                // The first colon blinks only in interactive, unmuted mode and stays steady
                // otherwise.
                if (isInAmbientMode() || mMute || mShouldDrawColons) {
                    canvas.drawText(COLON_STRING, x, mYOffset, mColonPaint);
                }
                // x advances by a colon's width even when the colon is hidden, so the digits do
                // not shift as it blinks.
                x += mColonWidth;
                canvas.drawText(minuteString, x, mYOffset, mMinutePaint);
                x += mMinutePaint.measureText(minuteString);

                if (isInAmbientMode() || mMute) {
                    // The colon slot becomes a gap before am/pm; no colon is drawn here.
                    x += mColonWidth;
                    canvas.drawText(getAmPmString(mTime.hour), x, mYOffset, mAmPmPaint);
                } else {
                    if (mShouldDrawColons) {
                        canvas.drawText(COLON_STRING, x, mYOffset, mColonPaint);
                    }
                    x += mColonWidth;
                    canvas.drawText(formatTwoDigitNumber(mTime.second), x, mYOffset, mSecondPaint);
                }
            } else {
                // Angles are in degrees clockwise from twelve. At 15:30:15 the seconds give
                // 15/60*360 = 90, the minutes 30/60*360 = 180 and the hours (15 + 0.5)/12*360 =
                // 465, which draws the same as 105 because rotation wraps. The minute angle
                // ignores seconds, so the minute hand moves once per minute.
                float seconds = (mTime.second) / 60f;
                float secRot = seconds * 360f;
                float minutes = mTime.minute / 60f;
                float minRot = minutes * 360f;
                float hrRot = ((mTime.hour + (mTime.minute / 60f)) / 12f) * 360f;

                // The face bitmap is used outside ambient mode. Otherwise the ambient bitmap is
                // used if present, which also happens in interactive mode when the face has no
                // background bitmap. With neither, the screen is filled black.
                if (backgroundBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    matrix.setTranslate((width - backgroundBitmap.getWidth()) / 2f, (height - backgroundBitmap.getHeight()) / 2f);
                    canvas.drawBitmap(backgroundBitmap, matrix, mBackgroundPaint);
                } else if (ambientBackgroundBitmap != null) {
                    matrix.reset();
                    matrix.setTranslate((width - ambientBackgroundBitmap.getWidth()) / 2f, (height - ambientBackgroundBitmap.getHeight()) / 2f);
                    canvas.drawBitmap(ambientBackgroundBitmap, matrix, mBackgroundPaint);
                } else {
                    canvas.drawRect(0, 0, width, height, mBackgroundPaint);
                }

                if (!isInAmbientMode()) {
                    drawParticles(canvas, bounds);
                }

                // Each hand is moved so the middle of its bottom edge sits at the origin, rotated
                // about that point, then moved to the screen center, so the bitmap points up from
                // a pivot at its bottom. getWidth() / 2 is integer division, so an odd width puts
                // the pivot half a pixel off center.
                if (handHoursBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    matrix.postTranslate(-handHoursBitmap.getWidth() / 2, -handHoursBitmap.getHeight());
                    matrix.postRotate(hrRot);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(handHoursBitmap, matrix, mBitmapPaint);
                } else if (ambientHoursBitmap != null) {
                    matrix.reset();
                    matrix.postTranslate(-ambientHoursBitmap.getWidth() / 2, -ambientHoursBitmap.getHeight());
                    matrix.postRotate(hrRot);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(ambientHoursBitmap, matrix, mBitmapPaint);
                }

                if (handMinutesBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    matrix.postTranslate(-handMinutesBitmap.getWidth() / 2, -handMinutesBitmap.getHeight());
                    matrix.postRotate(minRot);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(handMinutesBitmap, matrix, mBitmapPaint);
                } else if (ambientMinutesBitmap != null) {
                    matrix.reset();
                    matrix.postTranslate(-ambientMinutesBitmap.getWidth() / 2, -ambientMinutesBitmap.getHeight());
                    matrix.postRotate(minRot);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(ambientMinutesBitmap, matrix, mBitmapPaint);
                }

                // There is no ambient second hand, so the seconds disappear in ambient mode.
                if (handSecondsBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    matrix.postTranslate(-handSecondsBitmap.getWidth() / 2, -handSecondsBitmap.getHeight());
                    matrix.postRotate(secRot);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(handSecondsBitmap, matrix, mBitmapPaint);
                }

                // The foreground is drawn last so it covers the hands; the same fallback to the
                // ambient bitmap applies.
                if (foregroundBitmap != null && !isInAmbientMode()) {
                    matrix.reset();
                    matrix.setTranslate((width - foregroundBitmap.getWidth()) / 2f, (height - foregroundBitmap.getHeight()) / 2f);
                    canvas.drawBitmap(foregroundBitmap, matrix, mBackgroundPaint);
                } else if (ambientForegroundBitmap != null) {
                    matrix.reset();
                    matrix.setTranslate((width - ambientForegroundBitmap.getWidth()) / 2f, (height - ambientForegroundBitmap.getHeight()) / 2f);
                    canvas.drawBitmap(ambientForegroundBitmap, matrix, mBackgroundPaint);
                }
            }
        }

        /**
         * Advances and draws each particle once per frame while holding the lock on particleList.
         * A particle with a positive delay only counts it down by one and is not drawn, so a delay
         * of 40 at the 50 ms rate holds it back about 2 seconds.
         */
        private void drawParticles(Canvas canvas, Rect bounds) {
            int width = bounds.width();
            int height = bounds.height();

            synchronized (particleList) {
                for (int i = 0; i < particleList.size(); i++) {
                    Particle p = particleList.get(i);
                    if (p == null) continue;
                    int delay = p.getDelay();

                    if (delay == 0) {
                        if (p.isFromCenter()) {
                            // Integer.MAX_VALUE marks a particle that was never placed. Center
                            // particles restart at the screen center once they move outside the
                            // bounds tested here.
                            if (p.getX() == Integer.MAX_VALUE || p.getY() - p.getBitmap().getHeight() > height || p.getY() < -p.getBitmap().getHeight() ||
                                    p.getX() + p.getBitmap().getWidth() > width || p.getX() < -p.getBitmap().getWidth()) {
                                p.reset(width / 2, height / 2);
                            }
                        } else {
                            // Falling particles restart at a random x just above the top edge once
                            // they sink below the bottom, or rise more than a screen height plus
                            // their own height above it.
                            if (p.getX() == Integer.MAX_VALUE || p.getY() - p.getBitmap().getHeight() > height || p.getY() < -p.getBitmap().getHeight() - height) {
                                p.reset((int) (Math.random() * width), -p.getBitmap().getHeight());
                            }
                        }

                        p.move();

                        // Scale and rotation pivot on the bitmap's center; save() and restore()
                        // keep them from leaking into the next particle or into later drawing.
                        canvas.save();
                        canvas.scale(p.getSize(), p.getSize(), p.getX() + p.getBitmap().getWidth() / 2, p.getY() + p.getBitmap().getHeight() / 2);
                        canvas.rotate(p.getRotation(), p.getX() + p.getBitmap().getWidth() / 2, p.getY() + p.getBitmap().getHeight() / 2);

                        if (p.getBitmap() != null) {
                            canvas.drawBitmap(p.getBitmap(), p.getX(), p.getY(), mBitmapPaint);
                        }

                        canvas.restore();

                    } else {
                        delay--;
                        p.setDelay(delay);
                    }
                }
            }
        }

        /**
         * A face is digital unless its name, ignoring case, appears in WatchData.analogClocks.
         */
        private boolean checkIsDigital() {
            for (String clock : WatchData.analogClocks) {
                if (clock.equalsIgnoreCase(faceName))
                    return false;
            }
            return true;
        }

        /**
         * Faces listed in WatchData.digitalBlackFont get black digits; all others get white.
         */
        private boolean checkIfFontShouldBeBlack() {
            for (String clock : WatchData.digitalBlackFont) {
                if (clock.equalsIgnoreCase(faceName))
                    return true;
            }
            return false;
        }

        /**
         * Faces listed in WatchData.analogAmbientNumbers use the numbered ambient background
         * instead of the lined one.
         */
        private boolean checkIfShouldDrawNumbers() {
            for (String clock : WatchData.analogAmbientNumbers) {
                if (clock.equalsIgnoreCase(faceName))
                    return true;
            }
            return false;
        }

        /**
         * Removing pending messages first keeps a single tick chain; without it each call would
         * start another chain and redraw more often. The message is sent at once, so the first
         * redraw is not delayed.
         */
        private void updateTimer() {
            Log.d(TAG, "updateTimer");
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Ticks are needed only while visible and interactive; ambient redraws come from
         * onTimeTick().
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            Log.d(TAG, "onDataChanged");

            // The events are frozen before close(), because items of a closed buffer may no longer
            // be read.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            dataEvents.close();

            for (DataEvent event : events) {
                String path = event.getDataItem().getUri().getPath();
                Log.d(TAG, "event: " + path + " (changed: " + (event.getType() == DataEvent.TYPE_CHANGED) + ")");

                if (path.equalsIgnoreCase("/update")) {
                    final DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    // A missing faceName key defaults to the current name and so changes nothing.
                    // A new name is saved, its bitmaps are rebuilt and the face is redrawn.
                    String newFaceName = dataMapItem.getDataMap().getString("faceName", faceName);

                    if (!newFaceName.equalsIgnoreCase(faceName)) {
                        Log.d(TAG, "New face: " + newFaceName );

                        faceName = newFaceName;
                        save();
                        reload();
                        invalidate();
                    }
                }
            }
        }

        /**
         * Rebuilds the face state from faceName and isRound: digital or analog kind, text colors,
         * bitmaps and the particle list. It needs the paints and particleList built in onCreate().
         */
        public void reload() {
            isDigital = checkIsDigital();
            boolean numbers = checkIfShouldDrawNumbers();

            updateColors();

            String clockSuffix;
            if (isDigital) clockSuffix = "d";
            else clockSuffix = "a";

            String watchSuffix;
            if (isRound) watchSuffix = "r";
            else watchSuffix = "s";

            String backgroundName;
            String foregroundName;
            String handHoursName;
            String handSecondsName;
            String handMinutesName;
            String ambientBackgroundName;
            String ambientForegroundName;
            String ambientHoursName;
            String ambientMinutesName;

            Resources resources = WatchFaceService.this.getResources();

            // Drawable resource names for the current face and screen shape
            backgroundName = faceName.toLowerCase() + "_" + clockSuffix + "_bg_" + watchSuffix;
            // Example for an analog face named Snowman on a round screen: snowman_a_bg_r, then
            // snowman_a_hours, snowman_a_minutes, snowman_a_seconds and snowman_a_fg, the last
            // four without a shape suffix.
            handHoursName = faceName.toLowerCase() + "_" + clockSuffix + "_hours";
            handMinutesName = faceName.toLowerCase() + "_" + clockSuffix + "_minutes";
            handSecondsName = faceName.toLowerCase() + "_" + clockSuffix + "_seconds";
            foregroundName = faceName.toLowerCase() + "_" + clockSuffix + "_fg";
            // The ambient background is ambient_<kind>_bg_numbers_<shape> for faces with numbers
            // and otherwise the analog ambient_a_bg_lines_<shape>; the ambient hands are shared by
            // every face.
            ambientBackgroundName = (numbers ? "ambient_" + clockSuffix + "_bg_numbers" : "ambient_a_bg_lines") + "_" + watchSuffix;
            ambientForegroundName = "ambient_" + clockSuffix + "_fg";
            ambientHoursName = "ambient_a_hours";
            ambientMinutesName = "ambient_a_minutes";

            Log.d(TAG, "reload: " + backgroundName + ", " + handHoursName + ", " + handMinutesName + ", " + handSecondsName + ", " + foregroundName + ", " + ambientBackgroundName + ", " + ambientForegroundName + ", " + ambientHoursName + ", " + ambientMinutesName);

            // getIdentifier() returns 0 for a name with no drawable, and each 0 below leaves its
            // bitmap null.
            int backgroundRes = getResourceId(resources, backgroundName);
            int hoursRes = getResourceId(resources, handHoursName);
            int minutesRes = getResourceId(resources, handMinutesName);
            int secondsRes = getResourceId(resources, handSecondsName);
            int foregroundRes = getResourceId(resources, foregroundName);
            int ambientBackgroundRes = getResourceId(resources, ambientBackgroundName);
            int ambientHoursRes = getResourceId(resources, ambientHoursName);
            int ambientMinutesRes = getResourceId(resources, ambientMinutesName);
            int ambientForegroundRes = getResourceId(resources, ambientForegroundName);

            if (backgroundRes == 0) {
                Log.d(TAG, "background res not found");
                backgroundBitmap = null;
            } else {
                backgroundBitmap = loadBitmap(backgroundRes);
                Log.d(TAG, "background res loaded");
            }
            if (hoursRes == 0) {
                Log.d(TAG, "hours res not found");
                handHoursBitmap = null;
            } else {
                handHoursBitmap = loadBitmap(hoursRes);
                Log.d(TAG, "hours res loaded");
            }
            if (minutesRes == 0) {
                Log.d(TAG, "minutes res not found");
                handMinutesBitmap = null;
            } else {
                handMinutesBitmap = loadBitmap(minutesRes);
                Log.d(TAG, "minutes res loaded");
            }
            if (secondsRes == 0) {
                Log.d(TAG, "seconds res not found");
                handSecondsBitmap = null;
            } else {
                handSecondsBitmap = loadBitmap(secondsRes);
                Log.d(TAG, "seconds res loaded");
            }
            if (foregroundRes == 0) {
                Log.d(TAG, "foreground res not found");
                foregroundBitmap = null;
            } else {
                foregroundBitmap = loadBitmap(foregroundRes);
                Log.d(TAG, "foreground res loaded");
            }
            if (ambientBackgroundRes == 0) {
                Log.d(TAG, "ambient background res not found");
                ambientBackgroundBitmap = null;
            } else {
                ambientBackgroundBitmap = loadBitmap(ambientBackgroundRes);
                Log.d(TAG, "ambient background res loaded");
            }
            if (ambientForegroundRes == 0) {
                Log.d(TAG, "ambient foreground res not found");
                ambientForegroundBitmap = null;
            } else {
                ambientForegroundBitmap = loadBitmap(ambientForegroundRes);
                Log.d(TAG, "ambient foreground res loaded");
            }
            if (ambientHoursRes == 0) {
                Log.d(TAG, "ambient hours res not found");
                ambientHoursBitmap = null;
            } else {
                ambientHoursBitmap = loadBitmap(ambientHoursRes);
                Log.d(TAG, "ambient hours res loaded");
            }
            if (ambientMinutesRes == 0) {
                Log.d(TAG, "ambient minutes res not found");
                ambientMinutesBitmap = null;
            } else {
                ambientMinutesBitmap = loadBitmap(ambientMinutesRes);
                Log.d(TAG, "ambient minutes res loaded");
            }

            // Finds the face's category and index. break leaves only the inner loop, so if a name
            // appears in several categories the last match wins; with no match the previous values
            // stay.
            for (int i = 0; i < WatchData.categoriesItems.length; i++) {
                for (int j = 0; j < WatchData.categoriesItems[i].length; j++) {
                    if (WatchData.categoriesItems[i][j].equalsIgnoreCase(faceName)) {
                        fCategory = i;
                        fIndex = j;
                        break;
                    }
                }
            }

            // showParticle holds, for each category, the indices of the faces that show particles.
            boolean showParticles = false;
            for (int i = 0; i < WatchData.showParticle[fCategory].length; i++) {
                if (WatchData.showParticle[fCategory][i] == fIndex) {
                    showParticles = true;
                    break;
                }
            }

            boolean fromCenter = false;
            for (int i = 0; i < WatchData.particleSpawnFromCenter.length; i++) {
                if (WatchData.particleSpawnFromCenter[i].equalsIgnoreCase(faceName)) {
                    fromCenter = true;
                    break;
                }
            }

            // Old particles are dropped first, so a face without particles shows none and a new
            // face never mixes in sprites of the old one.
            particleList.clear();
            if (showParticles) {
                // A face-specific emitter bitmap, named like snowman_a_emitter, replaces the
                // category's shared particle bitmaps when it exists.
                String particleName = faceName.toLowerCase() + "_" + clockSuffix + "_emitter";
                int particleId = getResourceId(getResources(), particleName);
                if (particleId != 0) {
                    Log.d(TAG, "found particle: " + particleName);

                    particleBitmaps = new Bitmap[1];
                    particleBitmaps[0] = loadBitmap(particleId);
                    addParticles(fromCenter);
                } else {
                    // Every name in the category's particlesNames row must resolve to a bitmap
                    // drawable, because loadBitmap() is called here without a 0 check.
                    particleBitmaps = new Bitmap[WatchData.particlesNames[fCategory].length];
                    for (int i = 0; i < particleBitmaps.length; i++) {
                        particleBitmaps[i] = loadBitmap(getResourceId(getResources(), WatchData.particlesNames[fCategory][i]));
                    }
                    addParticles(fromCenter);
                }

            }
        }

        /**
         * Creates PARTICLES_COUNT sprites, each with a random bitmap from particleBitmaps and the
         * category's speed and size range. The Integer.MAX_VALUE coordinates make drawParticles()
         * place each one on its first active frame. particleBitmaps must not be empty, since
         * nextInt(0) throws IllegalArgumentException.
         */
        private void addParticles(boolean fromCenter) {
            for (int i = 0; i < PARTICLES_COUNT; i++) {
                int index = new Random().nextInt(particleBitmaps.length);
                particleList.add(new Particle(Integer.MAX_VALUE, Integer.MAX_VALUE, particleBitmaps[index], WatchData.particleSpeed[fCategory], 10,
                        getRandomSize(WatchData.particleSizes[fCategory][0], WatchData.particleSizes[fCategory][1]), 0, fromCenter, new Random().nextInt(100)));
            }
        }

        /**
         * Uniform in [min, max): with min 0.5, max 1.5 and a random 0.25 the result is 0.75.
         */
        public float getRandomSize(float min, float max) {
            return min + new Random().nextFloat() * (max - min);
        }

        /**
         * Sets digit and colon colors for the mode and the face; the am/pm paint keeps its
         * resource color. Called from reload() and onAmbientModeChanged().
         */
        public void updateColors() {
            if (isInAmbientMode()) {
                mHourPaint.setColor(Color.LTGRAY);
                mMinutePaint.setColor(Color.LTGRAY);
                mSecondPaint.setColor(Color.LTGRAY);
                mColonPaint.setColor(Color.LTGRAY);
            } else {
                boolean black = checkIfFontShouldBeBlack();
                if (black) {
                    mHourPaint.setColor(Color.BLACK);
                    mMinutePaint.setColor(Color.BLACK);
                    mSecondPaint.setColor(Color.BLACK);
                    mColonPaint.setColor(Color.BLACK);
                } else {
                    mHourPaint.setColor(Color.WHITE);
                    mMinutePaint.setColor(Color.WHITE);
                    mSecondPaint.setColor(Color.WHITE);
                    mColonPaint.setColor(Color.WHITE);
                }
            }
            // setColor also resets the alpha, so mute's dimming is applied again.
            if (mMute) {
                mHourPaint.setAlpha(MUTE_ALPHA);
                mMinutePaint.setAlpha(MUTE_ALPHA);
                mColonPaint.setAlpha(MUTE_ALPHA);
            }

        }

        /**
         * Looks up a drawable by name in this app's package, returning 0 when none exists.
         */
        public int getResourceId(Resources res, String name) {
            return res.getIdentifier(name, "drawable", WatchFaceService.this.getPackageName());
        }

        /**
         * The resource must be a bitmap drawable; any other kind fails the cast with
         * ClassCastException.
         */
        public Bitmap loadBitmap(int resId) {
            Drawable drawable = WatchFaceService.this.getResources().getDrawable(resId);
            return ((BitmapDrawable) drawable).getBitmap();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected: " + connectionHint);

            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
            Wearable.NodeApi.addListener(mGoogleApiClient, this);
        }

        /**
         * commit() writes synchronously on the calling thread; prefs must already be set by
         * loadSettings().
         */
        public void save() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("faceName", faceName);
            editor.commit();
        }

        @Override
        public void onPeerConnected(Node node) {
            Log.d(TAG, "Node Connected" + node.getId());
        }

        @Override
        public void onPeerDisconnected(Node node) {
            Log.d(TAG, "Node Disconnected" + node.getId());
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }

        @Override
        public void onMessageReceived(MessageEvent event) {
            Log.d(TAG, "onMessageReceived: " + event);
        }
    }
}
