/*
 * Here the setters drop their arguments, unlike the Wear library's builder, which keeps them.
 */
package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the Wear watch-face library's WatchFaceStyle: how the system draws its own parts
 * over the face. No Wear system runs here to read it, so the builder's settings go nowhere.
 */
public class WatchFaceStyle {
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
