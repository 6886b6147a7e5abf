/*
 * A particle whose alpha and size fall linearly to zero over 5000 ms from the values given to
 * init. Its age is counted from the first call to fadeandshrink, and once it has faded or expired
 * it is flagged dead. Because init resets every field it touches, one instance can be reused for a
 * new particle instead of being reallocated.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.graphics.Bitmap;

import java.io.Serializable;

class Particle implements Serializable {
    public int x;
    public int y;
    public float size;
    public boolean dead;
    public int width;
    private long m_spawnTime = 0;
    private long m_lastUpdateTime = 0;
    private float m_initialSize = 0;
    public int alpha = 255;
    private static final float PARTICLE_LIFETIME_MS = 5000.0f;
    public static final float MAX_ALPHA = 255.0f;
    private Bitmap dotImage;

    public Particle(int mX, int mY, float mSize, int mAlpha) {
        init(mX, mY, mSize, mAlpha);
    }

    public void init(int mX, int mY, float mSize, int mAlpha) {
        // Zeroed timestamps make the next fadeandshrink restart the lifetime clock.
        m_spawnTime = 0;
        m_lastUpdateTime = 0;
        dead = false;
        this.x = mX;
        this.y = mY;
        this.alpha = mAlpha;
        this.size = mSize;
        // The start size is kept so that shrinking is a fixed fraction of it per millisecond
        // rather than compounding on the current size.
        this.m_initialSize = mSize;
        this.dotImage = null;
    }
    /**
     * The first call only stamps the spawn and update times. Each later call derives the age from
     * the previous call's timestamp, so the values lag one call behind.
     */
    public synchronized void fadeandshrink() {
        if (this.m_spawnTime == 0) {
            this.m_spawnTime = System.currentTimeMillis();
        }
        if (this.m_lastUpdateTime > 0) {
            float livetime = (this.m_lastUpdateTime - this.m_spawnTime);
            // Calls within the same millisecond as the spawn give an age of 0 and leave alpha and
            // size unchanged.
            if (livetime > 0) {
                // At an age of 2500 ms: 255 - 255/5000*2500 = 127.5, which rounds to alpha 128,
                // and size becomes half of the initial size.
                float vl = MAX_ALPHA - (MAX_ALPHA / PARTICLE_LIFETIME_MS * livetime);
                this.alpha = Math.round(vl);
                this.size = m_initialSize - (m_initialSize / PARTICLE_LIFETIME_MS * livetime);
                // Once set, dead stays true until init is called again.
                if (this.alpha <= 0 || livetime > PARTICLE_LIFETIME_MS || this.size < 0) {
                    this.dead = true;
                }
            }
        }
        this.m_lastUpdateTime = System.currentTimeMillis();
    }
}
