/*
 * Each Particle holds its position, its velocity and its current angle. The drawing code reads
 * these through the getters. Particle never reads or changes delay itself, so counting delay down
 * and acting on it is left entirely to the caller through getDelay and setDelay.
 */
package pl.jalrelix.watchfaces;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * One sprite of the watch face's particle effect. WatchFaceService places it with reset and moves
 * it one step per drawn frame. A falling particle drops straight down by speed pixels a frame; one
 * from the centre flies at speed pixels a frame in the direction picked at its last reset. Both
 * turn by rotationSpeed degrees a frame and are drawn scaled by size.
 */
public class Particle {
    /**
     * One generator is shared by every particle, so their directions differ even when many are
     * reset in the same frame.
     */
    private static final Random RANDOM = new Random();

    private float x, y;
    /**
     * dx and dy stay 0 until the first reset(), so move() before that call only turns the
     * particle.
     */
    private float dx, dy;
    private final Bitmap bitmap;
    private final int speed;
    private final int rotationSpeed;
    private final float size;
    private float rotation;
    private final boolean fromCenter;
    private int delay;

    public Particle(int x, int y, Bitmap bitmap, int speed, int rotationSpeed, float size,
                    float rotation, boolean fromCenter, int delay) {
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.speed = speed;
        this.rotationSpeed = rotationSpeed;
        this.size = size;
        this.rotation = rotation;
        this.fromCenter = fromCenter;
        this.delay = delay;
    }

    /**
     * Places the particle at (x, y) and sets its course: straight down, or from the centre in a
     * random direction.
     */
    public void reset(int x, int y) {
        this.x = x;
        this.y = y;
        if (fromCenter) {
            // The cos and sin of a uniform angle give a vector of length speed. For example, with
            // speed 5 and angle π/2, dx is about 0 and dy is 5, so every move() takes the particle
            // exactly 5 px farther from where reset placed it.
            double angle = RANDOM.nextDouble() * 2 * Math.PI;
            dx = (float) (Math.cos(angle) * speed);
            dy = (float) (Math.sin(angle) * speed);
        } else {
            dx = 0;
            // Positive dy moves down, because screen y grows downward.
            dy = speed;
        }
    }

    public void move() {
        x += dx;
        y += dy;
        // Java's % keeps the sign of the dividend. So 350 + 20 gives 10, but a negative
        // rotationSpeed or starting rotation can make the result fall between -360 and 0.
        rotation = (rotation + rotationSpeed) % 360;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getSize() {
        return size;
    }

    public float getRotation() {
        return rotation;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isFromCenter() {
        return fromCenter;
    }
}
