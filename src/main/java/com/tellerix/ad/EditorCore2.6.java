/*
 * Holds the document's layer stack and editing state, and implements layer operations on it:
 * growing a layer's canvas, merging ticked layers, and a shape-aware selection that can be filled,
 * cut or lifted into a new layer, plus point hit-testing. The layer list, the active layer, the
 * tick set and the selection fields are shared by all of these. Selection geometry stays in doc
 * coordinates and is converted to a layer's bitmap space only when painting. Mutating operations
 * call pushUndo before their first change, and several remove the newest undoStack entry again
 * when they fail or change nothing. The two rendering operations swap renderScale for a
 * high-quality scale and restore it in a finally block.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class EditorCore2 {
    /** Bilinear alpha-weighted sample of ARGB pixels at a fractional point.
     *  Colour channels are weighted by alpha so soft edges don't pick up
     *  dark fringes. */
    static int sampleBil(int[] px, int w, int h, float fx, float fy) {
        // Out-of-range coordinates are clamped to the edge pixels, so sampling past the border
        // repeats the edge; px must hold w*h pixels in row-major order.
        if (fx < 0) fx = 0; if (fy < 0) fy = 0;
        if (fx > w - 1) fx = w - 1; if (fy > h - 1) fy = h - 1;
        int x0 = (int) fx, y0 = (int) fy;
        // At the right or bottom edge x1 or y1 equals x0 or y0, so the same pixel is used twice
        // and the weights still add up correctly.
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float tx = fx - x0, ty = fy - y0;
        int c00 = px[y0 * w + x0], c10 = px[y0 * w + x1];
        int c01 = px[y1 * w + x0], c11 = px[y1 * w + x1];
        // Each corner's bilinear weight is multiplied by its alpha (0..255), so transparent
        // corners add nothing to the colour. Example: c00 opaque red, c10 fully transparent,
        // tx=0.25, ty=0 gives w00=191.25 and w10=0, so the colour stays pure red while alpha
        // becomes 191.
        float w00 = (c00 >>> 24) * (1 - tx) * (1 - ty), w10 = (c10 >>> 24) * tx * (1 - ty);
        float w01 = (c01 >>> 24) * (1 - tx) * ty, w11 = (c11 >>> 24) * tx * ty;
        float wsum = w00 + w10 + w01 + w11;
        // At or below 0.5 the rounded alpha would be 0 and the divisions below would use a
        // near-zero divisor, so transparent black is returned directly.
        if (wsum <= 0.5f) return 0;                          // fully transparent neighbourhood
        // Bilinear weights sum to 1, so wsum is already the interpolated alpha.
        int a = clamp255(Math.round(wsum));                  // average the alpha too
        // Each channel is its alpha-weighted mean, normalised by wsum; >> binds tighter than &, so
        // each term is the shifted channel masked to 8 bits.
        int r = clamp255(Math.round(((c00 >> 16 & 255) * w00 + (c10 >> 16 & 255) * w10
                + (c01 >> 16 & 255) * w01 + (c11 >> 16 & 255) * w11) / wsum));
        int g = clamp255(Math.round(((c00 >> 8 & 255) * w00 + (c10 >> 8 & 255) * w10
                + (c01 >> 8 & 255) * w01 + (c11 >> 8 & 255) * w11) / wsum));
        int b = clamp255(Math.round(((c00 & 255) * w00 + (c10 & 255) * w10
                + (c01 & 255) * w01 + (c11 & 255) * w11) / wsum));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    public static class Fx { public String key; public Bitmap bmp; }

    /**
     * Drawing order: index 0 is the lowest layer and the last index the topmost, which hitAt and
     * mergeSelected rely on.
     */
    public ArrayList<Layer> layers = new ArrayList<>();
    /**
     * May be null; merge, fill and lift operations replace it with the layer they create.
     */
    public Layer selected = null;
    /**
     * Document size in doc units; selectAll, fillSelection and selectionToNewLayer use it as the
     * canvas bounds.
     */
    public int width = 800, height = 600;
    /**
     * The rendering operations here overwrite this while they draw and put the caller's value back
     * in their finally blocks.
     */
    public float renderScale = 1f;
    ArrayList<Layer[]> undoStack = new ArrayList<>();

    /** Grow a layer's canvas by a % of its size on every side (original content
     *  centered, new border transparent). Pushes an undo step before changing it. */
    public boolean expandLayer(Layer l, int percent) {
        // Null or locked layers are refused before anything changes.
        if (l == null || l.locked) return false;
        // Non-raster and warped layers are converted first, so the null and size checks below read
        // the bitmap that will actually be grown.
        if (l.kind != 0) rasterizeLayerQ(l, true, 2f); // expand = edit → high-Q
        if (l.warp != null) bakeWarp(l, true);
        if (l.bmp == null) return false;
        int w = l.bmp.getWidth(), h = l.bmp.getHeight();
        // Border per side in bitmap pixels, at least 1 even for zero percent. Example: w=200,
        // percent=10 gives px=20 and a new width of 240.
        int px = Math.max(1, w * percent / 100), py = Math.max(1, h * percent / 100);
        long np = (long) (w + 2 * px) * (h + 2 * py);
        // This check runs before pushUndo, so a refused expansion leaves no undo entry.
        if (np > 16_000_000L) return false;            // safety cap
        pushUndo();
        Bitmap nb = Bitmap.createBitmap(w + 2 * px, h + 2 * py, Bitmap.Config.ARGB_8888);
        new Canvas(nb).drawBitmap(l.bmp, px, py, null);
        Bitmap nbo = null;
        // origBmp is padded the same way only when its size matches the bitmap; otherwise it is
        // replaced by the new bitmap itself.
        if (l.origBmp != null && l.origBmp.getWidth() == w && l.origBmp.getHeight() == h) {
            nbo = Bitmap.createBitmap(w + 2 * px, h + 2 * py, Bitmap.Config.ARGB_8888);
            new Canvas(nbo).drawBitmap(l.origBmp, px, py, null);
        }
        // The pixel border is converted back to doc units so the content stays in place on the
        // page. Example: l.w=400 over a 200 px bitmap gives dsx=2, so a 20 px border becomes
        // dx=40, moving l.x left by 40 and widening l.w by 80.
        float dsx = (float) l.w / w, dsy = (float) l.h / h;   // keep the doc-to-pixel scale
        int dx = Math.round(px * dsx), dy = Math.round(py * dsy);
        l.x -= dx; l.y -= dy; l.w += 2 * dx; l.h += 2 * dy;
        l.bmp = nb; l.origBmp = nbo != null ? nbo : nb;
        // The layer now holds a bitmap of its own, so shared is cleared; rev is bumped and the
        // cached fx dropped because pixels and size changed.
        l.shared = false; l.rev++; l.fx = null;
        return true;
    }

    // ---- multi-select: transient tick selection for multi-layer ops ----
    public HashSet<Layer> multi = new HashSet<>();

    /** Tick a layer into the multi-select set (or untick). */
    public void toggleMulti(Layer l) {
        if (l == null) return;
        // remove returns false when the layer was absent, so one call ticks an unticked layer or
        // unticks a ticked one.
        if (!multi.remove(l)) multi.add(l);
    }

    /** Drop ticked entries that no longer belong to this layer list. */
    public void pruneMulti() { multi.retainAll(layers); }

    /** Tick gesture: select everything at once. */
    public void tickAll() { multi.clear(); multi.addAll(layers); }

    /** Untick: clear the multi-select set. */
    public void clearTicks() { multi.clear(); }

    /** World-space axis-aligned bounds of a layer including warp and rotation. */
    RectF layerBounds(Layer l) {
        // Starts from warpRect's box and rotates it about the unwarped frame's centre; mapRect
        // gives the axis-aligned box of the result, e.g. a 100x20 layer at 90 degrees yields a
        // 20x100 box.
        RectF r = warpRect(l);
        if (l.rotation != 0) {
            Matrix m = new Matrix();
            m.setRotate(l.rotation, l.x + l.w / 2f, l.y + l.h / 2f);
            m.mapRect(r);
        }
        return r;
    }

    /** MERGE: flatten the ticked layers into ONE new layer at the top of their
     *  stack, at the UNION bounds of all their OBJECTS (rotation + warp baked
     *  in). Every selected layer is consumed. One undo step restores them all. */
    public boolean mergeSelected() {
        // Stale ticks are pruned first, and sel is built by walking layers, so the chosen layers
        // keep their stack order, bottom first.
        pruneMulti();
        ArrayList<Layer> sel = new ArrayList<>();
        for (Layer l : layers) if (multi.contains(l)) sel.add(l);
        if (sel.size() < 2) return false;

        // Union of each object's world bounds, padded by its effect size.
        RectF union = null;
        for (Layer l : sel) {
            RectF ol = layerBounds(l);
            // Layers with effects widen their box by fxGeom(l)[0] on every side so effect pixels
            // outside the object are captured.
            float pad = needsFx(l) ? fxGeom(l)[0] : 0f;   // effect padding
            ol.inset(-pad, -pad);
            if (union == null) union = new RectF(ol); else union.union(ol);
        }
        // A union under one doc unit on either side is refused before any undo step is pushed.
        if (union == null || union.width() < 1 || union.height() < 1) return false;

        // Render at the high-quality scale for this size.
        float pre = hqScale(Math.round(union.width()), Math.round(union.height()));
        int pw = Math.max(1, Math.round(union.width() * pre));
        int ph = Math.max(1, Math.round(union.height() * pre));

        // Any Throwable while creating or drawing the bitmap, out-of-memory included, recycles the
        // partial bitmap and removes the undo entry pushed here.
        pushUndo();
        Bitmap flat = null;
        float saved = renderScale;
        HashMap<Layer, Bitmap> fxCache = new HashMap<>();
        try {
            flat = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(flat);
            // scale then translate maps doc coordinates into the bitmap: union.left/top lands at
            // the origin, then doc units are enlarged by pre into pixels.
            c.scale(pre, pre);
            c.translate(-union.left, -union.top);
            // renderScale is floored at 0.05 while drawing; the finally block restores it and
            // recycles the effect bitmaps gathered in fxCache on success and failure alike.
            renderScale = Math.max(0.05f, pre);
            // Bottom-to-top, with clip handling.
            for (Layer l : sel) drawLayerWithClip(c, l, fxCache);
        } catch (Throwable t) {
            if (flat != null) flat.recycle();
            if (!undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
            return false;
        } finally {
            renderScale = saved;
            for (Bitmap fb : fxCache.values()) if (fb != null && !fb.isRecycled()) fb.recycle();
        }

        // The merged layer takes the topmost chosen layer's name and slot.
        Layer top = sel.get(sel.size() - 1);   // top-most sets the new layer's place
        Layer merged = new Layer();
        merged.kind = 0;
        merged.name = top.name != null ? top.name : "Merged";
        merged.bmp = flat; merged.origBmp = flat; merged.shared = false;
        merged.x = Math.round(union.left); merged.y = Math.round(union.top);
        merged.w = Math.max(1, Math.round(union.width()));
        merged.h = Math.max(1, Math.round(union.height()));
        merged.visible = true;

        int insertAt = layers.indexOf(top);
        layers.removeAll(sel);
        // Every chosen layer sits at or below top, so removing them shifts top's index down by
        // sel.size()-1. Example: merging B and D in [A,B,C,D,E] finds D at 3, removal leaves
        // [A,C,E], insertAt becomes 2 and the result is [A,C,M,E].
        insertAt = Math.max(0, Math.min(layers.size(), insertAt - (sel.size() - 1)));
        layers.add(insertAt, merged);
        // Clips that were based on a consumed layer now clip the flattened result.
        for (Layer l : layers)
            if (l != merged && l.clipBase != null && sel.contains(l.clipBase)) l.clipBase = merged;

        selected = merged;
        // The ticked layers are gone, so the tick set is emptied.
        multi.clear();
        return true;
    }

    // ---------- RECTANGULAR SELECTION ----------
    public float selX, selY, selW, selH;
    /**
     * The fill, cut, lift and contains operations check this first; clearing it leaves the shape
     * and coordinates in place.
     */
    public boolean hasSel = false;

    // ---------- SHAPE selection ----------
    // kinds: 0 rect, 1 ellipse, 2 triangle, 3 custom path (selCustom).
    public int selShape = 0;
    /**
     * Read only when selShape is 3; set by setSelPath and shifted by moveSelTo.
     */
    public Path selCustom = null;

    /**
     * For a custom path these fields hold the path's bounds as stored by setSelPath.
     */
    public RectF selBounds() { return new RectF(selX, selY, selX + selW, selY + selH); }

    /** Selection path in doc coords, whatever the shape. A custom selection
     *  returns a copy of its exact path. */
    public Path selPath() {
        // A copy is returned, so a caller that changes the result leaves selCustom intact.
        if (selShape == 3 && selCustom != null) return new Path(selCustom);
        Path p = new Path();
        RectF r = selBounds();
        if (selShape == 1) p.addOval(r, Path.Direction.CW);
        else if (selShape == 2) {
            // Triangle: apex at the top centre, base along the bottom edge.
            p.moveTo(r.centerX(), r.top); p.lineTo(r.right, r.bottom); p.lineTo(r.left, r.bottom); p.close();
        } else p.addRect(r, Path.Direction.CW);
        return p;
    }

    /**
     * Starts a selection of the given kind with nothing selected; the old rectangle values stay
     * until setSelRect or setSelPath sets new ones.
     */
    public void beginNewSel(int kind) { selShape = kind; selCustom = null; hasSel = false;  }
    public void setSelRect(float x,float y,float w,float h){
        if (selShape==3){ selShape=0; selCustom=null; }   // a new rect supersedes a custom selection
        // Both sides must be at least 1 doc unit, so a click without a drag selects nothing.
        selX=x; selY=y; selW=w; selH=h; hasSel=(w>=1&&h>=1); }

    /** Set a CUSTOM selection from a finished path (already in doc coords). */
    public void setSelPath(Path p) {
        // The path is copied, so later edits to the caller's path don't move the selection.
        selCustom = new Path(p);
        selShape = 3;
        RectF r = new RectF(); selCustom.computeBounds(r, true);
        selX = r.left; selY = r.top; selW = r.width(); selH = r.height();
        // Unlike setSelRect, a custom path needs both sides of at least 2 units to count as a
        // selection.
        hasSel = selW >= 2 && selH >= 2;
    }
    public boolean penToSelection(java.util.ArrayList<float[]> a, java.util.ArrayList<float[]> h) {
        // a holds anchor points and h optional curve handles; fewer than 3 anchors can't enclose
        // an area.
        if (a == null || a.size() < 3) return false;
        Path d = new Path(); d.moveTo(a.get(0)[0], a.get(0)[1]);
        for (int i = 0; i < a.size() - 1; i++) {
            float[] t = a.get(i + 1);
            // Segment i runs from anchor i to anchor i+1 and bends through handle i when present;
            // missing or null handles give straight edges.
            if (h != null && i < h.size() && h.get(i) != null)
                d.quadTo(h.get(i)[0], h.get(i)[1], t[0], t[1]);
            else d.lineTo(t[0], t[1]);
        }
        // close adds a straight edge from the last anchor back to the first.
        d.close();
        setSelPath(d);
        // The selection is replaced even when the path is too small; the return value says whether
        // it counts.
        return hasSel;
    }

    public void moveSelTo(float x,float y){
        // the selection MOVES — and its actual outline moves with it (rect or shaped),
        // so a dragged selection keeps its custom/ellipse/triangle shape.
        if (selShape==3 && selCustom!=null) selCustom.offset(x-selX, y-selY);
        // The custom path is shifted by the difference from the old origin before selX and selY
        // are overwritten; ellipse and triangle are rebuilt from these fields, so they follow on
        // their own.
        selX=x; selY=y; }
    public boolean selContains(float px,float py){
        if(!hasSel) return false;
        // A rectangle is tested directly, edges inclusive.
        if (selShape==0) return px>=selX&&px<=selX+selW&&py>=selY&&py<=selY+selH;
        // custom/ellipse/triangle — flag only a click INSIDE the real path.
        Region clip=new Region(-30000,-30000,30000,30000), reg=new Region();
        reg.setPath(selPath(), clip);
        return reg.contains(Math.round(px), Math.round(py));
    }
    /**
     * Going through setSelRect also drops any custom path.
     */
    public void selectAll(){ setSelRect(0,0,width,height); }
    public void deselect(){ hasSel=false; }

    /** Doc→bitmap mapper for painting into a layer's bitmap (its own orientation). */
    private Matrix docToBmpMatrix(Layer l) {
        // Applied in order: move the layer centre to the origin, undo its rotation, mirror for
        // flips, shift so the unrotated frame spans 0..w by 0..h, then scale doc units to bitmap
        // pixels. Example: a layer 100 units wide backed by a 200 px bitmap maps its centre to
        // x=100.
        float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f;
        int bw = l.bmp.getWidth(), bh = l.bmp.getHeight();
        Matrix m = new Matrix();
        m.postTranslate(-cx, -cy);
        m.postRotate(-l.rotation);
        if (l.flipH || l.flipV) m.postScale(l.flipH ? -1 : 1, l.flipV ? -1 : 1);
        m.postTranslate(l.w / 2f, l.h / 2f);
        // Math.max(1, ...) avoids dividing by a zero layer size.
        m.postScale(bw / (float) Math.max(1, l.w), bh / (float) Math.max(1, l.h));
        return m;
    }

    private boolean paintSelOnLayer(Layer l, boolean clear, int col) {
        if (l == null || l.locked || !hasSel) return false;
        // Non-raster layers are rasterised so there are pixels to change.
        if (l.kind != 0) rasterizeLayer(l, false);
        if (l.bmp == null || l.bmp.isRecycled()) return false;
        if (l.warp != null) bakeWarp(l, false);          // CUT/FILL edit the layer's REAL pixels
        // own(l) runs before any canvas writes into l.bmp.
        own(l);
        Path sp = new Path();
        // Mapping the path through docToBmpMatrix makes rotated, flipped or scaled layers change
        // exactly where the selection appears on screen.
        selPath().transform(docToBmpMatrix(l), sp);      // doc-space → this layer's bmp-space
        Canvas c = new Canvas(l.bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        if (selFeather > 0) {                            // feather the cut's boundary
            // selFeather is in doc units and is converted to bitmap pixels. Example: feather 4 on
            // a layer whose bitmap is twice its doc size gives a blur radius of 8; the radius is
            // at least 1.
            float s = l.bmp.getWidth() / (float) Math.max(1, l.w);
            p.setMaskFilter(new BlurMaskFilter((float) Math.max(1, selFeather * s), BlurMaskFilter.Blur.NORMAL));
        }
        // CLEAR makes the covered pixels transparent, partly so along feathered edges; otherwise
        // the path is painted in col.
        if (clear) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); else p.setColor(col);
        c.drawPath(sp, p);
        l.rev++;
        return true;
    }
    /** Fill the selection with a colour on the active layer. */
    public boolean fillSelection(int color) {
        if (!hasSel) return false;
        // Undo is pushed before a fallback layer may be added, so that addition is part of the
        // same step.
        pushUndo();
        Layer t = selected;
        if (t == null || t.locked) {
            // No unlocked layer to fill → paint onto a NEW full-canvas top layer,
            // sized at the high-quality scale.
            float fs = hqScale(width, height);
            Bitmap b = Bitmap.createBitmap(Math.max(1, Math.round(width * fs)),
                    Math.max(1, Math.round(height * fs)), Bitmap.Config.ARGB_8888);
            t = new Layer();
            t.kind = 0; t.name = "Fill"; t.bmp = b; t.origBmp = null;
            // The fallback layer covers the whole document in doc units; only its bitmap is
            // enlarged by fs.
            t.x = 0; t.y = 0; t.w = width; t.h = height;
            layers.add(t); selected = t;
        }
        boolean ok = paintSelOnLayer(t, false, color);
        // The undo entry is removed when painting fails.
        if (!ok && !undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
        return ok;
    }

    // SELECTION FEATHER (px) + whether CUT/Delete/New-Layer work across ALL
    // unlocked layers (deep cut) or only the active one. Defaults feather 0,
    // deep ON.
    public int selFeather = 0;
    public boolean selAllLayers = true;

    /** Carve the selection out of the document: transparent out of every layer
     *  it touches (selAllLayers) or just the active one. Only layers whose box
     *  overlaps the selection are visited. Returns the layers actually changed
     *  (0 = nothing overlapped / nothing paintable). */
    private int cutInternal() {
        RectF sb = selBounds();
        int touched = 0;
        if (selAllLayers) {
            // Walks a copy of layers, skipping hidden and locked ones; the overlap test compares
            // the selection's bounding box with each layer's rotated and warped bounds.
            for (Layer l : new ArrayList<>(layers)) {
                if (!l.visible || l.locked) continue;
                if (!RectF.intersects(layerBounds(l), sb)) continue;   // untouched — leave it as is
                if (paintSelOnLayer(l, true, 0)) touched++;
            }
        } else {
            // In single-layer mode only the active layer is painted, and only when it is visible
            // and unlocked.
            if (selected != null && selected.visible && !selected.locked
                    && paintSelOnLayer(selected, true, 0)) touched++;
        }
        return touched;
    }

    /** Delete the selection from the active layer (transparent hole), or — in
     *  deep mode — from every visible unlocked layer. Returns layers affected. */
    public int cutSelection() {
        if (!hasSel) return 0;
        pushUndo();
        int n = cutInternal();
        // An undo step is kept only when at least one layer changed.
        if (n == 0 && !undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
        return n;
    }

    /** Copy (cut=false → source untouched) or Cut (cut=true → source made
     *  transparent) the selection's pixels into a new layer directly above
     *  the active layer. In deep mode the copy is the flattened look of all
     *  layers within the selection; otherwise just the active layer. The copy
     *  is masked to the (feathered) selection shape. */
    public boolean selectionToNewLayer(boolean cut) {
        if (!hasSel || (!selAllLayers && selected == null)) return false;
        RectF sb = selBounds();
        // intersect clips sb to the canvas in place and returns false when the two don't overlap.
        if (!sb.intersect(0, 0, width, height)) return false;   // lift only what's on canvas
        int tw = Math.round(sb.width()), th = Math.round(sb.height());
        if (tw < 1 || th < 1) return false;

        float s = hqScale(tw, th);                       // like merge/fill
        // Bitmap size in pixels; tw and th stay the layer's doc size.
        int bw = Math.max(1, Math.round(tw * s)), bh = Math.max(1, Math.round(th * s));

        Bitmap out = null, sel = null;
        float saved = renderScale;
        boolean ok = false;
        try {
            // Render the selection footprint.
            out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas res = new Canvas(out);
            res.scale(s, s);
            // Same doc-to-pixel mapping as in mergeSelected.
            res.translate(-sb.left, -sb.top);
            renderScale = Math.max(0.05f, s);
            if (selAllLayers) {
                // Deep mode captures the combined look of all layers inside the footprint.
                drawAllLayers(res);
            } else {
                // deep OFF: just the one layer.
                HashMap<Layer, Bitmap> fx = new HashMap<>();
                // The effect bitmaps collected in fx are recycled right after drawing.
                drawLayerWithClip(res, selected, fx);
                for (Bitmap fb : fx.values())
                    if (fb != null && !fb.isRecycled()) fb.recycle();
            }

            // Mask to the FEATHERED selection shape.
            sel = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            // The mask uses the same mapping, so it lines up with out pixel for pixel.
            Canvas mc = new Canvas(sel);
            mc.scale(s, s); mc.translate(-sb.left, -sb.top);
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setColor(0xFF000000);
            if (selFeather > 0)
                mp.setMaskFilter(new BlurMaskFilter(Math.max(1, selFeather),
                        BlurMaskFilter.Blur.NORMAL));
            mc.drawPath(selPath(), mp);
            // The matrix is reset because sel is already in pixel space and must be drawn
            // one-to-one onto out.
            res.setMatrix(null);
            Paint dp = new Paint();
            // DST_IN keeps out's pixels only where the mask has alpha, scaled by it, so pixels
            // outside the shape vanish and feathered edges fade.
            dp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            res.drawBitmap(sel, 0, 0, dp);
            ok = true;
        } catch (Throwable t) {
            ok = false;
        } finally {
            renderScale = saved;
            if (sel != null && !sel.isRecycled()) sel.recycle();
        }
        // On failure the rendered bitmap is recycled and nothing has been pushed or changed.
        if (!ok) { if (out != null && !out.isRecycled()) out.recycle(); return false; }

        // Pushed only after rendering succeeded, so a failed render leaves no undo entry.
        pushUndo();                                      // the ONE undo for the op
        // Cutting after rendering means the new layer holds the pixels as they were before the
        // cut.
        if (cut) cutInternal();                          // punch the selection out of the sources

        Layer ly = new Layer();
        ly.kind = 0;
        ly.name = cut ? "Layer via Cut" : "Layer via Copy";
        ly.bmp = out; ly.origBmp = out; ly.shared = false;
        ly.x = Math.round(sb.left); ly.y = Math.round(sb.top);
        ly.w = tw; ly.h = th;
        // Placed directly above the active layer; when selected is null or not in layers (indexOf
        // gives -1, so idx 0), it goes on top.
        int idx = selected != null ? layers.indexOf(selected) + 1 : layers.size();
        if (idx <= 0 || idx > layers.size()) idx = layers.size();
        layers.add(idx, ly);
        selected = ly;                                   // new layer becomes active
        return true;
    }

    /** Topmost visible+unlocked layer whose bounds contain the point.
     *  Hit-test follows the layer's ROTATION — the point is inverse-rotated
     *  about the layer centre into the unrotated frame, then tested against
     *  the frame. Rotation 0 skips the rotation step. */
    public Layer hitAt(float x, float y) {
        // Walks from the last index down so the topmost layer wins.
        for (int i = layers.size()-1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (!l.visible || l.locked) continue;
            float px = x, py = y;
            if (l.rotation != 0) {
                float cx = l.x + l.w/2f, cy = l.y + l.h/2f;
                // Rotating by the negative angle undoes the layer's rotation. Example: a 100x20
                // layer at (0,0) rotated 90 has centre (50,10); the click (50,50) maps to (90,10),
                // inside the frame, so it hits.
                double a = Math.toRadians(-l.rotation);
                float dx = x - cx, dy = y - cy;
                px = cx + (float)(dx*Math.cos(a) - dy*Math.sin(a));
                py = cy + (float)(dx*Math.sin(a) + dy*Math.cos(a));
            }
            // Edges are inclusive; flips need no handling because the frame is symmetric about its
            // centre.
            if (px>=l.x && px<=l.x+l.w && py>=l.y && py<=l.y+l.h) return l;
        }
        return null;
    }

}
