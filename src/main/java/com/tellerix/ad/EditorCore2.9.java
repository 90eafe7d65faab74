/*
 * Renders layer lists to bitmaps at a given scale, optionally inside an artboard, and keeps
 * animation frames as deep copies of the layer list that are swapped in and out of the live
 * `layers`. Frame methods share `frames` and `curFrame`: `commitFrame` copies the live layers back
 * into the current frame before any switch, and `loadFrame` installs a fresh copy of the target
 * frame. Layer lists are saved as JSON with PNG side files, and bitmaps shared by several layers
 * are written once and decoded once. Healing and cloning first call `pixelTarget` to get an
 * editable, owned bitmap of the selected layer.
 */
package com.tellerix.ad;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// This is one section of a large class. It covers rendering layer lists to bitmaps,
// animation frame handling, JSON save and load of layers, and pixel healing and cloning.
// Members it uses that are declared elsewhere:
//   static void boxBlur(Bitmap bitmap, int radius)
//   void own(Layer layer)
//   public float[] docToBmp(Layer layer, float x, float y)
//   public void rasterizeLayerQ(Layer layer, boolean z, float f)
//   static int clamp255(int value)
//   public void bakeWarp(Layer layer, boolean z)
//   Layer copyLayer(Layer layer)
//   public void pushUndo()
//   private JSONObject layerToJson(Layer layer) throws JSONException
//   private Layer jsonToLayer(JSONObject object) throws JSONException
//   public void drawLayerArray(Canvas canvas, List<Layer> list)
//   public static class Layer
class EditorCore2 {
    public ArrayList<Layer> layers = new ArrayList<>();
    public ArrayList<Artboard> artboards = new ArrayList<>();
    public Layer selected = null;
    public int width = 800;
    public int height = 600;
    public int canvasColor = -1;
    /**
     * Scale used while layers are drawn; `renderArray` changes it only for the duration of one
     * render.
     */
    public float renderScale = 1.0f;
    public HashSet<Layer> multi = new HashSet<>();
    ArrayList<Layer[]> undoStack = new ArrayList<>();
    ArrayList<Layer[]> redoStack = new ArrayList<>();
    /**
     * Passed as the third argument of `rasterizeLayerQ` when a non-bitmap layer is converted for
     * pixel edits.
     */
    public int hq = 2;
    /**
     * Read-only copy of the selected layer's pixels taken by `cloneBegin`; any earlier copy is
     * recycled before it is replaced.
     */
    private Bitmap cloneSnap = null;

    public static class Artboard {
        public String name; public int x, y, w, h; public int color = Color.WHITE;
        public Artboard(String n, int w, int h) { name = n; this.w = w; this.h = h; }
    }

    /**
     * Output size is the document or artboard size times `s`, never below 1 pixel; for example
     * 800x600 at s=0.25 gives a 200x150 bitmap.
     */
    public Bitmap renderArray(java.util.List<Layer> ls, float s, Artboard ab) {
        int w = ab != null ? ab.w : width, h = ab != null ? ab.h : height;
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp); cv.scale(s, s);
        Paint p = new Paint();
        if (ab != null) { cv.translate(-ab.x, -ab.y); p.setColor(ab.color); cv.drawRect(0, 0, w, h, p); }
        else { p.setColor(canvasColor); cv.drawRect(0, 0, w, h, p); }
        float oldS = renderScale;
        // Restored in the finally block, so a failing draw still leaves the editor's scale
        // unchanged; the 0.05 floor keeps tiny thumbnails from passing a near-zero scale.
        renderScale = Math.max(0.05f, s);
        try { drawLayerArray(cv, ls); } finally { renderScale = oldS; }
        return bmp;
    }

    /**
     * Deep-copies each layer, then relinks `clipBase` to the copy at the same index so copies clip
     * against copies; a base that is not in the list becomes null.
     */
    Layer[] copyArray(java.util.List<Layer> ls) {
        Layer[] o = new Layer[ls.size()];
        for (int i = 0; i < ls.size(); i++) o[i] = copyLayer(ls.get(i));
        for (int i = 0; i < ls.size(); i++) {
            Layer cb = ls.get(i).clipBase;
            if (cb != null) { int bi = ls.indexOf(cb); o[i].clipBase = bi >= 0 ? o[bi] : null; }
        }
        return o;
    }

    /**
     * `thumb` is cached and reused until `dirty` is set again by a commit.
     */
    public static class Frame { public Layer[] layers = new Layer[0]; public int delay = 100; public Bitmap thumb; public boolean dirty = true; }
    public ArrayList<Frame> frames = new ArrayList<>(); public int curFrame = 0; public int animDelay = 100;
    /**
     * 51 of 255 draws neighbouring frames at about 20% opacity.
     */
    public int onionAlpha = 51; // 0..255

    /**
     * With no frames yet, the current layers become frame 0, timed with `animDelay`; otherwise it
     * only pulls `curFrame` back into range.
     */
    public void animStart() {
        if (frames.isEmpty()) { Frame f = new Frame(); f.delay = animDelay; f.layers = copyArray(layers); frames.add(f); curFrame = 0; }
        if (curFrame >= frames.size()) curFrame = frames.size() - 1;
    }
    public void commitFrame() {
        if (frames.isEmpty()) return;
        if (curFrame >= frames.size()) curFrame = frames.size() - 1;
        // Stores a copy so later edits to the live layers do not change the saved frame, and marks
        // the thumbnail for re-rendering.
        Frame f = frames.get(curFrame); f.layers = copyArray(layers); f.dirty = true;
    }
    private void loadFrame(int i) {
        // Copies again so the live layers never alias the frame's stored array.
        Layer[] lays = copyArray(java.util.Arrays.asList(frames.get(i).layers));
        layers.clear();
        for (int k = 0; k < lays.length; k++) { Layer l = lays[k]; layers.add(l); }
        // Selection, multi-selection and undo/redo are cleared because they hold layers that were
        // just replaced.
        selected = null; multi.clear(); undoStack.clear(); redoStack.clear();
    }
    public void gotoFrame(int i) {
        if (frames.isEmpty()) return;
        // Index is clamped, e.g. 10 with 3 frames becomes 2; the commit before switching keeps
        // edits made to the frame being left.
        i = Math.max(0, Math.min(frames.size() - 1, i));
        commitFrame(); curFrame = i; loadFrame(i);
    }
    /**
     * Inserts right after the current frame and moves to it; `duplicate` copies the live layers,
     * otherwise the frame starts empty, and the delay is inherited.
     */
    public void newFrame(boolean duplicate) {
        if (frames.isEmpty()) animStart();
        commitFrame();
        Frame f = new Frame(); f.delay = frames.get(curFrame).delay;
        f.layers = duplicate ? copyArray(layers) : new Layer[0];
        frames.add(curFrame + 1, f);
        curFrame++; loadFrame(curFrame);
    }
    public boolean deleteFrame(int i) {
        // The last remaining frame cannot be deleted.
        if (frames.size() <= 1 || i < 0 || i >= frames.size()) return false;
        commitFrame();
        Frame cur = frames.get(curFrame); frames.remove(i);
        // The current frame is found again by identity; if it was the one removed, the index falls
        // back to min(i, size-1), e.g. deleting frame 2 of 3 while on it selects frame 1.
        curFrame = frames.indexOf(cur); if (curFrame < 0) curFrame = Math.min(i, frames.size() - 1);
        loadFrame(curFrame); return true;
    }
    /**
     * Reorders without reloading, since the live layers still belong to the same frame; `curFrame`
     * is re-found so it keeps pointing at that frame.
     */
    public void moveFrame(int from, int to) {
        if (from < 0 || from >= frames.size()) return;
        to = Math.max(0, Math.min(frames.size() - 1, to));
        if (from == to) return;
        commitFrame();
        Frame cur = frames.get(curFrame);
        frames.add(to, frames.remove(from));
        curFrame = frames.indexOf(cur);
    }
    public Bitmap frameThumb(Frame f, int maxW, int maxH) {
        if (f.thumb != null && !f.dirty && !f.thumb.isRecycled()) return f.thumb;
        Artboard ab = artboards.isEmpty() ? null : artboards.get(0);
        int w = ab != null ? ab.w : width, h = ab != null ? ab.h : height;
        // Fits inside maxW x maxH keeping aspect; for 800x600 into 160x160, s = min(0.2, 0.267) =
        // 0.2, giving 160x120.
        float s = Math.min(maxW / (float)Math.max(1, w), maxH / (float)Math.max(1, h));
        f.thumb = renderArray(java.util.Arrays.asList(f.layers), s, ab);
        f.dirty = false; return f.thumb;
    }
    public void drawOnion(Canvas canvas) {
        // d takes only -1 and +1, so only the previous and next frames are drawn.
        for (int d = -1; d <= 1; d += 2) {
            int i = curFrame + d;
            if (i < 0 || i >= frames.size()) continue;
            // Each neighbour is drawn into an offscreen layer and composited once at `onionAlpha`,
            // so overlapping shapes within a frame do not stack their transparency.
            int sc = canvas.saveLayerAlpha(0, 0, width, height, onionAlpha);
            drawLayerArray(canvas, java.util.Arrays.asList(frames.get(i).layers));
            canvas.restoreToCount(sc);
        }
    }

    /**
     * `bmpNames` is keyed by identity, so a bitmap used by several layers, or by several lists
     * sharing the map, is written once under the name from its first layer and referenced after
     * that.
     */
    private JSONArray layersToJson(java.util.List<Layer> ls, File pd, String pre, IdentityHashMap<Bitmap, String> bmpNames) throws Exception {
        JSONArray arr = new JSONArray();
        for (int li = 0; li < ls.size(); li++) {
            Layer l = ls.get(li);
            JSONObject o = layerToJson(l);
            if (l.bmp != null && !l.bmp.isRecycled()) {
                String fn = bmpNames.get(l.bmp);
                if (fn == null) {
                    fn = pre + "layer_" + li + ".png";
                    FileOutputStream fos = new FileOutputStream(new File(pd, fn));
                    l.bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    bmpNames.put(l.bmp, fn);
                }
                o.put("bmpFile", fn);
            }
            // The original is written only when it is a different object from `bmp`; on load a
            // missing `origFile` means the original is `bmp` itself.
            if (l.origBmp != null && !l.origBmp.isRecycled() && l.origBmp != l.bmp) {
                String fn2 = bmpNames.get(l.origBmp);
                if (fn2 == null) {
                    fn2 = pre + "orig_" + li + ".png";
                    FileOutputStream fos = new FileOutputStream(new File(pd, fn2));
                    l.origBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    bmpNames.put(l.origBmp, fn2);
                }
                o.put("origFile", fn2);
            }
            // Stored as an index into this list; a base outside the list is saved as -1 and
            // ignored on load.
            if (l.clipBase != null) o.put("clipBase", ls.indexOf(l.clipBase));
            arr.put(o);
        }
        return arr;
    }
    /**
     * `cache` maps file names to decoded bitmaps, so layers that named the same file get the same
     * Bitmap object again.
     */
    private ArrayList<Layer> jsonToLayers(JSONArray arr, File pd, HashMap<String, Bitmap> cache) throws Exception {
        ArrayList<Layer> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Layer l = jsonToLayer(o);
            String bf = o.optString("bmpFile", null);
            if (bf != null) {
                Bitmap shared = cache.get(bf);
                if (shared == null) {
                    File f = new File(pd, bf);
                    // A missing file leaves the bitmap null and is not cached, so each later
                    // reference checks the disk again.
                    if (f.exists()) { shared = BitmapFactory.decodeFile(f.getAbsolutePath()); cache.put(bf, shared); }
                }
                l.bmp = shared;
            }
            String of = o.optString("origFile", null);
            if (of != null) {
                Bitmap shared = cache.get(of);
                if (shared == null) {
                    File f = new File(pd, of);
                    if (f.exists()) { shared = BitmapFactory.decodeFile(f.getAbsolutePath()); cache.put(of, shared); }
                }
                l.origBmp = shared;
            } else l.origBmp = l.bmp;
            l.shared = l.bmp != null; // shared until own()
            out.add(l);
        }
        // second pass: clip bases
        for (int i = 0; i < out.size() && i < arr.length(); i++) {
            // Done in a second pass because a clip base may come later in the array than the layer
            // clipped to it.
            JSONObject o = arr.getJSONObject(i);
            if (o.has("clipBase")) {
                int bi = o.optInt("clipBase", -1);
                if (bi >= 0 && bi < out.size()) out.get(i).clipBase = out.get(bi);
            }
        }
        return out;
    }

    // Selected layer made ready for direct pixel edits, or null if it can't be edited.
    private Layer pixelTarget(boolean undo) {
        Layer l = selected;
        if (l == null || l.locked || !l.visible) return null;
        // The undo snapshot is taken before any rasterizing or warp baking changes the layer.
        if (undo) pushUndo();
        if (l.kind != 0) rasterizeLayerQ(l, false, hq);
        if (l.warp != null) bakeWarp(l, false);
        if (l.bmp == null) return null;
        // Takes ownership so pixel edits do not reach other layers sharing the same bitmap.
        own(l);
        return l;
    }

    // Fills the hole pixels from their known neighbours, one ring per pass from the edge inward.
    static void inpaint(int[] px, boolean[] hole, int w, int h) {
        int n = w * h;
        int[] todo = new int[n];
        int count = 0;
        for (int k = 0; k < n; k++) if (hole[k]) todo[count++] = k;
        boolean[] known = new boolean[n];
        for (int k = 0; k < n; k++) known[k] = !hole[k];
        int[] front = new int[count];
        int[] fill = new int[count];
        while (count > 0) {
            int fn = 0;
            for (int t = 0; t < count; t++) {
                int idx = todo[t];
                int x = idx % w, y = idx / w;
                boolean edge = false;
                for (int dy = -1; dy <= 1 && !edge; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && known[ny * w + nx]) { edge = true; break; }
                    }
                }
                // A hole pixel is on the front when any of its 8 neighbours is already known.
                if (edge) front[fn++] = idx;
            }
            // Holes with no known pixel anywhere reachable, such as a region that is all hole, are
            // left unchanged.
            if (fn == 0) return;
            for (int t = 0; t < fn; t++) {
                int idx = front[t];
                int x = idx % w, y = idx / w;
                float sa = 0, sr = 0, sg = 0, sb = 0, wsum = 0;
                // Weights over a 7x7 window fall off as 1/(1+dx²+dy²): 0.5 for a side neighbour,
                // 1/3 for a diagonal, 1/19 at the corner.
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h) {
                            int ni = ny * w + nx;
                            if (known[ni]) {
                                float wt = 1f / (1f + dx * dx + dy * dy);
                                int c = px[ni];
                                float a = c >>> 24;
                                sa += a * wt;
                                // colour weighted by alpha so transparent pixels add little colour
                                float cw = wt * Math.max(1f, a);
                                sr += (c >> 16 & 0xff) * cw;
                                sg += (c >> 8 & 0xff) * cw;
                                sb += (c & 0xff) * cw;
                                wsum += cw;
                            }
                        }
                    }
                }
                if (wsum > 0) {
                    // Alpha is averaged with the plain distance weights, so it is divided by their
                    // own total instead of `wsum`; e.g. one opaque left neighbour gives
                    // 255*0.5/0.5 = 255.
                    float asum = 0;
                    for (int dy = -3; dy <= 3; dy++) {
                        for (int dx = -3; dx <= 3; dx++) {
                            int nx = x + dx, ny = y + dy;
                            if (nx >= 0 && ny >= 0 && nx < w && ny < h && known[ny * w + nx]) {
                                asum += 1f / (1f + dx * dx + dy * dy);
                            }
                        }
                    }
                    fill[t] = clamp255(Math.round(sa / Math.max(1e-06f, asum))) << 24 | clamp255(Math.round(sr / wsum)) << 16
                            | clamp255(Math.round(sg / wsum)) << 8 | clamp255(Math.round(sb / wsum));
                } else fill[t] = px[idx];
            }
            // Fills are written only after the whole ring is computed, so pixels in the same ring
            // never read each other's new values.
            for (int t = 0; t < fn; t++) {
                px[front[t]] = fill[t];
                known[front[t]] = true;
            }
            int left = 0;
            for (int t = 0; t < count; t++) {
                if (!known[todo[t]]) todo[left++] = todo[t];
            }
            count = left;
        }
    }

    public boolean healPath(ArrayList<float[]> pts, int size) {
        if (pts == null || pts.isEmpty()) return false;
        Layer l = pixelTarget(true);
        if (l == null) {
            if (!undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
            return false;
        }
        // Converts brush size from document units to a bitmap radius; size 20 on a 1600-pixel
        // bitmap of an 800-wide layer gives r = 20*2*0.5 = 20.
        float r = Math.max(1.5f, size * ((float) l.bmp.getWidth() / Math.max(1, l.w)) * 0.5f);
        int bw = l.bmp.getWidth(), bh = l.bmp.getHeight();
        Path path = new Path();
        float[] p0 = docToBmp(l, pts.get(0)[0], pts.get(0)[1]);
        float minX = p0[0], maxX = p0[0], minY = p0[1], maxY = p0[1];
        path.moveTo(p0[0], p0[1]);
        // A single point gets a tiny segment so the round-capped stroke still draws a dot.
        if (pts.size() == 1) path.lineTo(p0[0] + 0.1f, p0[1]);
        for (int k = 1; k < pts.size(); k++) {
            float[] p = docToBmp(l, pts.get(k)[0], pts.get(k)[1]);
            path.lineTo(p[0], p[1]);
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        // Padding covers the stroke radius plus room for the later blurs, and the region is
        // clamped to the bitmap.
        int pad = (int) Math.ceil(r * 1.6f) + 4;
        int x0 = Math.max(0, (int) minX - pad), y0 = Math.max(0, (int) minY - pad);
        int x1 = Math.min(bw - 1, (int) maxX + pad), y1 = Math.min(bh - 1, (int) maxY + pad);
        int rw = x1 - x0 + 1, rh = y1 - y0 + 1;
        // Regions under 3 pixels on a side or above 9,000,000 pixels are rejected.
        if (rw < 3 || rh < 3 || (long) rw * rh > 9000000L) return false;

        // stroke mask over the region
        Bitmap maskBmp = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(maskBmp);
        mc.translate(-x0, -y0);
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mp.setStyle(Paint.Style.STROKE);
        mp.setStrokeCap(Paint.Cap.ROUND);
        mp.setStrokeJoin(Paint.Join.ROUND);
        mp.setStrokeWidth(r * 2f);
        mp.setColor(-1);
        mc.drawPath(path, mp);
        int[] mask = new int[rw * rh];
        maskBmp.getPixels(mask, 0, rw, 0, 0, rw, rh);
        boolean[] hole = new boolean[rw * rh];
        boolean any = false;
        for (int k = 0; k < mask.length; k++) {
            // Pixels more than half covered by the antialiased stroke become holes.
            if (mask[k] >>> 24 > 127) { hole[k] = true; any = true; }
        }
        if (!any) { maskBmp.recycle(); return false; }

        int[] px = new int[rw * rh];
        l.bmp.getPixels(px, 0, rw, x0, y0, rw, rh);
        int[] orig = new int[px.length];
        System.arraycopy(px, 0, orig, 0, px.length);
        inpaint(px, hole, rw, rh);

        // soften the filled area
        Bitmap fillBmp = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        fillBmp.setPixels(px, 0, rw, 0, 0, rw, rh);
        boxBlur(fillBmp, Math.max(1, Math.round(r * 0.18f)));
        int[] soft = new int[rw * rh];
        fillBmp.getPixels(soft, 0, rw, 0, 0, rw, rh);
        fillBmp.recycle();
        // Only hole pixels take the blurred values; everything else keeps its original pixels.
        for (int k = 0; k < px.length; k++) if (hole[k]) px[k] = soft[k];

        // feathered mask blends the result into the original
        boxBlur(maskBmp, Math.max(1, Math.round(r * 0.25f)));
        maskBmp.getPixels(mask, 0, rw, 0, 0, rw, rh);
        maskBmp.recycle();
        for (int k = 0; k < px.length; k++) {
            float a = (mask[k] >>> 24) / 255f;
            // The feathered alpha is boosted by 1.15 and capped at 1, so the stroke core is fully
            // replaced while the edges blend; mask alpha 200 gives 0.784*1.15 ≈ 0.90.
            if (a > 0f) px[k] = lerpARGB(orig[k], px[k], Math.min(1f, a * 1.15f));
        }
        l.bmp.setPixels(px, 0, rw, x0, y0, rw, rh);
        l.rev++;
        return true;
    }

    /**
     * Interpolates each channel separately, t=0 giving `from` and t=1 giving `to`; results
     * truncate toward zero, e.g. alpha 0 to 255 at t=0.5 gives 127.
     */
    static int lerpARGB(int from, int to, float t) {
        return clamp255((int) ((from >>> 24) + ((to >>> 24) - (from >>> 24)) * t)) << 24
                | clamp255((int) ((from >> 16 & 0xff) + ((to >> 16 & 0xff) - (from >> 16 & 0xff)) * t)) << 16
                | clamp255((int) ((from >> 8 & 0xff) + ((to >> 8 & 0xff) - (from >> 8 & 0xff)) * t)) << 8
                | clamp255((int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t));
    }

    public boolean cloneBegin() {
        Layer l = pixelTarget(true);
        if (l == null) {
            if (!undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
            return false;
        }
        if (cloneSnap != null && !cloneSnap.isRecycled()) cloneSnap.recycle();
        // An immutable copy serves as the fixed source for cloning; `copy` returns null if it
        // fails, which is reported as false.
        cloneSnap = l.bmp.copy(Bitmap.Config.ARGB_8888, false);
        return cloneSnap != null;
    }
}
