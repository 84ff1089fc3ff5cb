/*
 * WatchHost is itself the engine's SurfaceHolder. Each lockCanvas returns a fresh Canvas on the
 * same screen bitmap, and unlockCanvasAndPost does nothing, so every drawn frame stays in screen
 * for the tests to read. The constructor's order matters: onCreate must run first, because the
 * engine draws through the holder it was given there, and the shape and properties are applied
 * before visibility so the first frame already sees them.
 */
package pl.jalrelix.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Does what the watch's system does for a watch face, for the start and the tests: creates
 * WatchFaceService, takes its engine, gives it a 320 px screen backed by a bitmap, applies the
 * screen's shape and makes it visible, which draws the first frame.
 */
class WatchHost implements SurfaceHolder {
    final Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    final CanvasWatchFaceService.Engine engine;

    WatchHost(boolean round) {
        // setupService creates the service and runs its onCreate before any engine is made.
        engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(this);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        // An empty Bundle means no low_bit_ambient flag, so the face starts with normal drawing.
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        // Runs main-looper work posted during setup, such as the API client's onConnected, so the
        // client counts as connected once the constructor returns.
        shadowOf(getMainLooper()).idle();
    }

    /** How many pixels of the screen have exactly this colour. */
    int count(int color) {
        int n = 0;
        // This is an exact match over all 102400 pixels, so anti-aliased edge pixels are not
        // counted.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (screen.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    /** Reads a field of the engine, whose class is private to WatchFaceService. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the engine's own class, not its superclasses, so the name
        // must be declared there.
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a wrong T fails with ClassCastException only where the caller
        // uses the value.
        return (T) field.get(engine);
    }

    @Override
    public Canvas lockCanvas() {
        // A new Canvas each frame carries no clip or transform over from the previous draw.
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // These bounds reach onDraw, covering the whole 320x320 bitmap.
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        // No Surface backs this holder, so any caller that asks for one gets null.
        return null;
    }
}
