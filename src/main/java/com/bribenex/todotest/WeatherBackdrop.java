/*
 * Paints an animated sky behind other content, split into a top and bottom half that each show one
 * weather kind, chosen through the static setKinds pair. Each frame, onDraw measures elapsed time,
 * resets any Zone whose kind no longer matches the shared static value, then hands each half to
 * drawZone, which clips and translates the canvas so every draw routine works in zone-local
 * coordinates from y=0 to the half height. Moving elements live in flat float arrays inside Zone
 * and are advanced by dt and written back on every draw. Shaders are rebuilt in onSizeChanged, and
 * frames keep coming through postInvalidateOnAnimation only while the view is shown.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Full-bleed, non-interactive living-landscape backdrop. Top and bottom halves animate
 * independently, each with its own weather kind.
 */
public class WeatherBackdrop extends View {

    // Default kind for both halves until setKinds is called.
    private static volatile int sTop = Weather.CLOUD_SUN;
    /**
     * Static, so every instance reads the same pair; volatile so a write from another thread is
     * seen by the next onDraw.
     */
    private static volatile int sBottom = Weather.CLOUD_SUN;

    /**
     * Only stores the values; each instance notices the change on its next frame by comparing them
     * with Zone.kind and reseeding that half.
     */
    static void setKinds(int top, int bottom) {
        sTop = top;
        sBottom = bottom;
    }

    /**
     * Particle counts per zone, which also fix the length of Zone's flat arrays (count times
     * fields per item).
     */
    private static final int MAX_RAIN = 70;
    private static final int MAX_SNOW = 42;
    private static final int MAX_CLOUD = 4;
    private static final int MAX_FOG = 5;

    /**
     * One Paint shared by every draw routine, so each routine sets its own shader, color, alpha
     * and style first and clears the shader it used.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private final Zone top = new Zone();
    private final Zone bot = new Zone();
    private final float density;

    private Shader glow;
    private Shader midLine;
    /**
     * Indexed directly by the kind value, so only kinds 0 to 6 get a tint; drawTint skips any
     * other value.
     */
    private Shader[] tints;   // per-kind vertical tint, fading to transparent at the bottom of the zone
    private Shader cloudShader;

    private long lastFrameNs;

    public WeatherBackdrop(Context c) { this(c, null); }

    public WeatherBackdrop(Context c, AttributeSet a) {
        super(c, a);
        // Cached so every dp-based size and speed below can be turned into pixels.
        density = c.getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        float hB = h * .5f;
        // Radius follows the larger of width and half height; for example w=1080, h=2000 gives
        // hB=1000 and r=648.
        float r = Math.max(w, hB) * .6f;
        glow = new RadialGradient(w * .78f, hB * .18f, r,
                new int[]{0x66FFC978, 0x2EFFC978, 0x00FFC978}, null, Shader.TileMode.CLAMP);
        midLine = new LinearGradient(0, h * .5f - 10 * density, 0, h * .5f + 10 * density,
                new int[]{0x00FFFFFF, 0x2AFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
        tints = new Shader[]{
                tint(0x66FFB35C, hB),
                tint(0x4DFFC978, hB),
                tint(0x40A8B8D0, hB),
                tint(0x4DA9B4C9, hB),
                tint(0x594A6FA8, hB),
                tint(0x4DC8D8F0, hB),
                tint(0x5C3B2F6E, hB)
        };
        // A unit-radius gradient centered on the origin; blob scales the canvas so the same shader
        // fills clouds of any size.
        cloudShader = new RadialGradient(0, 0, 1,
                new int[]{0x5CB9C6E0, 0x2EB9C6E0, 0x0CB9C6E0, 0x00B9C6E0},
                new float[]{0, .45f, .75f, 1f}, Shader.TileMode.CLAMP);
        // Reseeds both halves for the new size, since particle positions depend on width and zone
        // height.
        top.reset(sTop, w, 0, h * .5f, density, rnd);
        bot.reset(sBottom, w, h * .5f, h - h * .5f, density, rnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) return;
        long now = System.nanoTime();
        // The first frame after a restart assumes about 16 ms, because lastFrameNs is 0 and has no
        // previous frame to measure against.
        float dt = lastFrameNs == 0 ? 0.016f : (now - lastFrameNs) / 1_000_000_000f;
        lastFrameNs = now;
        // Capped at 50 ms so a stall, such as a 200 ms gap, moves particles by 50 ms of travel
        // rather than jumping them.
        if (dt > 0.05f) dt = 0.05f;

        // Integer division: for h=2001 the top half is 1000 px and the bottom half is 1001.
        int w = getWidth(), h = getHeight(), hB = h / 2;
        if (top.kind != sTop) top.reset(sTop, w, 0, hB, density, rnd);
        if (bot.kind != sBottom) bot.reset(sBottom, w, hB, h - hB, density, rnd);

        drawZone(canvas, top, 0, hB, dt, w, h * .5f);
        drawZone(canvas, bot, hB, h, dt, w, h * .5f);

        p.setShader(midLine);
        canvas.drawRect(0, hB - 10 * density, w, hB + 10 * density, p);
        p.setShader(null);

        // Keep animating only while actually on-screen.
        if (isShown()) postInvalidateOnAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the timestamp makes the restart frame use the fixed 16 ms step instead of the
        // whole time spent detached.
        lastFrameNs = 0;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        lastFrameNs = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) { lastFrameNs = 0; postInvalidateOnAnimation(); }
    }

    private void drawZone(Canvas canvas, Zone z, float t0, float t1, float dt, int w, float hB) {
        canvas.save();
        // Clipping keeps each half's rain, clouds and glow from spilling into the other half; the
        // translate that follows puts the zone's top at y=0.
        canvas.clipRect(0, (int) t0, w, (int) t1);
        canvas.translate(0, t0);
        drawTint(canvas, z, w, hB);
        switch (z.kind) {
            case Weather.SUN: drawGlow(canvas, z, w, hB, t0); drawSunDisc(canvas, w, hB, true); drawRays(canvas, z, w, hB, dt); drawClouds(canvas, z, dt); break;
            case Weather.CLOUD_SUN: drawGlow(canvas, z, w, hB, t0); drawSunDisc(canvas, w, hB, false); drawClouds(canvas, z, dt); break;
            case Weather.CLOUD: drawClouds(canvas, z, dt); break;
            case Weather.FOG: drawFog(canvas, z, w, hB, dt); break;
            case Weather.RAIN: drawClouds(canvas, z, dt); drawRain(canvas, z, hB, dt, false); break;
            case Weather.SNOW: drawClouds(canvas, z, dt); drawSnow(canvas, z, hB, dt); break;
            case Weather.STORM: drawClouds(canvas, z, dt); drawRain(canvas, z, hB, dt, true); drawFlash(canvas, z, w, hB); break;
            default: break;
        }
        canvas.restore();
    }

    private static Shader tint(int base, float hB) {
        // Keeps the RGB of base and sets alpha to 0x1E, so the gradient fades from base to this
        // faint shade at 52% and to transparent at the zone bottom.
        int faint = (base & 0x00FFFFFF) | 0x1E000000;
        return new LinearGradient(0, 0, 0, hB,
                new int[]{base, faint, 0x00000000},
                new float[]{0f, .52f, 1f}, Shader.TileMode.CLAMP);
    }

    private void drawTint(Canvas c, Zone z, int w, float hB) {
        if (tints == null || z.kind < 0 || z.kind >= tints.length) return;
        Shader sh = tints[z.kind];
        if (sh == null) return;
        p.setShader(sh);
        p.setAlpha(0xFF);
        c.drawRect(0, 0, w, hB, p);
        p.setShader(null);
    }

    /** Sun symbol: soft halo + colored disc + inner core (bigger when the sky is clear). */
    private void drawSunDisc(Canvas c, float w, float hB, boolean clear) {
        float cx = w * .74f, cy = hB * .27f;
        float core = (clear ? 30f : 23f) * density;
        p.setShader(null);
        // Soft halo.
        p.setColor(clear ? 0x40FFE9B0 : 0x28FFE9B0);
        c.drawCircle(cx, cy, core * 2f, p);
        // Colored symbol: outer sun disc …
        p.setColor(clear ? 0x99FFE9B0 : 0x5CFFE9B0);
        c.drawCircle(cx, cy, core, p);
        // … and a lighter inner core.
        p.setColor(clear ? 0xCCFFF6DC : 0x8CFFF6DC);
        c.drawCircle(cx, cy, core * .66f, p);
    }

    /** Large, softly pulsing glow over the zone. */
    private void drawGlow(Canvas c, Zone z, int w, float hB, float t0) {
        if (glow == null) return;
        z.breathe += 0.012f;
        // b swings between 0.70 and 1.00; with sin at 0 it is 0.85, giving alpha 216. breathe
        // grows a fixed 0.012 per frame, so the pulse rate follows the frame rate, not dt.
        float b = .85f + (float) Math.sin(z.breathe) * .15f;
        p.setShader(glow);
        p.setAlpha((int) (255 * b));
        c.drawRect(0, 0, w, hB, p);
        p.setShader(null);
        p.setAlpha(0xFF);
    }

    private void drawRays(Canvas c, Zone z, int w, float hB, float dt) {
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(26 * density);
        p.setColor(0x14FFE0A8);
        for (int i = 0; i < 3; i++) {
            float phase = z.rayPhase[i] + dt * z.raySpeed[i];
            // Wrapped to one turn so the stored phase stays small; sin gives the same result for
            // the unwrapped value drawn below.
            z.rayPhase[i] = phase % 6.2831855f;
            // Keeps each ray's top between 20% and 90% of the width; the 1.7 offsets stop the
            // three rays from moving in step.
            float bx = (float) (w * (.55 + Math.sin(phase + i * 1.7) * .35));
            // Starts slightly above the zone and ends below it, so the clip hides both ends of the
            // slanted stroke.
            c.drawLine(bx, -hB * .1f, bx - hB * .35f, hB * 1.1f, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /** Fluffy cumulus: a few overlapping stretched blobs, not rigid ovals. */
    private void drawClouds(Canvas c, Zone z, float dt) {
        if (cloudShader == null) return;
        p.setShader(cloudShader);
        p.setAlpha(0xFF);
        for (int i = 0; i < MAX_CLOUD; i++) {
            // Five floats per cloud: x, y, base radius, speed; a base of 0 marks an unused slot.
            int b = i * 5;
            float base = z.cloud[b + 2];
            if (base <= 0) continue;
            float x = z.cloud[b] + z.cloud[b + 3] * dt;
            float y = z.cloud[b + 1];
            float span = base * 2.6f;
            // Wraps only after the widest part, 2.6 times base, has fully left the screen, so
            // clouds never pop in or out in view.
            if (x - span > getWidth()) x = -span;
            if (x + span < 0) x = getWidth() + span;
            z.cloud[b] = x;
            blob(c, x, y, base);
            // Two smaller, lower blobs either side of the main one build the cumulus outline.
            blob(c, x + base * .9f, y + base * .18f, base * .7f);
            blob(c, x - base * .85f, y + base * .26f, base * .58f);
        }
        p.setShader(null);
    }

    private void blob(Canvas c, float x, float y, float r) {
        c.save();
        c.translate(x, y);
        // Unequal scale squashes the unit circle and its gradient into an ellipse 0.76 as tall as
        // wide.
        c.scale(r, r * .76f);
        c.drawCircle(0, 0, 1f, p);
        c.restore();
    }

    private void drawRain(Canvas c, Zone z, float hB, float dt, boolean storm) {
        p.setShader(null);
        p.setColor(storm ? 0x8CC8D8FF : 0x70C8D8FF);
        p.setStrokeWidth(2 * density);
        for (int i = 0; i < MAX_RAIN; i++) {
            // Four floats per drop: x, bottom y, streak length, fall speed.
            int b = i * 4;
            if (z.rain[b + 2] <= 0) continue;
            float speed = z.rain[b + 3], len = z.rain[b + 2];
            float y = z.rain[b + 1] + speed * dt;
            // A drop is recycled once its top end passes the zone bottom; it restarts above the
            // top with up to 40% of the zone height of random extra gap, so drops don't re-enter
            // in rows.
            if (y - len > hB) {
                y = -len - rnd.nextFloat() * hB * .4f;
                // Spawns 30 dp past each side so slanted streaks still reach both edges.
                z.rain[b] = rnd.nextFloat() * (getWidth() + 60 * density) - 30 * density;
            }
            z.rain[b + 1] = y;
            float x = z.rain[b];
            c.drawLine(x, y - len, x - len * .22f, y, p);
        }
    }

    private void drawSnow(Canvas c, Zone z, float hB, float dt) {
        p.setShader(null);
        p.setColor(0xB8FFFFFF);
        for (int i = 0; i < MAX_SNOW; i++) {
            // Five floats per flake: x, y, radius, fall speed, wobble phase.
            int b = i * 5;
            if (z.snow[b + 2] <= 0) continue;
            float vy = z.snow[b + 3];
            z.snow[b + 4] += dt * 1.6f;
            // The phase advances 1.6 rad/s, swaying the drawn x by up to 10 dp without changing
            // the stored x.
            float wob = (float) Math.sin(z.snow[b + 4]);
            float y = z.snow[b + 1] + vy * dt;
            if (y > hB + 6 * density) { y = -6 * density; z.snow[b] = rnd.nextFloat() * getWidth(); }
            z.snow[b + 1] = y;
            c.drawCircle(z.snow[b] + wob * 10 * density, y, z.snow[b + 2], p);
        }
    }

    private void drawFog(Canvas c, Zone z, int w, float hB, float dt) {
        p.setShader(null);
        p.setColor(0x30A9B4C9);
        for (int i = 0; i < MAX_FOG; i++) {
            int b = i * 4;
            float dx = z.fog[b + 3];
            float x = z.fog[b] + dx * dt;
            float span = w * .75f;
            // A band wraps to just off the left edge once its left end passes the right edge, and
            // to the right edge once it has fully left on the left; direction comes from the sign
            // of dx.
            if (x > w) x = -span;
            if (x + span < 0) x = w;
            z.fog[b] = x;
            float yy = z.fog[b + 1], hh = z.fog[b + 2];
            // A corner radius of half the height gives each band rounded ends.
            c.drawRoundRect(x, yy, x + span, yy + hh, hh / 2, hh / 2, p);
        }
    }

    private void drawFlash(Canvas c, Zone z, int w, float hB) {
        // Uses wall-clock milliseconds, separate from the dt timing.
        long now = System.currentTimeMillis();
        // 0 means no flash is scheduled yet, so the first one comes 2 to 6 s after the zone starts
        // or is reset.
        if (z.nextFlash == 0) z.nextFlash = now + 2000 + rnd.nextInt(4000);
        if (now > z.nextFlash) {
            // Each flash lasts 110 ms, and the next comes 2.5 to 7.5 s later.
            z.flashUntil = now + 110;
            z.nextFlash = now + 2500 + rnd.nextInt(5000);
        }
        if (now < z.flashUntil) {
            p.setShader(null);
            p.setColor(0x2CDCE6FF);
            c.drawRect(0, 0, w, hB, p);
        }
    }

    /** Independent animation state for one half. */
    private static final class Zone {
        /**
         * -1 differs from any kind set through setKinds, so the first comparison in onDraw always
         * triggers a reset.
         */
        int kind = -1;
        float breathe;
        final float[] rayPhase = new float[3], raySpeed = new float[3];
        final float[] rain = new float[MAX_RAIN * 4];
        final float[] snow = new float[MAX_SNOW * 5];
        final float[] cloud = new float[MAX_CLOUD * 5];
        final float[] fog = new float[MAX_FOG * 4];
        long nextFlash, flashUntil;

        void reset(int k, int w, float offY, float h, float d, Random r) {
            kind = k;
            breathe = r.nextFloat() * 6f;
            // With no width yet, only kind and breathe are set; particles are seeded on a later
            // reset once the view has a width.
            if (w <= 0) return;
            for (int i = 0; i < 3; i++) { rayPhase[i] = r.nextFloat() * 6.28f; raySpeed[i] = .12f + r.nextFloat() * .18f; }
            for (int i = 0; i < MAX_RAIN; i++) {
                int b = i * 4;
                rain[b] = r.nextFloat() * (w + 60 * d) - 30 * d;
                rain[b + 1] = r.nextFloat() * h;
                rain[b + 2] = (12 + r.nextFloat() * 16) * d;
                // Rain falls at 620 to 1140 dp per second.
                rain[b + 3] = (620 + r.nextFloat() * 520) * d;
            }
            for (int i = 0; i < MAX_SNOW; i++) {
                int b = i * 5;
                snow[b] = r.nextFloat() * w;
                snow[b + 1] = r.nextFloat() * h;
                snow[b + 2] = (1.3f + r.nextFloat() * 2.1f) * d;
                snow[b + 3] = (36 + r.nextFloat() * 62) * d;
                snow[b + 4] = r.nextFloat() * 6.28f;
            }
            for (int i = 0; i < MAX_CLOUD; i++) {
                int b = i * 5;
                cloud[b] = r.nextFloat() * w;
                cloud[b + 1] = (.1f + r.nextFloat() * .42f) * h;
                // nextInt runs for every cloud: slots 0 to 2 always get a radius, slot 3 only when
                // it returns 1, so a zone shows three or four clouds.
                cloud[b + 2] = i < 3 + r.nextInt(2) ? (26 + r.nextFloat() * 46) * d : 0;
                cloud[b + 3] = (3 + r.nextFloat() * 9) * d;
            }
            for (int i = 0; i < MAX_FOG; i++) {
                int b = i * 4;
                fog[b] = r.nextFloat() * w - w * .4f;
                // Spaces the five fog bands at 8%, 27%, 46%, 65% and 84% of the zone height.
                fog[b + 1] = (.08f + i * .19f) * h;
                fog[b + 2] = (14 + r.nextFloat() * 26) * d;
                // Even-indexed bands move right and odd ones left, so neighboring bands drift past
                // each other.
                fog[b + 3] = (4 + r.nextFloat() * 10) * d * (i % 2 == 0 ? 1 : -1);
            }
            nextFlash = 0;
            flashUntil = 0;
        }
    }
}
