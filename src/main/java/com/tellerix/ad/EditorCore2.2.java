/*
 * Bakes a layer's effects into one cached bitmap and draws it onto a canvas. drawFx compares a key
 * from fxKey with the key stored in the layer's Fx and calls buildFx only when they differ.
 * buildFx renders the content into a padded, scaled bitmap and runs colour adjust, box blur,
 * gradient map, colour overlay, outline and drop shadow on it in that order. The helpers are
 * static per-pixel routines: a chamfer distance transform behind alpha dilate and erode, a
 * running-sum box blur, tinted mask building and a 256-entry gradient lookup table.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.ArrayList;

/** 图层特效管线：调色、模糊、渐变映射、色彩混合、描边、阴影。 */
class EditorCore2 {

    /** 为 true 时表示正在把图层内容烘进特效缓存位图 */
    private boolean inFx = false;

    /**
     * Holds a cached effect bitmap together with the key it was built for, so a later draw can
     * tell whether the cache is stale.
     */
    public static class Fx { public Bitmap bmp; public String key; }

    /**
     * Draws a layer through its effect cache and rebuilds the cache when the key changes,
     * recycling the old bitmap first.
     */
    private void drawFx(Canvas c, Layer L) {
        float[] g = fxGeom(L); int p = (int) g[0]; float sc = g[1];
        String key = fxKey(L, sc, p);
        if (L.fx == null || !key.equals(L.fx.key)) {
            if (L.fx != null && L.fx.bmp != null && !L.fx.bmp.isRecycled()) L.fx.bmp.recycle();
            L.fx = null;
            // Any failure while building, including out-of-memory, is caught and leaves the cache
            // empty, so the layer still draws without effects.
            try { L.fx = buildFx(L, p, sc, key); } catch (Throwable t) { L.fx = null; }
        }
        // With no cache the plain content is drawn instead, so layer alpha and blend mode are not
        // applied on this path.
        if (L.fx == null || L.fx.bmp == null) { drawContent(c, L, null); return; }
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        pp.setAlpha(L.alpha);
        PorterDuff.Mode bm = blendModeOf(L.blendMode);
        if (bm != null) pp.setXfermode(new PorterDuffXfermode(bm));
        // The cache covers the layer rect grown by p on every side and is sc times larger, so the
        // null source rect scales it back down into that area.
        c.drawBitmap(L.fx.bmp, (Rect) null, new RectF(L.x - p, L.y - p, L.x + L.w + p, L.y + L.h + p), pp);
    }

    /**
     * Maps a stored blend id to a Porter-Duff mode; 0 and any unknown id return null, which leaves
     * the paint on normal source-over drawing.
     */
    static PorterDuff.Mode blendModeOf(int id) {
        switch (id) {
            case 1: return PorterDuff.Mode.MULTIPLY;
            case 2: return PorterDuff.Mode.SCREEN;
            case 3: return PorterDuff.Mode.OVERLAY;
            case 4: return PorterDuff.Mode.DARKEN;
            case 5: return PorterDuff.Mode.LIGHTEN;
            case 6: return PorterDuff.Mode.ADD;
            default: return null;
        }
    }

    /** 构建图层特效缓存位图：内容→调色→模糊→渐变映射→色彩混合→轮廓/描边→阴影(spread/blur) */
    private Fx buildFx(Layer L, int p, float sc, String key) {
        // Bitmap size is the padded layer size times sc, for example w=100, p=10, sc=2 gives
        // round(120*2)=240 pixels.
        int gw = Math.max(1, L.w), gh = Math.max(1, L.h);
        int fw = Math.max(1, Math.round((gw + 2 * p) * sc));
        int fh = Math.max(1, Math.round((gh + 2 * p) * sc));
        Bitmap cur = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(cur);
        // Scaling first and then translating maps the layer's top-left (L.x, L.y) to (p*sc, p*sc)
        // in the bitmap.
        cc.scale(sc, sc);
        cc.translate(p - L.x, p - L.y);
        // Alpha and the flag are put back in the finally block, so an exception in drawContent
        // cannot leave the layer at full opacity.
        int sa = L.alpha; L.alpha = 255; inFx = true;               // 内容按原样烘进（不透明度延后整体施加）
        try { drawContent(cc, L, null); } finally { L.alpha = sa; inFx = false; }
        ColorMatrix m = adjustMatrix(L, true);                      // 基础调色
        // applyMatrix recycles the bitmap it is given, so cur must be reassigned to its result.
        if (m != null) cur = applyMatrix(cur, m);
        // Blur radius is half the layer's blur value in bitmap pixels, at least 1; boxBlur changes
        // cur in place.
        if (L.blur > 0) boxBlur(cur, Math.max(1, Math.round(L.blur * 0.5f * sc)));
        // The gradient map gets the unpadded layer rect in bitmap pixels, so its angle and extent
        // follow the layer and not the padding.
        if (L.gmOn && L.gmColors.size() >= 2)
            gradientMap(cur, L.gmColors, L.gmStops, L.gmOpacity, L.gmShift, L.gmLoop,
                L.gmMode, L.gmAngle, p * sc, p * sc, gw * sc, gh * sc);
        if (L.overlayAlpha > 0 && L.overlayColor != 0) {             // 色彩混合：SRC_ATOP = 只染非透明像素
            Paint ov = new Paint();
            // setAlpha after setColor replaces the colour's own alpha with overlayAlpha.
            ov.setColor(L.overlayColor); ov.setAlpha(L.overlayAlpha);
            ov.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            new Canvas(cur).drawRect(0, 0, fw, fh, ov);
        }
        // Keeps a reference to the bitmap from before the outline so the cleanup at the end can
        // recycle it.
        Bitmap content = cur;
        // —— 轮廓/描边：基于图层 alpha 的距离变换，位图像素坐标系 ——
        if (L.olOn && L.olWidth > 0) {
            int n = fw * fh;
            int[] px = new int[n];
            cur.getPixels(px, 0, fw, 0, 0, fw, fh);
            byte[] shp = new byte[n];
            // The unsigned shift takes the top byte of each ARGB pixel, giving a plain alpha mask.
            for (int i = 0; i < n; i++) shp[i] = (byte) (px[i] >>> 24);
            // Width in bitmap pixels, never below half a pixel, so a thin outline at small scale
            // still shows.
            float wpx = Math.max(0.5f, L.olWidth * sc);
            byte[] bms = new byte[n];
            boolean outlineFirst = L.olPos == 0;  // 外侧描边在图层下方，内侧/居中描边叠在图层上方
            if (L.olPos == 0) {
                byte[] dl = dilateAlpha(shp, fw, fh, wpx);
                // Outside mode keeps the dilated alpha only where the layer is transparent: dl=255
                // over shp=255 gives 0, and over shp=0 gives 255.
                for (int i = 0; i < n; i++) bms[i] = (byte) (((dl[i] & 0xFF) * (255 - (shp[i] & 0xFF))) / 255);
            } else if (L.olPos == 2) {
                byte[] er = erodeAlpha(shp, fw, fh, wpx);
                // Inside mode is the band between the original edge and the edge eroded by the
                // full width.
                for (int i = 0; i < n; i++) bms[i] = (byte) Math.max(0, (shp[i] & 0xFF) - (er[i] & 0xFF));
            } else {
                byte[] dl = dilateAlpha(shp, fw, fh, wpx / 2f);
                byte[] er = erodeAlpha(shp, fw, fh, wpx / 2f);
                // Centre mode dilates and erodes by half the width each, so the band straddles the
                // original edge.
                for (int i = 0; i < n; i++) bms[i] = (byte) Math.max(0, (dl[i] & 0xFF) - (er[i] & 0xFF));
            }
            Bitmap ol = colorMask(bms, fw, fh, L.olColor);
            Bitmap dst = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
            Canvas d = new Canvas(dst);
            if (outlineFirst) {
                d.drawBitmap(ol, 0, 0, null);   // 外侧：描边在下、图层压上
                d.drawBitmap(cur, 0, 0, null);
            } else {
                d.drawBitmap(cur, 0, 0, null);  // 内侧/居中：图层在下、描边叠上
                d.drawBitmap(ol, 0, 0, null);
            }
            // Only the outline mask is recycled here; the old cur is still referenced by content
            // and is freed at the end.
            ol.recycle(); cur = dst;
        }
        Bitmap outlined = cur;
        // —— 阴影：膨胀(Spread)+着色+模糊(Blur)+偏移 ——
        if (L.hasShadow) {
            int n = fw * fh;
            int[] px = new int[n];
            cur.getPixels(px, 0, fw, 0, 0, fw, fh);
            byte[] shp = new byte[n];
            for (int i = 0; i < n; i++) shp[i] = (byte) (px[i] >>> 24);
            // Spread grows the shadow shape before blurring; with zero spread the alpha array is
            // used as is.
            byte[] sMask = L.shadowSpread > 0 ? dilateAlpha(shp, fw, fh, L.shadowSpread * sc) : shp;
            double rr = Math.toRadians(L.rotation);
            float cosR = (float) Math.cos(rr), sinR = (float) Math.sin(rr);
            // Turns the offset by minus the layer rotation, for example 90 degrees with dx=5, dy=0
            // gives lsx=0, lsy=-5, so after the layer rotates the shadow still points along the
            // original dx.
            float lsx = L.shadowDx * cosR + L.shadowDy * sinR, lsy = -L.shadowDx * sinR + L.shadowDy * cosR;  // 偏移随元素旋转
            float sdx = (L.flipH ? -lsx : lsx) * sc, sdy = (L.flipV ? -lsy : lsy) * sc;   // 阴影随元素翻转
            Bitmap sb = colorMask(sMask, fw, fh, L.shadowColor);
            Bitmap sdst = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
            Canvas sd = new Canvas(sdst);
            if (L.shadowBlur > 0) {
                Paint bp = new Paint();
                // Blur radius is scaled to bitmap pixels and kept at least 1.
                bp.setMaskFilter(new BlurMaskFilter(Math.max(1f, L.shadowBlur * sc), BlurMaskFilter.Blur.NORMAL));
                int[] off = new int[2];
                Bitmap ba = sb.extractAlpha(bp, off);       // 只取模糊后的 alpha
                Paint tp = new Paint(Paint.FILTER_BITMAP_FLAG);  // 用阴影色给 alpha 蒙版着色
                tp.setColor(L.shadowColor);
                // extractAlpha grows the result to fit the blur and returns that growth as a
                // negative offset in off, which is added back so the blurred shadow stays aligned.
                sd.drawBitmap(ba, sdx + off[0], sdy + off[1], tp);
                ba.recycle();
            } else {
                sd.drawBitmap(sb, sdx, sdy, null);
            }
            sb.recycle();
            // The layer, with its outline, is drawn over its own shadow.
            sd.drawBitmap(cur, 0, 0, null);
            cur = sdst;
        }
        // 回收中间位图，只保留最终结果
        if (content != cur && !content.isRecycled()) content.recycle();
        if (outlined != content && outlined != cur && !outlined.isRecycled()) outlined.recycle();
        Fx fx = new Fx();
        fx.bmp = cur; fx.key = key;
        return fx;
    }

    /** 纯色 + 给定灰度蒙版字节到位图：dst alpha = 颜色 alpha × 蒙版强度 */
    static Bitmap colorMask(byte[] mask, int w, int h, int color) {
        int n = w * h;
        int[] px = new int[n];
        int c24 = color & 0xFFFFFF, ca = Color.alpha(color);
        for (int i = 0; i < n; i++) {
            int a = (mask[i] & 0xFF) * ca / 255;
            px[i] = (a << 24) | c24;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    /** 两趟倒角距离变换（近似欧氏距离）：到 inside 集合的距离 */
    static float[] distTo(boolean[] inside, int w, int h) {
        int n = w * h;
        float[] d = new float[n];
        for (int i = 0; i < n; i++) d[i] = inside[i] ? 0f : 1.0e9f;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {       // 正向扫描
            int i = y * w + x; float v = d[i];
            if (x > 0) v = Math.min(v, d[i - 1] + 1f);
            if (y > 0) { v = Math.min(v, d[i - w] + 1f);
                if (x > 0) v = Math.min(v, d[i - w - 1] + 1.414f);
                if (x < w - 1) v = Math.min(v, d[i - w + 1] + 1.414f); }
            d[i] = v;
        }
        for (int y = h - 1; y >= 0; y--) for (int x = w - 1; x >= 0; x--) { // 反向扫描
            int i = y * w + x; float v = d[i];
            if (x < w - 1) v = Math.min(v, d[i + 1] + 1f);
            if (y < h - 1) { v = Math.min(v, d[i + w] + 1f);
                if (x < w - 1) v = Math.min(v, d[i + w + 1] + 1.414f);
                if (x > 0) v = Math.min(v, d[i + w - 1] + 1.414f); }
            d[i] = v;
        }
        return d;
    }

    /** 膨胀 alpha：向外推 r 像素（亚像素半透填充），只扩张不收缩（与原 alpha 取 max） */
    static byte[] dilateAlpha(byte[] shp, int w, int h, float r) {
        // Pixels with alpha 40 or more count as solid. Coverage r+0.5-d with r=2 gives 255 at
        // distance 1, 127 at distance 2 and no change at distance 3.
        int n = w * h;
        boolean[] ins = new boolean[n];
        for (int i = 0; i < n; i++) ins[i] = (shp[i] & 0xFF) >= 40;
        float[] d = distTo(ins, w, h);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int cur = shp[i] & 0xFF;
            float cov = r + 0.5f - d[i];
            int add = cov >= 1f ? 255 : (cov <= 0f ? 0 : (int) (cov * 255f));
            // Taking the max with the original alpha means dilation never lowers a pixel.
            out[i] = (byte) Math.max(cur, add);
        }
        return out;
    }

    /** 腐蚀 alpha：向内收 r 像素（原 alpha × 覆盖比例） */
    static byte[] erodeAlpha(byte[] shp, int w, int h, float r) {
        int n = w * h;
        boolean[] hole = new boolean[n];
        for (int i = 0; i < n; i++) hole[i] = (shp[i] & 0xFF) < 40;
        float[] d = distTo(hole, w, h);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            float cov = d[i] - r + 0.5f;
            if (cov >= 1f) out[i] = shp[i];
            else if (cov <= 0f) out[i] = 0;
            else out[i] = (byte) ((shp[i] & 0xFF) * cov);
        }
        return out;
    }


    /**
     * Draws the bitmap through a colour-matrix filter into a new bitmap and recycles the input, so
     * callers must use only the returned bitmap.
     */
    static Bitmap applyMatrix(Bitmap b, ColorMatrix m) {
        Bitmap dst = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(dst).drawBitmap(b, 0, 0, p);
        b.recycle();
        return dst;
    }

    /** 一维滑动窗口盒式模糊（O(n)，基于运行总和，与半径无关） */
    private static void boxPass(int[] src, int[] dst, int base, int stride, int len, int r) {
        // Near the ends the window holds fewer than div samples but is still divided by div, for
        // example r=1 gives dst[0]=(s0+s1)/3, so values fall off toward the border.
        int div = 2 * r + 1, acc = 0;
        for (int i = 0; i <= r && i < len; i++) acc += src[base + i * stride];
        for (int i = 0; i < len; i++) {
            // The window sum is written before it slides: the next sample enters and the oldest
            // leaves.
            dst[base + i * stride] = acc / div;
            int add = i + r + 1, sub = i - r;
            if (add < len) acc += src[base + add * stride];
            if (sub >= 0) acc -= src[base + sub * stride];
        }
    }

    private static void blurChannel(int[] c, int w, int h, int r) {
        int[] tmp = new int[w * h];
        // Three horizontal-then-vertical box passes come close to a Gaussian; tmp holds the
        // horizontal result and the vertical pass writes back into c.
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < h; y++) boxPass(c, tmp, y * w, 1, w, r);     // 水平
            for (int x = 0; x < w; x++) boxPass(tmp, c, x, w, h, r);         // 垂直（结果回 c）
        }
    }

    /** 均值盒式模糊（三趟近似高斯）：模糊前预乘 alpha，避免边缘黑边 */
    static void boxBlur(Bitmap b, int r) {
        int w = b.getWidth(), h = b.getHeight(), n = w * h;
        int[] px = new int[n];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = px[i] >>> 24;
        int[][] ch = new int[3][];
        for (int ci = 0; ci < 3; ci++) {             // R,G,B 预乘后各自模糊
            int shift = 16 - ci * 8;
            int[] c = new int[n];
            // Each colour channel is premultiplied by alpha before blurring, so transparent pixels
            // add no colour to their neighbours.
            for (int i = 0; i < n; i++) c[i] = ((px[i] >> shift) & 0xFF) * a[i] / 255;
            blurChannel(c, w, h, r);
            ch[ci] = c;
        }
        blurChannel(a, w, h, r);                     // alpha 也模糊 → 边缘羽化
        for (int i = 0; i < n; i++) {
            int al = a[i];
            // Fully transparent results are written as 0, which also avoids dividing by zero when
            // un-premultiplying.
            if (al <= 0) { px[i] = 0; continue; }
            // Integer rounding can push the value above 255, so each channel is clamped.
            int rr = Math.min(255, ch[0][i] * 255 / al);   // 反预乘
            int gg = Math.min(255, ch[1][i] * 255 / al);
            int bb2 = Math.min(255, ch[2][i] * 255 / al);
            px[i] = (al << 24) | (rr << 16) | (gg << 8) | bb2;
        }
        b.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * Interpolates only RGB and returns the top byte as 0; values are cut toward zero, for example
     * black to 0xFF0000 at t=0.5 gives red 127.
     */
    static int lerpColor(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** 均分色标位置 */
    public static ArrayList<Float> evenStops(int n) {
        ArrayList<Float> s = new ArrayList<>();
        // For example n=3 gives 0, 0.5, 1, and n=1 gives 0.
        for (int i = 0; i < n; i++) s.add(new Float(n <= 1 ? 0f : (float) i / (n - 1)));
        return s;
    }

    /** 256 项渐变查找表（Shift=整体偏移、Loop=收尾回到首色），线性插值色标之间 */
    public static int[] buildLut(ArrayList<Integer> cols, ArrayList<Float> stops, int shift, boolean loop) {
        int n = cols.size();
        // One extra slot is reserved for the stop that loop mode may add.
        float[] pos = new float[n + 1];
        int[] clr = new int[n + 1];
        for (int i = 0; i < n; i++) {
            clr[i] = cols.get(i);
            // Given stops are used only when their count matches the colours; otherwise the
            // positions are even.
            pos[i] = (stops != null && stops.size() == n) ? stops.get(i) : (n <= 1 ? 0f : (float) i / (n - 1));
        }
        // Insertion sort keeps colours paired with their positions and keeps equal positions in
        // their given order.
        for (int i = 1; i < n; i++) {                                // 按位置升序重排
            for (int j = i; j > 0 && !(pos[j - 1] <= pos[j]); j--) {
                float tp = pos[j]; pos[j] = pos[j - 1]; pos[j - 1] = tp;
                int tc = clr[j]; clr[j] = clr[j - 1]; clr[j - 1] = tc;
            }
        }
        if (loop && n >= 2) {
            // In loop mode a last stop at or near 1 takes the first colour; otherwise the first
            // colour is added as a new stop at 1.
            if (pos[n - 1] >= 0.999f) clr[n - 1] = clr[0];
            else { clr[n] = clr[0]; pos[n] = 1f; n++; }
        }
        int[] lut = new int[256];
        float off = Math.max(0, Math.min(100, shift)) / 100f;
        for (int k = 0; k < 256; k++) {
            // Shift is clamped to 0..100 and wraps t around, for example shift 50 with k=0 samples
            // t=0.5.
            float t = k / 255f + off;
            if (t > 1f) t -= 1f;
            if (t <= pos[0]) { lut[k] = clr[0]; continue; }
            if (t >= pos[n - 1]) { lut[k] = clr[n - 1]; continue; }
            int i = 0;
            while (i < n - 2 && !(t <= pos[i + 1])) i++;
            // The 1e-5 floor prevents division by zero when two stops share a position.
            float frac = (t - pos[i]) / Math.max(1e-5f, pos[i + 1] - pos[i]);
            lut[k] = lerpColor(clr[i], clr[i + 1], frac);
        }
        return lut;
    }
}
