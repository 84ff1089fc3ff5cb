/*
 * invalidate() here draws on the caller's thread before returning, unlike the Wear library's
 * engine, which only asks for a redraw at the next display frame.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Stand-in for the Wear watch-face library's CanvasWatchFaceService. The engine keeps the state
 * that the host last reported (visible, ambient) and draws one frame on the host's surface at each
 * invalidate().
 */
public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder holder;
        private boolean visible;
        private boolean inAmbientMode;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** The system shows the style; none runs here. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Draws one frame: locks the holder's canvas, draws the surface frame and posts it. */
        public void invalidate() {
            Canvas canvas = holder.lockCanvas();
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
