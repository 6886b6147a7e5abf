/*
 * Runs a background thread that draws a G-meter onto a SurfaceHolder. Each loop pass smooths the
 * model's accelerometer readings and maps them to a marker point inside the model's render
 * rectangle. It then spawns particles at that point and draws the background bitmap, the fading
 * particle trail and four min/max labels. Input and output both go through the shared
 * GMeterViewModel: scalar fields are read under a lock on the model, and the particle lists under
 * a lock on m_Particles. Dead particles move to m_recycledParticles for reuse. The loop aims for a
 * 33 ms period and stops after the pass in which stopRendering is called.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/**
 * A thread which renders the contents of the sensor view
 * The rendering is throttled at a maximum of 30 fps (33ms render period)
 * <p/>
 * This thread runs the update loop for rendering the Accelerometer values
 * <p/>
 */
class GMeterRenderer extends Thread {

    /**
     * Upper bound on catch-up passes per loop pass, so one slow frame ages particles at most five
     * extra times.
     */
    private static final int MAX_FRAME_SKIPS = 5;
    // next game state executed after this sleep time
    private static final int FRAME_PERIOD = 33;
    private static final String TAG = GMeterRenderer.class.getSimpleName();
    /**
     * Integer division, so 1000 / 33 gives 30.
     */
    private static final int FPS_LIMIT = 1000 / FRAME_PERIOD;
    private static final float TEXT_SIZE_DP = 20f;
    /**
     * Also reused as the label paint's stroke width. As a margin it is in dp and converted to
     * pixels when drawing.
     */
    private static final float GMETER_TEXT_HORIZONTAL_MARGIN = 10f;
    private static final float GMETER_TEXT_VERTICAL_MARGIN = 16f;
    private final Context m_context;
    private final SurfaceHolder m_surfaceHolder;
    private final GMeterView.GMeterViewModel m_model;
    private final Paint m_bitmapPaint;
    private final Paint m_ditheredPaint;
    private final Paint m_fpsPaint;
    private final Paint m_clipPaint;
    private final Paint m_porterDuffSrcInClipPaint;
    private final Paint m_porterDuffDstInClipPaint;
    private final Paint m_gMeterTextPaint;
    private final Paint m_gMeterParticlePaint;
    private final Paint m_particlePaint;
    private final Rect m_textBounds = new Rect();
    /**
     * Low-pass filtered acceleration, index 0 for X and index 1 for Y. It starts at zero, so the
     * marker eases out from the center.
     */
    private final float[] m_smoothedAccValues = new float[2];
    /**
     * Volatile because stopRendering writes it from another thread while run reads it on each
     * pass.
     */
    public volatile boolean m_isStopped = false;
    /**
     * While true, values are still smoothed, but no particles are added and nothing is drawn.
     */
    public boolean isPausedOnRescaling = false;
    /**
     * When set, every particle is marked dead near the end of the next loop pass and the flag is
     * cleared.
     */
    public boolean m_requestParticleGenozid = false;
    private boolean m_hasBgBeenDrawnOnce = false;
    /**
     * Marker position in pixels relative to the render rectangle, computed by updateValues and
     * used by updateParticles as the spawn point.
     */
    private float m_gForceX = 0f;
    private float m_gForceY = 0f;
    /**
     * Measured work time of the last pass in milliseconds, excluding sleep.
     */
    private long m_frameRenderDuration = 33;
    /**
     * Created lazily and reused for every particle, so drawing does not allocate a rectangle per
     * particle.
     */
    private RectF m_circleRect = null;

    /**
     * Builds every paint once, so the render loop allocates none. Text sizes are converted from dp
     * to pixels through the model at this point.
     */
    public GMeterRenderer(final Context context, final SurfaceHolder holder, final GMeterView.GMeterViewModel model, GMeterView parent) {
        m_context = context;
        m_surfaceHolder = holder;
        m_model = model;

        m_bitmapPaint = new Paint();
        m_bitmapPaint.setFilterBitmap(true);
        m_bitmapPaint.setAntiAlias(false);
        m_bitmapPaint.setDither(false);

        m_ditheredPaint = new Paint();
        m_ditheredPaint.setFilterBitmap(true);
        m_ditheredPaint.setAntiAlias(false);
        m_ditheredPaint.setDither(true);

        m_fpsPaint = new Paint();
        m_fpsPaint.setColor(Color.WHITE);
        m_fpsPaint.setStyle(Paint.Style.FILL);
        m_fpsPaint.setTextSize(m_model.convertDPintoPX(8));

        m_clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_clipPaint.setColor(Color.WHITE);
        m_clipPaint.setStyle(Paint.Style.FILL);
        // DST_OUT erases the destination wherever this paint draws.
        m_clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        m_porterDuffSrcInClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_porterDuffSrcInClipPaint.setColor(Color.WHITE);
        m_porterDuffSrcInClipPaint.setStyle(Paint.Style.FILL);
        m_porterDuffSrcInClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        m_porterDuffDstInClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_porterDuffDstInClipPaint.setColor(Color.WHITE);
        m_porterDuffDstInClipPaint.setStyle(Paint.Style.FILL);
        m_porterDuffDstInClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


        m_gMeterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_gMeterTextPaint.setColor(Color.WHITE);
        m_gMeterTextPaint.setStrokeWidth(GMETER_TEXT_HORIZONTAL_MARGIN);
        m_gMeterTextPaint.setTextAlign(Paint.Align.CENTER);
        m_gMeterTextPaint.setFakeBoldText(true);
        m_gMeterTextPaint.setTextSize(m_model.convertDPintoPX(TEXT_SIZE_DP));
        // Measures only the first two characters of "0.0" at label size. The resulting width and
        // height serve as offsets when placing the labels.
        m_gMeterTextPaint.getTextBounds("0.0", 0, 2, m_textBounds);

        m_gMeterParticlePaint = new Paint();
        m_gMeterParticlePaint.setStyle(Paint.Style.FILL);
        m_gMeterParticlePaint.setColor(Color.BLACK);


        m_particlePaint = new Paint();
        m_particlePaint.setAntiAlias(true);
        // This sets only the base colour; drawGForce overwrites the alpha for each particle.
        m_particlePaint.setColor(Color.parseColor("#ffb9c900"));
    }

    @Override
    public void run() {
        Canvas canvas = null;
        while (!m_isStopped) {
            try {
                // The canvas can be null while the surface is not ready, and the loop still runs
                // in that case.
                canvas = m_surfaceHolder.lockCanvas(null);
                synchronized (m_surfaceHolder) {
                    final long beginTime = System.currentTimeMillis();
                    int framesSkipped = 0;

                    updateValues();

                    // Values still advance while paused or without a canvas. Particles are only
                    // added when a frame is drawn.
                    if (canvas != null && !isPausedOnRescaling) {
                        updateParticles();
                        // Clear the canvas
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                        drawBackGrounds(canvas);
                        drawGForce(canvas);
                        drawGForceText(canvas);
                    }

                    m_frameRenderDuration = System.currentTimeMillis() - beginTime;
                    // With 12 ms of work, sleepTime is 21. With 50 ms it is -17, which starts the
                    // catch-up loop below.
                    int sleepTime = (int) (FRAME_PERIOD - m_frameRenderDuration);

                    if (m_frameRenderDuration > 0) {
                        // The rate comes from work time only: a 10 ms pass reports 100, above the
                        // 30 fps limit. The guard avoids dividing by zero when a pass takes under
                        // 1 ms.
                        m_model.m_frameRate = (int) (1000 / m_frameRenderDuration);
                    }

                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Each catch-up pass adds one period. A sleepTime of -17 needs one pass (to
                    // 16); -70 needs three. Particles age without being drawn.
                    while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
                        // We need to catch up, call update without rendering
                        synchronized (m_model.m_Particles) {
                            int particlesize_size = m_model.m_Particles.size();
                            for (int i = 0; i < particlesize_size; i++) {
                                final Particle p = m_model.m_Particles.get(i);
                                if (p != null) {
                                    p.fadeandshrink();
                                    if (p.dead) {
                                        // Removing at i shifts later elements down, so the count
                                        // and index are decremented to revisit the same slot.
                                        m_model.m_recycledParticles.add(m_model.m_Particles.remove(i));
                                        particlesize_size--;
                                        i--;
                                    }
                                }
                            }

                            sleepTime += FRAME_PERIOD;
                            framesSkipped++;
                        }
                    }

                    if (m_requestParticleGenozid) {
                        synchronized (m_model.m_Particles) {
                            // This only marks particles dead. drawGForce or the catch-up loop
                            // later moves them to the recycled list.
                            for (Particle particle : m_model.m_Particles) particle.dead = true; // kill all particles
                        }
                        m_requestParticleGenozid = false;
                    }
                }
            } finally {
                if (canvas != null) {
                    // Posting in finally releases the locked surface even when drawing throws.
                    m_surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private synchronized void updateValues() {
        synchronized (m_model) {
            // Until the view lays out a render rectangle nothing is computed, and the marker keeps
            // its previous position.
            if (m_model != null && m_model.m_gForceRenderRect != null) {
                int posZero;
                float range;
                float max_rangeValue;
                float ratio;

                lowPass(m_model.m_accX, m_model.m_accY);

                // One center offset, taken from the width, is used for both axes.
                posZero = (m_model.m_gForceRenderRect.width()) / 2;

                range = 1;
                max_rangeValue = 1;
                int rangesize = m_model.m_Ranges.size();

                // Magnitude of whichever smoothed axis has the larger absolute value.
                float refValue = Math.abs((Math.abs(m_smoothedAccValues[0]) > Math.abs(m_smoothedAccValues[1])) ? m_smoothedAccValues[0] : m_smoothedAccValues[1]);

                // Treats the ranges as ascending thresholds and picks the first whose interval
                // (previous value, value] contains refValue. With values 0.5 and 1.0, a refValue
                // of 0.7 picks the second. If none match, for example refValue 0 or above the
                // largest, range and max_rangeValue stay 1.
                if (rangesize > 0) {
                    float minvalue, value;
                    for (int i = 0; i < rangesize; i++) {
                        if ((i - 1) >= 0) {
                            minvalue = m_model.m_Ranges.get(i - 1).getValue();
                        } else {
                            minvalue = 0;
                        }

                        value = m_model.m_Ranges.get(i).getValue();

                        if ((refValue <= value) && (refValue > minvalue)) {
                            range = m_model.m_Ranges.get(i).getScalePercentage() / 100;
                            max_rangeValue = value;
                            break;
                        }
                    }
                }

                // Recalculate ranges for x and y
                double vacc = Math.hypot(m_smoothedAccValues[0], m_smoothedAccValues[1]);
                // Clamps the vector's length to max_rangeValue while keeping its direction.
                // Smoothed (0.6, 0.8) has length 1.0, so with a max of 0.5 scaleRatio is 0.5.
                float scaleRatio = 1;
                if (vacc > max_rangeValue) {
                    scaleRatio = (float) (max_rangeValue / vacc);
                }
                // Pixels per unit of acceleration: a 200 px wide rectangle with range 0.8 and max
                // 1.0 gives 100 * 0.8 / 1.0 = 80.
                ratio = (((m_model.m_gForceRenderRect.width()) / 2) * range) / max_rangeValue;
                m_gForceX = posZero + (m_smoothedAccValues[0] * scaleRatio) * ratio;
                // Y is subtracted because screen Y grows downward, so positive acceleration moves
                // the marker up.
                m_gForceY = posZero - (m_smoothedAccValues[1] * scaleRatio) * ratio;

            }

        }
    }

    /**
     * Adds exactly two particles per drawn frame at the marker position. It takes up to two from
     * the recycled list first and creates new ones for the rest.
     */
    void updateParticles() {

        int recycleCount;
        if (m_model.m_recycledParticles.size() > 1) {
            recycleCount = 2;
        } else {
            recycleCount = m_model.m_recycledParticles.size();
        }

        for (int i = 0; i < recycleCount; i++) {
            final Particle p = m_model.m_recycledParticles.remove(0);
            if (p != null) {
                p.init((int) m_gForceX, (int) m_gForceY, m_model.m_particleSize, 255);
                m_model.m_Particles.add(p);
            }
        }

        // Create particles
        for (int i = 0; i < 2 - recycleCount; i++) {
            // With no recycled particles two are created; with one recycled, one is created.
            m_model.m_Particles.add(new Particle((int) m_gForceX, (int) m_gForceY, m_model.m_particleSize, 255));
        }

    }

    /**
     * Draws the prepared background at the meter rectangle's top-left, and is skipped until both
     * bitmap and rectangle exist.
     */
    private void drawBackGrounds(final Canvas canvas) {
        if (canvas != null && m_model != null && m_model.m_gMeterBackground != null && m_model.m_gMeterRect != null) {
            synchronized (m_model) {
                canvas.drawBitmap(m_model.m_gMeterBackground, m_model.m_gMeterRect.left, m_model.m_gMeterRect.top, m_ditheredPaint);
            }
        }
    }

    /**
     * Under the m_Particles lock, each particle is aged once, drawn while alive and moved to the
     * recycled list once dead.
     */
    private void drawGForce(final Canvas canvas) {
        if (canvas != null) {
            Particle p;
            int i, alpha, drawlayersize;
            float tmpSize;

            synchronized (m_model.m_Particles) {
                drawlayersize = m_model.m_Particles.size();

                for (i = 0; i < drawlayersize; i++) {
                    p = m_model.m_Particles.get(i);
                    if (p == null) continue;

                    p.fadeandshrink();

                    // Particle that is on origin position is dead
                    if (p.x == 0 && p.y == 0) {
                        p.dead = true;
                    }
                    if (!p.dead) {
                        // Draw particle
                        final float px = p.x + (m_model.m_gForceRenderRect.left - m_model.m_slipInstrumentRect.left), py = p.y + m_model.m_gForceRenderRect.top;

                        // Scaling of particles
                        tmpSize = p.size / 2.0f;
                        if (m_circleRect == null) {
                            m_circleRect = new RectF();
                        }
                        // Adds 2 px padding per side: size 10 at (50, 40) gives left 43, right 57,
                        // top 33, bottom 47.
                        m_circleRect.left = px - tmpSize - 2;
                        m_circleRect.top = py - tmpSize - 2;
                        m_circleRect.right = px + tmpSize + 2;
                        m_circleRect.bottom = py + tmpSize + 2;
                        alpha = p.alpha;

                        m_particlePaint.setAlpha(alpha);
                        // A 360-degree sweep with useCenter true draws a filled circle.
                        canvas.drawArc(m_circleRect, 0, 360, true, m_particlePaint);
                    }

                    if (p.dead) {
                        Particle particleToRemove = m_model.m_Particles.remove(i);
                        m_model.m_recycledParticles.add(particleToRemove);

                        drawlayersize--;
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Draws min Y at the top, min X at the left, max X at the right and max Y at the bottom. A
     * value on the wrong side of zero is shown as the literal "0,0". Positions come from the text
     * rectangle, the measured text bounds and dp margins, and every label is centered on its x
     * coordinate.
     */
    private void drawGForceText(final Canvas canvas) {
        if (canvas != null && m_model.m_gMeterTextRect != null) {
            synchronized (m_model) {
                canvas.drawText(m_model.m_accMinY < 0 ? String.format("%.1f", m_model.m_accMinY) : "0,0", m_model.m_gMeterTextRect.left
                        + (m_model.m_gMeterTextRect.width() / 2), m_textBounds.height() + m_model.convertDPintoPX(GMETER_TEXT_VERTICAL_MARGIN), m_gMeterTextPaint);

                canvas.drawText(m_model.m_accMinX < 0 ? String.format("%.1f", m_model.m_accMinX) : "0,0", m_model.m_gMeterTextRect.left
                        + m_textBounds.width() + m_model.convertDPintoPX(GMETER_TEXT_HORIZONTAL_MARGIN), (m_model.m_gMeterTextRect.height() / 2)
                        + (m_textBounds.height() / 2), m_gMeterTextPaint);

                canvas.drawText(m_model.m_accMaxX > 0 ? String.format("%.1f", m_model.m_accMaxX) : "0,0", m_model.m_gMeterTextRect.right
                        - m_textBounds.width() - m_model.convertDPintoPX(GMETER_TEXT_HORIZONTAL_MARGIN), (m_model.m_gMeterTextRect.height() / 2)
                        + (m_textBounds.height() / 2), m_gMeterTextPaint);

                canvas.drawText(m_model.m_accMaxY > 0 ? String.format("%.1f", m_model.m_accMaxY) : "0,0", m_model.m_gMeterTextRect.left
                        + (m_model.m_gMeterTextRect.width() / 2), m_model.m_gMeterTextRect.height()
                        - m_model.convertDPintoPX(GMETER_TEXT_VERTICAL_MARGIN), m_gMeterTextPaint);
            }
        }
    }

    /**
     * The loop checks the flag only at the top of each pass, so a frame in progress finishes and
     * its canvas is still posted.
     */
    public void stopRendering() {
        this.m_isStopped = true;
    }

    /**
     * Exponential smoothing that moves 15% toward each new reading. From 0 toward a steady 1.0 it
     * gives 0.15, then 0.2775. Because it is called once per loop pass, convergence speed follows
     * the frame rate.
     */
    private void lowPass(final float currentAccX, final float currentAccY) {
        final float alpha = 0.15f;
        m_smoothedAccValues[0] = this.m_smoothedAccValues[0] + alpha * (currentAccX - this.m_smoothedAccValues[0]);
        m_smoothedAccValues[1] = this.m_smoothedAccValues[1] + alpha * (currentAccY - this.m_smoothedAccValues[1]);
    }
}
