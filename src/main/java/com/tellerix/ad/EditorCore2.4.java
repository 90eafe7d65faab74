/*
 * Holds a layered drawing document and edits layer pixels or builds new layers. The state is the
 * layer list, the selected layer, the document size and a quality factor. The stroke, cut and trim
 * methods work on the selected or given raster layer: they map document coordinates into its
 * bitmap, draw with Android canvas paints, then bump the layer's rev. Non-raster layers are first
 * baked into bitmaps by rasterizeLayerQ. removeBackground and removeColor work on pixel arrays and
 * return a new bitmap without touching any layer. pushUndo runs before cuts, real trims, undo-step
 * rasterization and pen commits, but never before the single-segment stroke methods.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import java.util.ArrayList;

class EditorCore2 {

    /* ================= state ================= */
    public ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Target of the stroke, restore and cut methods; drawStroke and finishPen can replace it with
     * a layer they create.
     */
    public Layer selected = null;
    public int width = 800, height = 600;
    /**
     * Default factor passed as q by rasterizeLayer, so a layer w doc pixels wide becomes about
     * w*hq bitmap pixels, e.g. 400 becomes 800 at hq 2.
     */
    public int hq = 2;

    private boolean inFx = false;

    // ---- live draw/erase stroke: add a segment straight onto the selected
    //      raster layer's bitmap (offscreen — no per-move canvas re-render).
    //      seg coords are doc space. mode 1 = erase (clear alpha), else paint.
    public void drawStroke(float ax, float ay, float bx, float by, int color, int wPx, int mode) {
        // Kept in a local because the paint branch may swap it for a newly created layer.
        Layer t = selected;
        if (mode == 1) {                // erase cuts the selected layer in place (non-raster layers are rasterized first)
            // Erasing a non-raster layer bakes it first, with no undo step of its own; locked
            // layers are left alone.
            if (t != null && t.kind != 0 && !t.locked) rasterizeLayer(t, false);
            // Checked again after rasterizing, since erase only ever touches an unlocked raster
            // layer with a bitmap.
            if (t == null || t.kind != 0 || t.locked || t.bmp == null) return;
        } else {                         // paint draws on the selected unlocked, visible raster layer;
            // otherwise a fresh transparent "Drawing" layer is created on top.
            if (t != null && t.kind == 0 && !t.locked && t.visible && t.bmp != null) {
                // keep drawing on the selected raster layer
            } else {
                // The new layer bitmap is the document size times hqScale, e.g. 800x600 at a scale
                // of 2 gives 1600x1200.
                float sc = hqScale(width, height);
                int bw = Math.max(1, Math.round(width * sc)), bh = Math.max(1, Math.round(height * sc));
                Bitmap nb = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                t = new Layer();
                t.kind = 0; t.name = "Drawing"; t.bmp = nb; t.origBmp = null;
                // The layer covers the whole document from the origin, so later segments land
                // where they were drawn.
                t.x = 0; t.y = 0; t.w = width; t.h = height;
                layers.add(t);
                selected = t;
            }
        }
        // bake any warp before editing the raster pixels
        if (t.warp != null) bakeWarp(t, false);
        // the layer gets its own bitmap before its pixels are changed
        own(t);
        float[] A = docToBmp(t, ax, ay), B = docToBmp(t, bx, by);
        // Brush width follows the bitmap density, e.g. a 1600 px bitmap for an 800 wide layer
        // gives s = 2, so a 10 px brush draws 20 bitmap px.
        float s = (float) t.bmp.getWidth() / Math.max(1, t.w);   // doc px -> bitmap px
        Canvas cv = new Canvas(t.bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(Math.max(0.5f, wPx * s));
        // CLEAR sets covered pixels fully transparent whatever the colour, so the color argument
        // only matters when painting.
        if (mode == 1) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); else p.setColor(color);
        cv.drawLine(A[0], A[1], B[0], B[1], p);
        t.rev++;
    }

    // ---- live restore stroke: paint the layer's ORIGINAL pixels back along a
    //      stroke (offscreen, no per-move re-render). seg coords are doc space.
    public void restoreStroke(float ax, float ay, float bx, float by, int wPx) {
        // Restoring needs an origBmp to copy from, so layers without one are skipped.
        Layer t = selected;
        if (t == null || t.kind != 0 || t.bmp == null || t.origBmp == null || t.locked) return;
        if (t.warp != null) bakeWarp(t, false);
        // The shader maps origBmp pixels one to one onto bmp coordinates, so any size mismatch
        // makes the call return with nothing drawn.
        if (t.origBmp.getWidth() != t.bmp.getWidth() || t.origBmp.getHeight() != t.bmp.getHeight()) return;
        own(t);
        float[] A = docToBmp(t, ax, ay), B = docToBmp(t, bx, by);
        float s = (float) t.bmp.getWidth() / Math.max(1, t.w);
        Canvas cv = new Canvas(t.bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(Math.max(0.5f, wPx * s));
        // CLAMP repeats origBmp's edge pixels if the brush reaches past its bounds.
        p.setShader(new BitmapShader(t.origBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // SRC writes the original colour and alpha, so earlier erased areas come back.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));  // overwrite with original pixels
        cv.drawLine(A[0], A[1], B[0], B[1], p);
        t.rev++;
    }

    // ---- erase along the live CUT path by clearing alpha on the
    //      selected layer
    public void applyCutPath(ArrayList<float[]> pts, int wPx) {
        Layer t = selected;
        // Fewer than two points make no path, and nothing is pushed to undo.
        if (t == null || pts.size() < 2) return;
        // Undo is pushed before rasterizeLayer, which is called without its own step, so one undo
        // covers both the rasterization and the cut.
        pushUndo();
        // non-raster layers are rasterized first so they can be cut
        if (t.kind != 0) rasterizeLayer(t, false);
        if (t.bmp == null) return;
        if (t.warp != null) bakeWarp(t, false);
        own(t);
        float s = (float) t.bmp.getWidth() / Math.max(1, t.w);
        Canvas cv = new Canvas(t.bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(Math.max(1, wPx * s)); p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // All points form one path drawn in a single pass, so the cut has round caps only at its
        // two ends.
        Path path = new Path();
        float[] f0 = docToBmp(t, pts.get(0)[0], pts.get(0)[1]); path.moveTo(f0[0], f0[1]);
        for (int i = 1; i < pts.size(); i++) {
            float[] f = docToBmp(t, pts.get(i)[0], pts.get(i)[1]); path.lineTo(f[0], f[1]);
        }
        cv.drawPath(path, p);
        t.rev++;
    }

    // ====================================================================
    //  RASTERIZE — bake a non-bitmap layer into pixels (kind becomes 0)
    // ====================================================================
    public void rasterizeLayer(Layer t, boolean undoStep) { rasterizeLayerQ(t, undoStep, hq); }
    public void rasterizeLayerQ(Layer t, boolean undoStep, float q) {
        // Raster layers are returned untouched, so calling this twice bakes a layer only once.
        if (t == null || t.kind == 0) return;
        if (undoStep) pushUndo();
        int tw = Math.max(1, t.w), th = Math.max(1, t.h);
        // safety: cap rasterization memory (huge layers × HQ would OOM)
        if ((double) tw * q * th * q > 12_000_000.0) {
            q = (float) Math.sqrt(12_000_000.0 / ((double) tw * th));
        }
        int bw = Math.max(1, Math.round(tw * q)), bh = Math.max(1, Math.round(th * q));
        Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        // Scale then translate maps the layer's doc rectangle onto the bitmap: doc (t.x, t.y)
        // lands at (0,0) and t.x + t.w at about bw.
        cv.scale(q, q);
        cv.translate(-t.x, -t.y);                  // doc coords inside the bitmap
        // Alpha is forced to 255 while drawing so the layer opacity is not baked into pixels; the
        // old value is put back and stays on the layer.
        int oa = t.alpha; t.alpha = 255; inFx = false;
        drawContent(cv, t, null);
        t.alpha = oa;
        // origBmp becomes the same bitmap, so restoreStroke later brings back the rasterized look,
        // not the vector source.
        t.bmp = b; t.origBmp = b; t.shared = false;
        t.kind = 0; t.rev++;
        t.fx = null;
        // A layer named "Text" becomes "Text (raster)"; a null name gives "Layer (raster)".
        t.name = (t.name == null ? "Layer" : t.name) + " (raster)";
    }

    // flatten an editable TEXT layer (kind 2) into bitmap pixels, in place
    public void rasterizeText(Layer t) {
        // Only kind 2 layers are flattened here, and always with an undo step.
        if (t != null && t.kind == 2) rasterizeLayer(t, true);
    }

    // ====================================================================
    //  TRIM TRANSPARENT — crop a raster layer to the bounding box of
    //  its visible pixels (drops empty margins)
    // ====================================================================
    public void trimTransparent(Layer t) {
        if (t == null || t.kind != 0 || t.bmp == null) return;
        if (t.warp != null) bakeWarp(t, false);
        int w = t.bmp.getWidth(), h = t.bmp.getHeight();
        int[] px = new int[w * h];
        t.bmp.getPixels(px, 0, w, 0, 0, w, h);
        // Pixels with alpha above 8 count as visible; the bounds start inverted so any visible
        // pixel sets all four.
        int l = w, r = -1, tp = h, bo = -1, thr = 8;     // alpha threshold ~3%
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) > thr) {
                    if (x < l) l = x;
                    if (x > r) r = x;
                    if (y < tp) tp = y;
                    if (y > bo) bo = y;
                }
        if (r < 0) return;                                // fully transparent — nothing to do
        if (l == 0 && tp == 0 && r == w - 1 && bo == h - 1) return; // already tight
        // Undo is pushed only once a real crop is certain.
        pushUndo();
        int cw = r - l + 1, ch = bo - tp + 1;
        // keep the visible body in place: its centre moves with the crop
        float scx = (float) t.w / w, scy = (float) t.h / h;
        // Offset of the visible box centre from the bitmap centre in doc units, e.g. w = 100, l =
        // 10, r = 29 gives cw = 20 and dcx = (10 + 10 - 50) * scx = -30 * scx.
        float dcx = (l + cw / 2f - w / 2f) * scx, dcy = (tp + ch / 2f - h / 2f) * scy;
        // Flips mirror the offset, and the rotation below turns it into document axes, so the
        // visible content does not move on screen.
        if (t.flipH) dcx = -dcx;
        if (t.flipV) dcy = -dcy;
        double a = Math.toRadians(t.rotation);
        float rdx = (float) (dcx * Math.cos(a) - dcy * Math.sin(a));
        float rdy = (float) (dcx * Math.sin(a) + dcy * Math.cos(a));
        float ocx = t.x + t.w / 2f + rdx, ocy = t.y + t.h / 2f + rdy;

        // Copies just the visible rectangle out of the current bitmap.
        Bitmap nb = Bitmap.createBitmap(t.bmp, l, tp, cw, ch);
        Bitmap nOrig = null;
        // origBmp is cropped the same way only if it matches the bitmap size; otherwise it is
        // replaced by the cropped bitmap.
        if (t.origBmp != null && t.origBmp.getWidth() == w && t.origBmp.getHeight() == h)
            nOrig = Bitmap.createBitmap(t.origBmp, l, tp, cw, ch);
        t.bmp = nb; t.origBmp = (nOrig != null) ? nOrig : nb; t.shared = false; t.rev++;
        // New doc size keeps the old doc-per-pixel scale, e.g. cw 20 at scx 1 gives w 20; x and y
        // then re-centre on the computed centre.
        t.w = Math.max(1, Math.round(cw * scx));
        t.h = Math.max(1, Math.round(ch * scy));
        t.x = Math.round(ocx - t.w / 2f);
        t.y = Math.round(ocy - t.h / 2f);
    }

    // weighted RGB distance between two colours (alpha ignored)
    static float colorDist(int c1, int c2) {
        // Green weighs 4, blue 3, red 2, over 9, so black against white gives sqrt(9 * 255 * 255 /
        // 9) = 255.
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int dr = r1 - r2, dg = g1 - g2, db = b1 - b2;
        return (float) Math.sqrt((2f * dr * dr + 4f * dg * dg + 3f * db * db) / 9f);
    }
    static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    // adds an opaque pixel to a coarse 5-5-5 histogram; returns 1 if it was counted
    private static int histAdd(int[] hist, int c) {
        // Pixels with alpha under 16 are not counted, so transparent borders never become
        // background colours.
        if ((c >>> 24) < 16) return 0;
        // Keeps the top 5 bits per channel, e.g. 0xFF804020 gives 16 << 10 | 8 << 5 | 4 = 16644.
        int key = (((c >> 16) & 0xFF) >> 3) << 10 | (((c >> 8) & 0xFF) >> 3) << 5 | ((c & 0xFF) >> 3);
        hist[key]++;
        return 1;
    }
    // distance to the nearest background colour; near-transparent pixels count as background
    private static float bgDist(int px, int[] bg) {
        // Returning 0 puts near-transparent pixels within any bgInner, so the flood fill always
        // passes through them.
        if ((px >>> 24) < 16) return 0f;
        float d = 1e9f;
        // With an empty palette d stays 1e9, so only near-transparent pixels count as background.
        for (int i = 0; i < bg.length; i++) d = Math.min(d, colorDist(px, bg[i]));
        return d;
    }

    // Background palette = up to 3 dominant border colours (each ≥6% of the border).
    // Background cells are flood-filled from the image edge and cleared; the
    // remaining pixels get a soft matte from their distance to the background.
    public Bitmap removeBackground(Bitmap src, int tolerance, int feather, int expand) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int n = w * h;
        int[] pix = new int[n];
        src.getPixels(pix, 0, w, 0, 0, w, h);

        // coarse 5-5-5 histogram of the opaque BORDER ring (both rows + cols)
        int[] hist = new int[32 * 32 * 32];
        // Counts the opaque border pixels that went into the histogram, the base for the 6% rule.
        int border = 0;
        for (int x = 0; x < w; x++) {
            border += histAdd(hist, pix[x]) + histAdd(hist, pix[(h - 1) * w + x]);
        }
        for (int y = 1; y < h - 1; y++) {
            border += histAdd(hist, pix[y * w]) + histAdd(hist, pix[y * w + w - 1]);
        }
        java.util.ArrayList<Integer> bgList = new java.util.ArrayList<>();
        for (int it = 0; it < 3; it++) {
            int best = -1, bv = 0;
            for (int i = 0; i < hist.length; i++) if (hist[i] > bv) { bv = hist[i]; best = i; }
            // A bin must hold at least 6% of the counted border, e.g. 60 of 1000 pixels, or the
            // palette stops growing.
            if (best < 0 || bv < Math.max(1, border * 0.06f)) break;
            // Rebuilds the bin's centre colour, e.g. red bin 16 becomes 16 * 8 + 4 = 132.
            int c = (((best >> 10 & 31) * 8 + 4) << 16)
                    | (((best >> 5 & 31) * 8 + 4) << 8)
                    | ((best & 31) * 8 + 4);
            bgList.add(c);
            // Zeroing the bin lets the next pass find the next most common colour.
            hist[best] = 0;
        }
        int[] bg = new int[bgList.size()];
        for (int i = 0; i < bg.length; i++) bg[i] = bgList.get(i);

        // colours within bgInner of the palette count as background
        float bgInner = tolerance * 1.5f + 3f;

        // flood-fill background cells from the orthogonal border
        boolean[] visited = new boolean[n];
        // A stack of n entries is enough since visited is set on push, so each pixel is pushed at
        // most once.
        int[] stack = new int[n];
        int sp = 0;
        for (int x = 0; x < w; x++) {
            if (!visited[x] && bgDist(pix[x], bg) <= bgInner) { visited[x] = true; stack[sp++] = x; }
            int bi = (h - 1) * w + x;
            if (!visited[bi] && bgDist(pix[bi], bg) <= bgInner) { visited[bi] = true; stack[sp++] = bi; }
        }
        for (int y = 0; y < h; y++) {
            int li = y * w;
            if (!visited[li] && bgDist(pix[li], bg) <= bgInner) { visited[li] = true; stack[sp++] = li; }
            int ri = y * w + w - 1;
            if (!visited[ri] && bgDist(pix[ri], bg) <= bgInner) { visited[ri] = true; stack[sp++] = ri; }
        }
        while (sp > 0) {
            int i = stack[--sp];
            // Only pixels reached from the image edge through background colours are marked, so
            // matching colours enclosed by the subject stay.
            int x = i % w, y = i / w;
            if (x > 0 && !visited[i - 1] && bgDist(pix[i - 1], bg) <= bgInner) { visited[i - 1] = true; stack[sp++] = i - 1; }
            if (x < w - 1 && !visited[i + 1] && bgDist(pix[i + 1], bg) <= bgInner) { visited[i + 1] = true; stack[sp++] = i + 1; }
            if (y > 0 && !visited[i - w] && bgDist(pix[i - w], bg) <= bgInner) { visited[i - w] = true; stack[sp++] = i - w; }
            if (y < h - 1 && !visited[i + w] && bgDist(pix[i + w], bg) <= bgInner) { visited[i + w] = true; stack[sp++] = i + w; }
        }

        // distance of every pixel from the flood-filled background, in pixels.
        // t=1 at (feather+1)px beyond `expand`, 0 at the edge; the rim is also
        // pushed away from the nearest palette colour to remove its tint.
        float[] td = distTo(visited, w, h);
        float fth = feather + 1f;          // feather reach in pixels
        for (int i = 0; i < n; i++) {
            if (visited[i]) {
                pix[i] = 0x00000000;                          // true background -> clear
            } else {
                // E.g. feather 2 and expand 1 give fth 3; td 3 makes t = (3 - 1 - 0.5) / 3 = 0.5,
                // td 1.5 or less clears the pixel, and td 4.5 or more leaves it.
                float t = (td[i] - expand - 0.5f) / fth;
                if (t >= 1f) continue;                        // clean subject, untouched
                else if (t <= 0f) pix[i] = 0x00000000;        // within the eroded edge -> clear
                else {
                    int p = pix[i];
                    // Alpha fades linearly with t, so t = 0.5 halves it.
                    int a = (int) ((p >>> 24) * t);           // matte edge
                    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    if (bg.length > 0) {
                        int bj = 0; float bd = 1e9f;
                        for (int k = 0; k < bg.length; k++) {
                            float dd = colorDist(p, bg[k]);
                            if (dd < bd) { bd = dd; bj = k; }
                        }
                        int nb = bg[bj];
                        // Each channel moves away from the nearest palette colour by up to half
                        // the difference, e.g. at t = 0.5 unmix is 0.25 and red 200 over
                        // background 100 becomes 225.
                        float unmix = (1f - t) * 0.5f;        // strongest at the rim, 0 inside
                        r = clamp255(r + (int) ((r - ((nb >> 16) & 0xFF)) * unmix));
                        g = clamp255(g + (int) ((g - ((nb >> 8) & 0xFF)) * unmix));
                        b = clamp255(b + (int) ((b - (nb & 0xFF)) * unmix));
                    }
                    pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
        }
        // The result is a new bitmap; src is only read.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    // erase pixels close to keyColor with a soft band; `contiguous` limits it to
    // the connected region grown from (sx,sy)
    public Bitmap removeColor(Bitmap src, int keyColor, int tolerance, int softness,
                               boolean contiguous, int sx, int sy) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int[] pix = new int[w * h];
        src.getPixels(pix, 0, w, 0, 0, w, h);
        final float k = 1.5f;
        // E.g. tolerance 10 and softness 4 give t0 = 15 and band = 6, so distances from 15 to 21
        // are faded.
        float t0 = tolerance * k, band = Math.max(1f, softness * k);
        boolean[] mask = null;
        if (contiguous) {                                 // flood fill from (sx,sy)
            mask = new boolean[w * h];
            // A seed outside the image leaves the mask all false, so contiguous mode then removes
            // nothing.
            if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
                int[] st = new int[w * h]; int sp = 0;
                // The seed joins the region whatever its colour; neighbours must be
                // non-transparent and closer than t0 + band.
                int i0 = sy * w + sx; mask[i0] = true; st[sp++] = i0;
                while (sp > 0) {
                    int i = st[--sp], x = i % w, y = i / w;
                    if (x > 0 && !mask[i - 1] && (pix[i - 1] >>> 24) > 0 && colorDist(pix[i - 1], keyColor) < t0 + band) { mask[i - 1] = true; st[sp++] = i - 1; }
                    if (x < w - 1 && !mask[i + 1] && (pix[i + 1] >>> 24) > 0 && colorDist(pix[i + 1], keyColor) < t0 + band) { mask[i + 1] = true; st[sp++] = i + 1; }
                    if (y > 0 && !mask[i - w] && (pix[i - w] >>> 24) > 0 && colorDist(pix[i - w], keyColor) < t0 + band) { mask[i - w] = true; st[sp++] = i - w; }
                    if (y < h - 1 && !mask[i + w] && (pix[i + w] >>> 24) > 0 && colorDist(pix[i + w], keyColor) < t0 + band) { mask[i + w] = true; st[sp++] = i + w; }
                }
            }
        }
        int r0k = (keyColor >> 16) & 0xFF, g0k = (keyColor >> 8) & 0xFF, b0k = keyColor & 0xFF;
        for (int i = 0; i < pix.length; i++) {
            int c = pix[i], a = c >>> 24;
            if (a == 0) continue;
            if (contiguous && !mask[i]) continue;          // only the region grown from the tap
            float d = colorDist(c, keyColor);
            if (d >= t0 + band) continue;                  // outside the band: kept as is
            // E.g. with t0 15 and band 6, d = 18 gives m = 0.5, so alpha is halved.
            float m = d <= t0 ? 0f : (d - t0) / band;      // 0 match -> 1 keep
            if (m <= 0f) pix[i] = 0;
            else {
                // partial match: fade alpha and push the colour away from the key
                // to remove its tint (push limited to 4x)
                float ca = 1f / (m > 0.25f ? m : 0.25f);
                int r = r0k + (int) ((((c >> 16) & 0xFF) - r0k) * ca);
                int g = g0k + (int) ((((c >> 8) & 0xFF) - g0k) * ca);
                int b = b0k + (int) (((c & 0xFF) - b0k) * ca);
                pix[i] = ((int) (a * m) << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }


    // commit a finished vector path as a live, re-editable PEN layer
    public void finishPen(ArrayList<float[]> pts, ArrayList<float[]> ctrl, boolean closed,
                           int fill1, int strokeC, int strokeW, boolean hasFill, boolean hasStroke,
                           boolean hasShadow, int shCol, int shDx, int shDy, int shBl) {
        pushUndo();   // <-- одна строка для всей вставки ручкой
        Layer t = new Layer();
        t.kind = 3; t.name = "Vector";
        // The lists are copied, so later changes to the caller's lists do not change the layer;
        // the float[] points inside are shared.
        t.pts = new ArrayList<>(pts); t.ctrl = new ArrayList<>(ctrl); t.closed = closed;
        t.fillColor1 = fill1; t.strokeColor = strokeC; t.strokeWidth = strokeW;
        t.hasFill = hasFill; t.hasStroke = hasStroke;
        t.hasShadow = hasShadow;
        t.shadowColor = shCol; t.shadowDx = shDx; t.shadowDy = shDy; t.shadowBlur = shBl;
        // The layer spans the whole document at the origin, so the points keep their document
        // positions.
        t.x = 0; t.y = 0; t.w = width; t.h = height;     // canvas-position layer (like a drawn one)
        layers.add(t); selected = t;
    }

    /* ============ data ============ */
    public static class Fx {
        public String key; public android.graphics.Bitmap bmp;
    }
}
