/*
 * Draws the large notification icon once into a 192-pixel bitmap and keeps it in a static field;
 * Notifier.show calls this for every reminder.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 通知用的大图标：紫色渐变圆角底，上面画白色图形。
 * 在代码里绘制，画一次后缓存。
 */
final class NotifIcon {

    private static Bitmap cached;

    private NotifIcon() {}

    /**
     * Synchronized so two concurrent first calls don't both draw; every later call returns the
     * cached bitmap.
     */
    static synchronized Bitmap large(Context context) {
        if (cached != null) return cached;
        final int s = 192;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, s, s,
                new int[]{0xFFA78BFA, 0xFF7C3AED, 0xFF5B21C0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        float r = s * 0.24f;
        canvas.drawRoundRect(new RectF(0, 0, s, s), r, r, bg);

        // 白色 H 形，按 108 单位格子的坐标落笔
        Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        fg.setColor(0xFFFFFFFF);
        // Coordinates come from a 108-unit grid, so u = 192/108 ≈ 1.78 px; the left leg spans 40u
        // to 48u, about 71 to 85 px.
        float u = s / 108f;
        canvas.drawRect(40 * u, 34 * u, 48 * u, 74 * u, fg);    // 左腿
        canvas.drawRect(60 * u, 34 * u, 68 * u, 74 * u, fg);    // 右腿
        canvas.drawRect(48 * u, 49 * u, 60 * u, 57 * u, fg);    // 横梁

        cached = bmp;
        return cached;
    }
}
