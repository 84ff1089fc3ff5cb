/*
 * Robolectric tests of the watch face engine, run through WatchHost on a 320 px bitmap and checked
 * by sampling pixels. They cover digital and analog faces, particles, ambient and mute modes, and
 * the time-zone receiver and API client as visibility changes. Each test stores faceName before
 * creating the host, so the new engine starts on that face. The clock is fixed in UTC, so hands
 * and digits land on known pixels. Private engine state is read by reflection through
 * WatchHost.field. Frames are drawn by calling engine.invalidate(), which draws one frame before
 * it returns.
 */
package pl.jalrelix.watchfaces;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceServiceTest {

    @Before
    public void setUp() {
        // UTC is the default zone, so the fixed milliseconds give the same wall time on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setTime(10, 8, 35);
    }

    private static void setTime(int hour, int minute, int second) {
        // Milliseconds after midnight on the epoch day. For example, 10:08:35 is (10*60+8)*60+35 =
        // 36515 s, so the clock is set to 36515200 ms, including the extra 200 ms.
        SystemClock.setCurrentTimeMillis(((hour * 60L + minute) * 60 + second) * 1000 + 200);
    }

    private static WatchHost show(String face, boolean round) {
        // commit() writes synchronously, so the engine that WatchHost creates next already finds
        // the face.
        RuntimeEnvironment.getApplication().getSharedPreferences("WatchPrefs", 0).edit()
                .putString("faceName", face).commit();
        return new WatchHost(round);
    }

    /** Shows a particle face and draws frames until all of its 40 particles are past their delay. */
    private static WatchHost settled(String face) throws ReflectiveOperationException {
        WatchHost watch = show(face, false);
        assertEquals(40, watch.<List<Particle>>field("particleList").size());
        frames(watch, 120);
        return watch;
    }

    /** Draws frames as the engine's 50 ms timer does. */
    private static void frames(WatchHost watch, int count) {
        for (int i = 0; i < count; i++) {
            // No time passes between calls: each invalidate() draws one whole frame at once,
            // standing in for one tick of the timer.
            watch.engine.invalidate();
        }
    }

    @Test
    public void digitalFaceDrawsItsDigitsInItsColourOverItsBackground() {
        WatchHost white = show("new11", false);
        // (5,5) lies in the corner, outside any round art, so it shows the square background.
        assertEquals(Color.BLACK, white.screen.getPixel(5, 5));
        // More than 200 pixels of exact white means the digits were drawn; anti-aliased edge
        // pixels are not counted.
        assertTrue(white.count(Color.WHITE) > 200);

        WatchHost black = show("xmas8", false);
        int light = black.screen.getPixel(5, 5);
        assertTrue("light square background", Color.red(light) > 200 && Color.alpha(light) == 255);
        assertTrue(black.count(Color.BLACK) > 200);
        // No white at all shows that the digit colour comes from the face's own setting.
        assertEquals(0, black.count(Color.WHITE));

        Bitmap round = show("xmas8", true).screen;
        // On a round screen the corner stays transparent. (160,5), at top centre inside the
        // circle, still matches the square face's background pixel.
        assertEquals("round art leaves the corners", 0, Color.alpha(round.getPixel(5, 5)));
        assertEquals(light, round.getPixel(160, 5));
    }

    @Test
    public void analogFaceTurnsItsHandsByTheTimeUnderItsForeground() {
        // At 15:15:30 hands turn clockwise from 12. The minute hand is at 15*6 = 90°, ignoring the
        // seconds. The hour hand is at 3*30 + 15*0.5 = 97.5°. The second hand is at 30*6 = 180°.
        // For example, (219,168) is 59 px right of and 8 px below the centre, about 97.7° from 12.
        setTime(15, 15, 30);
        Bitmap screen = show("snowman", false).screen;
        // (20,300) is near the bottom-left, clear of every hand, so it shows the background.
        assertEquals(0xFF1A237E, screen.getPixel(20, 300));
        assertEquals("minute hand at 90 degrees", 0xFFFFEB3B, screen.getPixel(260, 160));
        assertEquals("hour hand at 97.5 degrees", Color.WHITE, screen.getPixel(219, 168));
        assertEquals("second hand at 180 degrees", 0xFFF44336, screen.getPixel(160, 280));
        // The centre lies under all three hands, so its colour proves the foreground is drawn
        // after them.
        assertEquals("foreground on top", 0xFFE0E0E0, screen.getPixel(160, 160));

        // The test expects tree to draw with its ambient background and hand colours even while
        // interactive.
        Bitmap fallback = show("tree", false).screen;
        assertEquals("ambient background", 0xFF37474F, fallback.getPixel(20, 300));
        assertEquals("ambient minute hand", 0xFF9E9E9E, fallback.getPixel(260, 160));
    }

    @Test
    public void particlesFallFromTheTopAfterTheirDelay() throws Exception {
        // The digital face new11 gets no particles at all.
        assertTrue(show("new11", false).<List<Particle>>field("particleList").isEmpty());

        WatchHost watch = settled("snowman");
        List<Particle> particles = watch.field("particleList");
        List<float[]> before = positions(particles);
        frames(watch, 1);
        for (int i = 0; i < 40; i++) {
            Particle p = particles.get(i);
            assertEquals(0, p.getDelay());
            // A particle whose y grew moved straight down by its speed of 4 px, with x unchanged.
            // Any other particle was reset this frame to just above the top, at minus its bitmap
            // height, and then moved once, so it sits at -height + 4. This shows the reset comes
            // before the move within a frame.
            if (p.getY() > before.get(i)[1]) {
                assertEquals(before.get(i)[0], p.getX(), 0);
                assertEquals(before.get(i)[1] + 4, p.getY(), 0);
            } else {
                assertEquals("restarted above the top", -p.getBitmap().getHeight() + 4, p.getY(), 0);
            }
        }
    }

    @Test
    public void valentineFacesUseTheirEmittersAndValentines10FliesOutOfTheCentre() throws Exception {
        WatchHost falling = show("valentines2", false);
        // valentines2's particles use that face's own emitter drawable, compared pixel by pixel.
        Bitmap emitter = ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources()
                .getDrawable(R.drawable.valentines2_a_emitter)).getBitmap();
        List<Particle> hearts = falling.field("particleList");
        assertEquals(40, hearts.size());
        assertTrue(hearts.get(0).getBitmap().sameAs(emitter));
        // Hiding the first host stops its timer and disconnects its client, so it takes no part
        // while the second host runs.
        falling.engine.onVisibilityChanged(false);

        WatchHost watch = settled("valentines10");
        List<Particle> particles = watch.field("particleList");
        List<float[]> before = positions(particles);
        frames(watch, 1);
        for (int i = 0; i < 40; i++) {
            float was = distanceFromCentre(before.get(i)[0], before.get(i)[1]);
            float now = distanceFromCentre(particles.get(i).getX(), particles.get(i).getY());
            // A centre particle travels on a straight line out from (160,160), so each frame it
            // gets exactly 5 px farther. If it was reset to the centre this frame, it sits 5 px
            // away after one move. The 0.01 tolerance absorbs float rounding.
            assertTrue("moves 5 px out or restarts at the centre", Math.abs(now - was - 5) < 0.01 || Math.abs(now - 5) < 0.01);
        }
    }

    @Test
    public void ambientAndMuteChangeTheDigitsAndTheTimer() throws Exception {
        WatchHost watch = show("new11", false);
        // hasMessages(0) tells whether the redraw timer is pending.
        Handler timer = watch.field("mUpdateTimeHandler");
        Paint hours = watch.field("mHourPaint");
        assertTrue(timer.hasMessages(0));

        // low_bit_ambient is the property key the engine reads when told about the screen's
        // properties.
        Bundle lowBit = new Bundle();
        lowBit.putBoolean("low_bit_ambient", true);
        watch.engine.onPropertiesChanged(lowBit);
        // In low-bit ambient the digits turn LTGRAY without anti-aliasing, and the redraw timer is
        // cancelled.
        watch.engine.onAmbientModeChanged(true);
        assertTrue(watch.count(Color.LTGRAY) > 200);
        assertEquals(0, watch.count(Color.WHITE));
        assertFalse(hours.isAntiAlias());
        assertFalse(timer.hasMessages(0));

        // Back in interactive mode, anti-aliasing and the timer both return.
        watch.engine.onAmbientModeChanged(false);
        assertTrue(hours.isAntiAlias());
        assertTrue(timer.hasMessages(0));

        // With no interruptions allowed, the engine redraws once a minute (60000 ms) and dims the
        // digits to grey 100.
        watch.engine.onInterruptionFilterChanged(CanvasWatchFaceService.INTERRUPTION_FILTER_NONE);
        assertEquals(60000L, (long) watch.<Long>field("mInteractiveUpdateRateMs"));
        assertEquals(0, watch.count(Color.WHITE));
        assertTrue("dimmed digits", watch.count(Color.rgb(100, 100, 100)) > 200);
        // An ambient round trip must not undo the mute dimming.
        watch.engine.onAmbientModeChanged(true);
        watch.engine.onAmbientModeChanged(false);
        assertEquals("still dimmed after ambient", 0, watch.count(Color.WHITE));
    }

    @Test
    public void timeZoneBroadcastAndTheClientFollowVisibility() throws Exception {
        WatchHost watch = show("new11", false);
        Time time = watch.field("mTime");
        GoogleApiClient client = watch.field("mGoogleApiClient");
        assertTrue(client.isConnected());

        // Tokyo is UTC+9 with no daylight saving, so 10:08 UTC reads as hour 19.
        Intent zone = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo");
        RuntimeEnvironment.getApplication().sendBroadcast(zone);
        // Broadcasts are delivered through the main looper, hence the idle.
        shadowOf(getMainLooper()).idle();
        assertEquals("Asia/Tokyo", time.timezone);
        assertEquals(19, time.hour);

        // Hiding disconnects the client, clears the timer and unregisters the receiver, so the
        // Warsaw broadcast below changes nothing.
        watch.engine.onVisibilityChanged(false);
        assertFalse(client.isConnected());
        assertFalse(watch.<Handler>field("mUpdateTimeHandler").hasMessages(0));
        RuntimeEnvironment.getApplication().sendBroadcast(zone.putExtra("time-zone", "Europe/Warsaw"));
        shadowOf(getMainLooper()).idle();
        assertEquals("no receiver while hidden", "Asia/Tokyo", time.timezone);
    }

    private static List<float[]> positions(List<Particle> particles) {
        List<float[]> positions = new ArrayList<>();
        for (Particle p : particles) {
            positions.add(new float[]{p.getX(), p.getY()});
        }
        return positions;
    }

    private static float distanceFromCentre(float x, float y) {
        // (160,160) is the centre of the 320 px screen.
        return (float) Math.hypot(x - 160, y - 160);
    }
}
