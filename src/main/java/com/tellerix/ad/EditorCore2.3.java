/*
 * Renders editor layers onto a Canvas and edits layer bitmaps at the pixel level. drawContent
 * picks a drawer by layer kind: image, shape, text or vector path. Passing a non-null paint puts a
 * drawer in mask mode, where it draws the layer's geometry with that paint and skips its own
 * colors, fills and strokes. Image drawing otherwise applies the ColorMatrix built by adjustMatrix
 * unless inFx is set, and shapes and vectors share buildGradientShader for gradient fills.
 * gradientMap recolors a bitmap in place, own gives a layer a private mutable bitmap, and docToBmp
 * converts document points into that bitmap's pixel grid.
 */
package com.tellerix.ad;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import java.util.ArrayList;

class EditorCore2 {

    // In place: maps each pixel's luminance, linear position or radial distance through the palette LUT,
    // then blends toward the mapped color by strength (0..100).
    static void gradientMap(Bitmap bmp, ArrayList<Integer> cols, ArrayList<Float> stops, int strength, int steps, boolean quantize,
                            int mode, float angleDeg, float left, float top, float rw, float rh) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // The table is indexed by t in 0..255, so it must hold at least 256 entries.
        int[] lut = buildLut(cols, stops, steps, quantize);
        int s = Math.max(0, Math.min(100, strength));
        float scx = left + rw / 2f, scy = top + rh / 2f, maxR;
        double rad = Math.toRadians(angleDeg);
        float ca = (float) Math.cos(rad), sa = (float) Math.sin(rad);
        // Half the extent of the rect along the gradient direction. For angle 0 and rw=200,
        // len=100, so x=scx-100 gives t=0 and x=scx+100 gives t=255.
        float len = Math.max(1f, Math.abs(rw / 2f * ca) + Math.abs(rh / 2f * sa));
        // In radial mode t reaches 255 at half the larger side; farther pixels are clamped to 255.
        maxR = Math.max(1f, Math.max(rw, rh) / 2f);
        for (int y = 0; y < h; y++){
            for (int x = 0; x < w; x++){
                int i = y * w + x, c = px[i];
                // Fully transparent pixels are left untouched.
                int a = c >>> 24; if (a == 0) continue;
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                int t;
                if (mode == 1) { t = (int) (((((float) x - scx) * ca + ((float) y - scy) * sa) / (2f * len) + .5f) * 255); }
                else if (mode == 2) { float dx = x - scx, dy = y - scy; t = (int) (Math.sqrt(dx * dx + dy * dy) / maxR * 255); }
                else { t = (int) (0.299f * r + 0.587f * g + 0.114f * b); }
                if (t < 0) t = 0; if (t > 255) t = 255;
                int mc = lut[t];
                int mr = (mc >> 16) & 0xFF, mg = (mc >> 8) & 0xFF, mb = mc & 0xFF;
                // Integer blend toward the mapped color: r=100, mr=200, s=50 gives 150. The alpha
                // is kept as it was.
                r = r + ((mr - r) * s / 100);
                g = g + ((mg - g) * s / 100);
                b = b + ((mb - b) * s / 100);
                px[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * When true, drawImage skips the layer's color adjustment matrix.
     */
    private boolean inFx = false;

    /**
     * Chains grayscale, then saturation and hue, then brightness, contrast and invert, in that
     * order with postConcat. Returns null when nothing applies, so callers can skip the filter.
     * With withHue false, only grayscale, brightness and contrast are used.
     */
    private ColorMatrix adjustMatrix(Layer L, boolean withHue) {
        ColorMatrix cm = new ColorMatrix();
        boolean any = false;
        // grayscale 100 gives saturation 0 (fully gray); 50 halves the saturation.
        if (L.grayscale > 0) { ColorMatrix m = new ColorMatrix(); m.setSaturation(1f - L.grayscale / 100f); cm.postConcat(m); any = true; }
        if (withHue) {
            // saturation -100 maps to 0; lower values are clamped at 0.
            if (L.saturation != 0) { ColorMatrix m = new ColorMatrix(); m.setSaturation(Math.max(0, 1f + L.saturation / 100f)); cm.postConcat(m); any = true; }
            if (L.hue != 0) {
                float rad = (float) Math.toRadians(L.hue); float ca = (float) Math.cos(rad), sa = (float) Math.sin(rad);
                // Hue rotation about the luminance axis; at hue 0, ca=1 and sa=0 reduce this to
                // the identity.
                float[] mat = new float[]{.213f + ca * .787f - sa * .213f, .715f - ca * .715f - sa * .715f, .072f - ca * .072f + sa * .928f, 0, 0,
                        .213f - ca * .213f + sa * .143f, .715f + ca * .285f + sa * .140f, .072f - ca * .072f - sa * .283f, 0, 0,
                        .213f - ca * .213f - sa * .787f, .715f - ca * .715f + sa * .715f, .072f + ca * .928f + sa * .072f, 0, 0,
                        0, 0, 0, 1, 0};
                cm.postConcat(new ColorMatrix(mat)); any = true;
            }
        }
        // Adds a per-channel offset: brightness 100 adds 255.
        if (L.brightness != 0) { float o = L.brightness * 2.55f; cm.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, o, 0, 1, 0, 0, o, 0, 0, 1, 0, o, 0, 0, 0, 1, 0})); any = true; }
        // Scales each channel about 127.5: contrast 100 gives f=2, t=-127.5, so 200 becomes 272.5
        // and is clamped.
        if (L.contrast != 0) { float f = 1f + L.contrast / 100f, t = (1f - f) * 127.5f; cm.postConcat(new ColorMatrix(new float[]{f, 0, 0, 0, t, 0, f, 0, 0, t, 0, 0, f, 0, t, 0, 0, 0, 1, 0})); any = true; }
        // Maps each channel v to 255-v.
        if (withHue && L.invert) { cm.postConcat(new ColorMatrix(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})); any = true; }
        return any ? cm : null;
    }

    /**
     * Kinds other than 0..3 draw nothing.
     */
    private void drawContent(Canvas c, Layer L, Paint color) {
        switch (L.kind) {
            case 0: drawImage(c, L, color); break;
            case 1: drawShape(c, L, color); break;
            case 2: drawText(c, L, color); break;
            case 3: drawVector(c, L, color); break;
        }
    }

    private void drawImage(Canvas c, Layer L, Paint color) {
        if (L.bmp == null || L.bmp.isRecycled()) return;
        // A caller's paint is copied and used as-is; only the default paint gets the layer's alpha
        // and adjustments.
        Paint p = color != null ? new Paint(color) : new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (color == null) {
            p.setAlpha(L.alpha);
            if (!inFx) { ColorMatrix cm = adjustMatrix(L, false); if (cm != null) p.setColorFilter(new ColorMatrixColorFilter(cm)); }
        }
        // A 16x16 mesh needs 17*17 vertices, so warpVerts must supply 578 floats; without a warp
        // the bitmap is scaled into the layer rect.
        if (L.warp != null) c.drawBitmapMesh(L.bmp, 16, 16, warpVerts(L), 0, null, 0, p);
        else c.drawBitmap(L.bmp, null, new RectF(L.x, L.y, L.x + L.w, L.y + L.h), p);
    }


    private void drawShape(Canvas c, Layer L, Paint maskP) {
        Path path = new Path();
        // Any other shapeType becomes a triangle with its apex at the top center.
        if ("Rectangle".equals(L.shapeType)) path.addRoundRect(new RectF(L.x, L.y, L.x + L.w, L.y + L.h), L.cornerRadius, L.cornerRadius, Path.Direction.CW);
        else if ("Ellipse".equals(L.shapeType)) path.addOval(new RectF(L.x, L.y, L.x + L.w, L.y + L.h), Path.Direction.CW);
        else { path.moveTo(L.x + L.w / 2f, L.y); path.lineTo(L.x + L.w, L.y + L.h); path.lineTo(L.x, L.y + L.h); path.close(); }
        // In mask mode this changes the caller's paint style to FILL and returns before fill and
        // stroke.
        if (maskP != null) { maskP.setStyle(Paint.Style.FILL); c.drawPath(path, maskP); return; }
        if (L.hasFill) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (L.fillType == 0) p.setColor(L.fillColor1);
            else p.setShader(buildGradientShader(L));
            // setAlpha after setColor replaces the fill color's own alpha with the layer alpha.
            p.setAlpha(L.alpha); p.setStyle(Paint.Style.FILL); c.drawPath(path, p);
        }
        if (L.hasStroke) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setColor(L.strokeColor); p.setStrokeWidth(L.strokeWidth); p.setAlpha(L.alpha); c.drawPath(path, p);
        }
    }
    void applyTextStyle(Paint tp, Layer L) {
        tp.setTextSize(L.textSize);
        Typeface base = getTypeface(L.fontPath);
        int st = (L.textBold ? Typeface.BOLD : 0) | (L.textItalic ? Typeface.ITALIC : 0);
        tp.setTypeface(st != 0 ? Typeface.create(base, st) : base);
        // letterSp is a percentage of the em size: 10 gives 0.1 em. It is applied only on API 21
        // and newer.
        if (Build.VERSION.SDK_INT >= 21) tp.setLetterSpacing(L.letterSp / 100f);
    }

    private void drawText(Canvas c, Layer L, Paint maskP) {
        if (L.text == null) return;
        Paint p = maskP != null ? new Paint(maskP) : new Paint(Paint.ANTI_ALIAS_FLAG);
        if (maskP == null) { p.setColor(L.textColor); p.setAlpha(L.alpha); }
        applyTextStyle(p, L);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative: descent 5 and ascent -20 at lineSp 100 give 27px. lineSp is floored
        // at 50%.
        float lineH = (fm.descent - fm.ascent + 2f) * Math.max(50, L.lineSp) / 100f;
        // Places the first line so its ascent starts at L.y.
        float baseline = L.y - fm.ascent;
        String[] lines = L.text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float x = L.x;
            if (L.textAlign != 0) {
                float tw = p.measureText(line);
                // Align 1 centers and other nonzero values right-align with a 4px inset: w=200,
                // tw=80 gives L.x+60 or L.x+116.
                x = L.textAlign == 1 ? L.x + (L.w - tw) / 2f : L.x + L.w - tw - 4f;
            }
            c.drawText(line, x, baseline, p);
            baseline += lineH;
        }
    }

    private void drawVector(Canvas c, Layer L, Paint maskP) {
        // A path needs at least two points.
        if (L.pts.size() < 2) return;
        Path path = new Path();
        path.moveTo(L.pts.get(0)[0], L.pts.get(0)[1]);
        for (int i = 0; i < L.pts.size() - 1; i++) {
            float[] to = L.pts.get(i + 1);
            // ctrl[i] is the control point for the segment from point i to point i+1; a missing or
            // null entry gives a straight line.
            if (i < L.ctrl.size() && L.ctrl.get(i) != null) path.quadTo(L.ctrl.get(i)[0], L.ctrl.get(i)[1], to[0], to[1]);
            else path.lineTo(to[0], to[1]);
        }
        if (L.closed) path.close();
        if (maskP != null) { maskP.setStyle(Paint.Style.FILL); c.drawPath(path, maskP); return; }
        if (L.hasFill) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.FILL);
            if (L.fillType == 0) p.setColor(L.fillColor1);
            else p.setShader(buildGradientShader(L));
            p.setAlpha(L.alpha); c.drawPath(path, p);
        }
        if (L.hasStroke) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setColor(L.strokeColor); p.setStrokeWidth(L.strokeWidth); p.setAlpha(L.alpha); c.drawPath(path, p);
        }
    }
    /**
     * Uses gradientColors when there are at least two; otherwise blends fillColor1 into
     * fillColor2. fillType 2 is radial, and any other value is linear.
     */
    public Shader buildGradientShader(Layer L) {
        int n = L.gradientColors.size();
        if (n >= 2) {
            int[] cs = new int[n]; float[] ps = new float[n];
            // Missing stops are spread evenly: three colors with no stops get 0, 0.5 and 1.
            for (int i = 0; i < n; i++) { cs[i] = L.gradientColors.get(i); ps[i] = i < L.gradientStops.size() ? L.gradientStops.get(i) : (float) i / (n - 1); }
            if (L.fillType == 2) return new RadialGradient(L.x + L.w / 2f, L.y + L.h / 2f, Math.max(1, Math.max(L.w, L.h) / 2f), cs, ps, Shader.TileMode.CLAMP);
            // The line runs through the center at gradientAngle with half the diagonal as
            // half-length: w=300, h=400 gives len=250, so the box is covered at any angle.
            float lcx = L.x + L.w / 2f, lcy = L.y + L.h / 2f; double rad = Math.toRadians(L.gradientAngle); float len = (float) Math.sqrt(L.w * L.w + L.h * L.h) / 2f;
            return new LinearGradient(lcx - (float) Math.cos(rad) * len, lcy - (float) Math.sin(rad) * len, lcx + (float) Math.cos(rad) * len, lcy + (float) Math.sin(rad) * len, cs, ps, Shader.TileMode.CLAMP);
        }
        if (L.fillType == 2) return new RadialGradient(L.x + L.w / 2f, L.y + L.h / 2f, Math.max(1, Math.max(L.w, L.h) / 2f), L.fillColor1, L.fillColor2, Shader.TileMode.CLAMP);
        // This two-color fallback runs corner to corner and ignores gradientAngle.
        return new LinearGradient(L.x, L.y, L.x + L.w, L.y + L.h, L.fillColor1, L.fillColor2, Shader.TileMode.CLAMP);
    }

    /**
     * Replaces a shared or immutable bitmap with a mutable ARGB_8888 copy and bumps rev. If
     * copying returns null, the layer keeps its old bitmap.
     */
    void own(Layer L) {
        if (L.bmp == null) return;
        if (L.shared || !L.bmp.isMutable()) {
            Bitmap m = L.bmp.copy(Bitmap.Config.ARGB_8888, true);
            if (m != null) { L.bmp = m; L.shared = false; L.rev++; }
        }
    }

    // Maps a document point into the layer bitmap's pixel space, undoing rotation and flips.
    public float[] docToBmp(Layer L, float px, float py) {
        float cx = L.x + L.w / 2f, cy = L.y + L.h / 2f;
        // Rotates by the negative layer rotation about the layer center.
        double r = Math.toRadians(-L.rotation), cs = Math.cos(r), sn = Math.sin(r);
        float dx = px - cx, dy = py - cy;
        float rx = (float) (dx * cs - dy * sn), ry = (float) (dx * sn + dy * cs);
        if (L.flipH) rx = -rx; if (L.flipV) ry = -ry;
        int bw = L.bmp != null ? L.bmp.getWidth() : L.w, bh = L.bmp != null ? L.bmp.getHeight() : L.h;
        // Scales from layer size to bitmap size: with w=100 and bitmap width 200, the layer center
        // maps to x=100. Math.max guards zero sizes.
        return new float[]{(rx + L.w / 2f) / Math.max(1, L.w) * bw, (ry + L.h / 2f) / Math.max(1, L.h) * bh};
    }


}
