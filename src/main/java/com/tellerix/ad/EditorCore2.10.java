/*
 * Holds an image editor's document state (a stack of layers, artboards, the selection, a
 * snapshot-based undo stack) and three editing tools that work on it. The clone and blend/smudge
 * strokes map document coordinates to the selected layer's bitmap, rewrite pixels in place and
 * then increment that layer's rev counter. Scatter pushes one undo snapshot, copies a source layer
 * into randomly chosen spots inside a chosen area, and inserts the copies just after the source in
 * the stack. The nested types hold artboards, saved-project metadata, fonts, a cached effect
 * bitmap, layers and animation frames.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

class EditorCore2 {
    /**
     * Stacking order of the document; scatter inserts its copies at the indices directly after the
     * source layer.
     */
    public ArrayList<Layer> layers = new ArrayList<>();
    public ArrayList<Artboard> artboards = new ArrayList<>();
    public Layer selected = null;
    public Artboard selectedArtboard = null;
    public int width = 800;
    public int height = 600;
    /**
     * areaMask replaces this value while it renders and restores it afterwards in a finally block.
     */
    public float renderScale = 1.0F;
    /**
     * scatter replaces this set with its copies before calling mergeSelected to group them.
     */
    public HashSet<Layer> multi = new HashSet<>();
    /**
     * When false, scatter's marquee mode returns -1 before taking any undo snapshot.
     */
    public boolean hasSel = false;
    /**
     * scatter takes the last entry to be the snapshot its own pushUndo call just added, and
     * removes that entry when it places nothing.
     */
    ArrayList<Layer[]> undoStack = new ArrayList<>();
    /**
     * Passed to rasterizeLayerQ as the quality level when scatter has to rasterize a kind 3
     * source.
     */
    public int hq = 2;
    /**
     * Source image for cloneStroke, which does nothing while this is null or recycled; cloneEnd
     * recycles it and clears it.
     */
    private Bitmap cloneSnap = null;

    // Clone tool: paint a soft round stroke from (sx,sy) to (ex,ey) on the selected layer, filled with
    // the snapshot sampled at a fixed offset (srcDx,srcDy) from the stroke.
    public void cloneStroke(float sx, float sy, float ex, float ey, float srcDx, float srcDy, int size) {
        Layer target = this.selected;
        if (target == null || target.bmp == null || cloneSnap == null || cloneSnap.isRecycled()) return;
        float[] a = docToBmp(target, sx, sy), b = docToBmp(target, ex, ey);
        float[] src = docToBmp(target, sx + srcDx, sy + srcDy);
        // The offset is taken between mapped points, in bitmap pixels, so it stays the same along
        // the whole stroke. For example, if the start maps to (100,50) and the source maps to
        // (140,50), then offX is 40, and the shader matrix shifts by -40 so the pixel at x=100
        // reads the snapshot at x=140.
        float offX = src[0] - a[0], offY = src[1] - a[1];
        // Bitmap pixels per document unit: a 1600 px bitmap on a layer 800 units wide gives 2. The
        // max(1, …) guards against a zero width.
        float scale = (float) target.bmp.getWidth() / Math.max(1, target.w);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(Math.max(1f, size * scale));
        // With CLAMP, sample points outside the snapshot repeat its edge pixels.
        BitmapShader shader = new BitmapShader(cloneSnap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate(-offX, -offY);   // each stroke pixel reads the snapshot at its own position + offset
        shader.setLocalMatrix(m);
        p.setShader(shader);
        // SRC replaces the destination's colour and alpha instead of compositing over them, so
        // cloned transparency is copied too.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // The blur radius is 18% of the stroke width, which feathers the edge of the stroke.
        p.setMaskFilter(new BlurMaskFilter(Math.max(1f, size * scale * 0.18f), BlurMaskFilter.Blur.NORMAL));
        new Canvas(target.bmp).drawLine(a[0], a[1], b[0], b[1], p);
        // Incremented so that any code comparing rev values can tell the bitmap changed.
        target.rev++;
    }

    // Release the clone-source snapshot.
    public void cloneEnd() {
        // Once this runs, cloneStroke returns early until a new snapshot is set.
        if (cloneSnap != null && !cloneSnap.isRecycled()) cloneSnap.recycle();
        cloneSnap = null;
    }

    // Blend/smudge stroke: walk from start to end in small steps and lay a dab at each one.
    // Mode 1 mixes the pixels under the brush toward a blurred copy of themselves; any other mode
    // smudges, pulling in the pixels a little behind along the movement direction.
    public void blendStroke(float sx, float sy, float ex, float ey, int size, int opacity,
                            int mode) {
        // A null result ends the stroke before anything is drawn or any rev is changed.
        Layer target = pixelTarget(false);
        if (target == null) return;
        float[] a = docToBmp(target, sx, sy), b = docToBmp(target, ex, ey);
        float scale = target.bmp.getWidth() / (float) Math.max(1, target.w);
        // The radius is in bitmap pixels and is at least 3.
        float rad = Math.max(3f, size * scale * 0.5f);      // brush radius in px
        float dx = b[0] - a[0], dy = b[1] - a[1];
        // Dabs are spaced at 20% of the radius (at least 1 px) so they overlap. A 100 px drag with
        // a radius of 10 gives a spacing of 2 and 50 dabs. A zero-length drag still gives one dab.
        int steps = Math.max(1, (int) Math.ceil((float) Math.sqrt(dx * dx + dy * dy) / Math.max(1f, rad * 0.2f)));
        float sdx = dx / steps, sdy = dy / steps;
        // s starts at 1, so the first dab sits one step past the start and the last dab lands
        // exactly on the end point.
        for (int s = 1; s <= steps; s++) {
            blendDab(target, a[0] + sdx * s, a[1] + sdy * s, sdx, sdy, rad,
                    Math.max(0.02f, opacity / 100f), mode);
        }
        target.rev++;
    }

    // One dab: blend the pixels within radius of (cx,cy) with a smooth radial falloff, either toward
    // a box-blurred copy of the area (mode 1) or toward the pixels sampled behind the movement.
    private void blendDab(Layer target, float cx, float cy, float dx, float dy,
                          float rad, float op, int mode) {
        Bitmap b = target.bmp;
        int w = b.getWidth(), h = b.getHeight();
        // The square around the dab is clamped to the bitmap on all four sides.
        int x0 = Math.max(0, (int) Math.floor(cx - rad));
        int y0 = Math.max(0, (int) Math.floor(cy - rad));
        int x1 = Math.min(w - 1, (int) Math.ceil(cx + rad));
        int y1 = Math.min(h - 1, (int) Math.ceil(cy + rad));
        int rw = x1 - x0 + 1, rh = y1 - y0 + 1;
        // Dabs clipped to less than 3 px in either direction, including ones that lie entirely off
        // the bitmap, change nothing.
        if (rw < 3 || rh < 3) return;
        int[] before = new int[rw * rh];
        b.getPixels(before, 0, rw, x0, y0, rw, rh);
        int[] out = new int[rw * rh];
        // before stays unmodified while out is written, so every pixel (and every smudge sample)
        // reads the area as it was before this dab.
        System.arraycopy(before, 0, out, 0, before.length);
        int[] blurred = null;
        if (mode == 1) {
            // Only the dab's rectangle is blurred, in a temporary bitmap, so the blur near the
            // rectangle's border uses only pixels inside it. The box radius is 12% of the brush
            // radius, and at least 1.
            Bitmap tmp = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
            tmp.setPixels(before, 0, rw, 0, 0, rw, rh);
            boxBlur(tmp, Math.max(1, Math.round(rad * 0.12f)));
            blurred = new int[rw * rh];
            tmp.getPixels(blurred, 0, rw, 0, 0, rw, rh);
            tmp.recycle();
        }
        float rad2 = rad * rad;
        for (int py = 0; py < rh; py++) {
            for (int px = 0; px < rw; px++) {
                float fx = x0 + px, fy = y0 + py;
                float ddx = fx - cx, ddy = fy - cy;
                float d2 = ddx * ddx + ddy * ddy;
                // Pixels in the square's corners lie outside the circle and are left unchanged.
                if (d2 >= rad2) continue;
                float ft = 1f - (float) Math.sqrt(d2) / rad;
                // Smoothstep falloff, where ft is 1 at the centre and 0 at the rim. At ft=0.25 it
                // gives 0.0625×2.5=0.15625, so the edge fades softly.
                float fall = ft * ft * (3 - 2 * ft);
                int i = py * rw + px;
                if (mode == 1) {
                    out[i] = lerpARGB(before[i], blurred[i], Math.min(1f, fall * op));
                } else {
                    // smudge: paint what's behind it, dragged a little further along the stroke
                    int sampleColor = sampleBil(before, rw, rh, fx - x0 - dx * 1.2f, fy - y0 - dy * 1.2f);
                    // The 0.9 factor makes smudge slightly weaker than blur at the same opacity.
                    out[i] = lerpARGB(before[i], sampleColor, Math.min(1f, fall * op * 0.9f));
                }
            }
        }
        // Only the dab's rectangle is written back to the layer.
        b.setPixels(out, 0, rw, x0, y0, rw, rh);
    }

    // Render a layer with its clipping group into a small bitmap (at most 512 px on its long side) and
    // report its document-space origin and scale, for the scatter "area from layer" mode; its alpha
    // serves as the placement mask.
    private Bitmap areaMask(Layer whole, float[] origin) {
        RectF b = layerBounds(whole);
        // Layers are scaled down but never up. A 2048×1024 layer gives s=0.25 and a 512×256 mask,
        // while smaller layers keep s=1.
        float s = Math.min(1f, 512f / Math.max(1f, Math.max(b.width(), b.height())));
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(b.width() * s)),
                Math.max(1, Math.round(b.height() * s)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Scaling first and then translating puts the document point (left, top) at mask pixel
        // (0,0).
        c.scale(s, s); c.translate(-b.left, -b.top);
        float sc = renderScale; renderScale = Math.max(0.05f, s); // render the layer regardless of
        boolean vis = whole.visible; whole.visible = true;        // its visibility toggle
        // Collects the temporary bitmaps that are created while drawing, so the finally block can
        // recycle them.
        HashMap<Layer, Bitmap> cc = new HashMap<Layer, Bitmap>();
        try { drawLayerWithClip(c, whole, cc); }
        finally { whole.visible = vis; renderScale = sc;
            for (Bitmap temp : cc.values()) if (temp != null && !temp.isRecycled()) temp.recycle(); }
        // scatter maps a document point to a mask pixel as (cx - origin[0]) * origin[2].
        origin[0] = b.left; origin[1] = b.top; origin[2] = s;
        return bmp;
    }

    // Scatter: stamp layer `L` `count` times — inside the marquee selection (areaMode 0), inside another
    // layer's visible shape (areaMode 1) or across the current artboard / canvas (areaMode 2) — each as
    // a separate layer with randomized size, rotation, and transparency. `sizeMin/Max` are % of L's
    // current size; `alphaMin/Max` % of L's current opacity; `rotRange` ± degrees around L's rotation.
    // With avoidOverlap, spots too close to earlier copies are rejected. One undo restores all.
    // Returns the number stamped, -1 without a selection in mode 0, -2 without a usable area layer
    // in mode 1, 0 if nothing could be placed.
    public int scatter(Layer L, int count, int sizeMin, int sizeMax, int rotRange,
                       int alphaMin, int alphaMax,
                       int areaMode, Layer area,
                       boolean avoidOverlap, boolean group, long seed) {
        // Returns here before any undo snapshot is taken.
        if (L == null || count < 1) return 0;
        if (areaMode == 0 && !hasSel) return -1;            // need an active marquee boundary
        if (areaMode == 1 && (area == null || area == L || !layers.contains(area))) return -2;
        // Swapping the bounds of reversed ranges means the random interpolation below always runs
        // from low to high.
        if (sizeMin > sizeMax) { int t = sizeMin; sizeMin = sizeMax; sizeMax = t; }
        if (alphaMin > alphaMax) { int t = alphaMin; alphaMin = alphaMax; alphaMax = t; }
        // The snapshot is taken before rasterizing, so undo also brings back the kind 3 source as
        // it was.
        pushUndo();
        if (L.kind == 3) { rasterizeLayerQ(L, false, hq); trimTransparent(L); } // ensure patchable pixels

        // Placement area + membership test (in DOC pixel space).
        Region selReg = null; Bitmap mask = null; int[] maskPx = null; float[] orig = new float[3];
        android.graphics.RectF bb;
        if (areaMode == 0) {
            bb = selBounds();
            // Candidate points are rounded to integers and tested against the selection path
            // turned into a region clipped to ±30000.
            selReg = new Region(); selReg.setPath(selPath(), new Region(-30000, -30000, 30000, 30000));
        } else if (areaMode == 1) {
            // Candidates are drawn over the area layer's bounds and kept only where the mask's
            // alpha is above 24.
            mask = areaMask(area, orig); bb = layerBounds(area);
            maskPx = new int[mask.getWidth() * mask.getHeight()];
            mask.getPixels(maskPx, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
        } else { // mode 2: the selected artboard, else the first one, else the canvas
            Artboard ab = selectedArtboard != null ? selectedArtboard : (artboards.isEmpty() ? null : artboards.get(0));
            bb = ab != null ? new android.graphics.RectF(ab.x, ab.y, ab.x + ab.w, ab.y + ab.h)
                    : new android.graphics.RectF(0, 0, width, height);
        }

        // A fixed seed reproduces the same layout for the same inputs and document.
        Random rng = new Random(seed);
        ArrayList<Layer> made = new ArrayList<Layer>();
        ArrayList<float[]> placed = new ArrayList<float[]>();  // {cx, cy, radius} in doc px
        // If L is not in the list, indexOf returns -1 and the copies go to the bottom of the
        // stack.
        int insertAt = layers.indexOf(L) + 1;
        for (int s = 0; s < count; s++) {
            // With sizeMin=50, sizeMax=150 and a draw of 0.5, sf is 1.0, which is L's current
            // size.
            float sf = (sizeMin + rng.nextFloat() * (sizeMax - sizeMin)) / 100f;
            // clipBase is cleared so the copies are not clipped to anything.
            Layer c = copyLayer(L); c.clipBase = null; c.name = "Scatter " + (s + 1);
            if (L.kind == 2) {
                // Text layers are resized through their font size (at least 4) instead of through
                // w and h.
                c.textSize = Math.max(4, Math.round(L.textSize * sf)); editTextStyle(c);
            } else { c.w = Math.max(4, Math.round(L.w * sf)); c.h = Math.max(4, Math.round(L.h * sf)); }
            // Each copy claims a disc with a radius of 40% of its longer side, which is used for
            // the overlap test.
            float rad = 0.4f * Math.max(c.w, c.h);
            float cx = bb.left, cy = bb.top; boolean ok = false;
            // When all 40 attempts fail, this copy is skipped, so the result can be less than
            // count.
            for (int t = 0; t < 40 && !ok; t++) {                       // rejection-sample a free spot
                cx = bb.left + rng.nextFloat() * bb.width();
                cy = bb.top + rng.nextFloat() * bb.height();
                if (areaMode == 0) ok = selReg.contains(Math.round(cx), Math.round(cy));
                else if (areaMode == 1) {
                    int px = (int) ((cx - orig[0]) * orig[2]), py = (int) ((cy - orig[1]) * orig[2]);
                    ok = px >= 0 && py >= 0 && px < mask.getWidth() && py < mask.getHeight()
                            && ((maskPx[py * mask.getWidth() + px] >>> 24) > 24);
                } else ok = true;
                if (ok && avoidOverlap) {
                    for (float[] q : placed) {
                        float ddx = q[0] - cx, ddy = q[1] - cy;
                        // Two discs conflict when the distance between their centres is less than
                        // the sum of their radii.
                        if (Math.sqrt(ddx * ddx + ddy * ddy) < (q[2] + rad)) { ok = false; break; }
                    }
                }
            }
            if (!ok) continue;
            placed.add(new float[]{cx, cy, rad});
            // x and y are the copy's top-left corner, which centres the copy on the chosen point.
            c.x = Math.round(cx - c.w / 2f); c.y = Math.round(cy - c.h / 2f);
            // Normalised to [0,360). With rotation 10, rotRange 30 and a draw of 0, the value is
            // -20, then -20 after the first %360, 340 after adding 360, and 340 after the final
            // %360.
            c.rotation = ((L.rotation + (rng.nextFloat() * 2f - 1f) * rotRange) % 360f + 360f) % 360f;
            float af = (alphaMin + rng.nextFloat() * (alphaMax - alphaMin)) / 100f;
            // The copy's alpha is a percentage of the source's alpha, clamped to the byte range.
            c.alpha = clamp255(Math.round(L.alpha * af));
            // Math.min keeps the index valid if insertAt runs past the end of the list.
            layers.add(Math.min(insertAt, layers.size()), c);   // keep the scatter stack together, above the source
            insertAt++;
            made.add(c);
        }
        if (mask != null) mask.recycle();
        if (made.isEmpty()) {
            if (!undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);  // nothing changed — drop the snapshot
            return 0;
        }
        // The last copy placed becomes the selected layer.
        selected = made.get(made.size() - 1);
        // Grouping happens only with two or more copies, and it replaces any existing
        // multi-selection.
        if (group && made.size() >= 2) { multi.clear(); multi.addAll(made); mergeSelected(); }
        return made.size();
    }

    public void editShapeStyle(Layer layer) {}

    public void finishStroke() {}

    public void renderVector(Layer layer) {}

    public static class Artboard {
        /**
         * Artboards default to opaque white and are placed at x=0, y=0 until these fields are set.
         */
        public String name; public int x, y, w, h; public int color = 0xFFFFFFFF;
        public Artboard(String n, int w, int h) { name = n; this.w = w; this.h = h; }
    }

    public static class ProjectMeta {
        public String id; public String name; public long modified; public String thumbPath;
        public ProjectMeta(String i, String n, long m, String t) { id = i; name = n; modified = m; thumbPath = t; }
    }

    public static class FontInfo {
        public String name; public String path;
        public FontInfo(String n, String p) { name = n; path = p; }
    }

    public static class Fx {
        public Bitmap bmp;
        public String key;
    }

    /**
     * scatter handles kind 2 as text and rasterizes kind 3 before copying it. w and h are document
     * units, and bmp may have a different pixel size: the pixel tools use bmp width ÷ w as their
     * scale.
     */
    public static class Layer {
        public Bitmap bmp;
        public Fx fx;
        public int h;
        public Bitmap origBmp;
        public String text;
        public int w;
        public int x;
        public int y;
        public String name = "Layer";
        public int kind = 0;
        public boolean visible = true;
        public boolean locked = false;
        public float rotation = 0.0F;
        public boolean flipH = false;
        public boolean flipV = false;
        public int alpha = 255;
        public int blur = 0;
        public int grayscale = 0;
        public int brightness = 0;
        public int contrast = 0;
        public int hue = 0;
        public int saturation = 0;
        public boolean invert = false;
        public int blendMode = 0;
        public int overlayColor = 0;
        public int overlayAlpha = 0;
        /**
         * scatter clears this on its copies and draws an area layer together with its clipping
         * group.
         */
        public Layer clipBase = null;
        public String shapeType = "Rectangle";
        public float cornerRadius = 0;
        public boolean hasFill = true;
        public int fillType = 0;
        public int fillColor1 = -14575885;
        public int fillColor2 = -16777216;
        public boolean hasStroke = false;
        public int strokeColor = -16777216;
        public int strokeWidth = 2;
        public ArrayList<Integer> gradientColors = new ArrayList<>();
        public ArrayList<Float> gradientStops = new ArrayList<>();
        public float gradientAngle = 0.0F;
        public int textColor = -16777216;
        public int textSize = 32;
        public String fontPath = null;
        public boolean textBold = false;
        public boolean textItalic = false;
        public int textAlign = 0;
        public int letterSp = 0;
        public int lineSp = 100;
        public ArrayList<float[]> pts = new ArrayList<>();
        public ArrayList<float[]> ctrl = new ArrayList<>();
        public boolean closed = false;
        public boolean hasShadow = false;
        public int shadowColor = Integer.MIN_VALUE;
        public int shadowDx = 6;
        public int shadowDy = 6;
        public int shadowBlur = 10;
        public int shadowSpread = 0;
        public boolean olOn = false;
        public int olColor = -16777216;
        public int olWidth = 6;
        public int olPos = 0;
        public boolean gmOn = false;
        public int gmOpacity = 100;
        public ArrayList<Integer> gmColors = new ArrayList<>();
        public ArrayList<Float> gmStops = new ArrayList<>();
        public int gmShift = 0;
        public boolean gmLoop = false;
        public int gmMode = 0;
        public float gmAngle = 0.0F;
        public float[] warp = null;
        /**
         * Incremented by the pixel tools after each write to bmp.
         */
        public int rev = 0;
        public boolean shared = false;
    }

    /** Sorts projects newest first. */
    class ModifiedDescComparator implements Comparator<ProjectMeta> {
        @Override public int compare(ProjectMeta a, ProjectMeta b) {
            // Swapping the arguments sorts by modified in descending order, and Long.compare
            // avoids the overflow that subtracting two longs could cause.
            return Long.compare(b.modified, a.modified);
        }
    }

    public static class Frame {
        public Bitmap thumb;
        /**
         * Starts as an empty array, and dirty starts true.
         */
        public Layer[] layers = new Layer[0];
        public int delay = 100;
        public boolean dirty = true;
    }
}
