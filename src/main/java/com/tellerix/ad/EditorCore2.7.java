/*
 * Holds an editor document: an ordered list of layers, where a later index is further to the
 * front, plus artboards, canvas size and colour, and a single selection and a multi-selection.
 * Most edits call pushUndo before changing anything. pushUndo stores a deep copy of the layer
 * list, built by snapshot and copyLayer, and undo or redo swaps such a copy in as the live list.
 * Merging, flattening, thumbnails, picking and PNG/JPEG/ZIP/PDF export each create a bitmap or
 * page canvas and scale it. They then set renderScale to the output scale, draw through the shared
 * layer-drawing routines and restore the previous value. Saved projects are listed from
 * per-project folders under projectsDir, newest first.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

class EditorCore2 {

  /**
   * Board placed in canvas coordinates; the constructor leaves x and y at 0, and exports translate
   * by -x,-y and crop to w×h so the board's corner lands at the output origin.
   */
  public static class Artboard {
    /**
     * ARGB background filled behind the layers when this board is exported; -1 has every bit set,
     * which is opaque white.
     */
    public int color = -1;
    public String name;
    public int x, y, w, h;
    public Artboard(String n, int w1, int h1) { name = n; w = w1; h = h1; }
  }
  public ArrayList<Artboard> artboards = new ArrayList<>();
  /**
   * Read only by alignCenter, which falls back to the first artboard while this is null.
   */
  public Artboard selectedArtboard = null;
  public ArrayList<Layer> layers = new ArrayList<>();
  /**
   * Target of the single-layer operations; while it is null those operations return without doing
   * anything.
   */
  public Layer selected = null;

  // ── canvas artboard ──
  public int width = 800, height = 600, canvasColor = 0xFFFFFFFF;

  // multi-selection
  public float renderScale = 1f;
  /**
   * undo, redo, mergeDown and flatten clear this set because they replace the layer objects it
   * would refer to.
   */
  public java.util.HashSet<Layer> multi = new java.util.HashSet<>();

  /**
   * A miss, where hitAt returns null, keeps the previous selection instead of clearing it.
   */
  public void selectAt(float cx, float cy) { Layer h = hitAt(cx, cy); if (h != null) selected = h; }

  // bounds in canvas-pixel coords
  public void resizeSelectedTo(int wPx, int hPx, int cx, int cy) {
    // Records no undo step itself, so this change can only be undone through a snapshot taken
    // earlier.
    if (selected == null) return;
    selected.w = wPx; selected.h = hPx; selected.x = cx; selected.y = cy;
  }

  public void deleteSelected() {
    // The snapshot is taken before removal so it still contains the deleted layer.
    if (selected == null) return; pushUndo(); multi.remove(selected); layers.remove(selected); selected = null;
  }

  public void duplicateSelected() {
    if (selected == null) return;
    pushUndo();
    Layer n = copyLayer(selected);
    // The copy is offset 20 px right and down and appended at the end of the list, which puts it
    // in front of every other layer.
    n.x += 20; n.y += 20; layers.add(n); this.selected = n;
  }

  /**
   * Scalars are copied, lists and point arrays get fresh containers, and warp is cloned. The
   * bitmaps stay the same objects, so both layers are flagged shared, and that includes the source
   * layer.
   */
  Layer copyLayer(Layer o) {
    Layer n = new Layer();
    n.kind = o.kind; n.name = o.name; n.visible = o.visible; n.locked = o.locked;
    n.x = o.x; n.y = o.y; n.w = o.w; n.h = o.h; n.rotation = o.rotation; n.alpha = o.alpha;
    n.flipH = o.flipH; n.flipV = o.flipV; n.blendMode = o.blendMode; n.blur = o.blur; n.grayscale = o.grayscale;
    n.brightness = o.brightness; n.contrast = o.contrast; n.hue = o.hue; n.saturation = o.saturation; n.invert = o.invert;
    n.overlayColor = o.overlayColor; n.overlayAlpha = o.overlayAlpha;
    n.bmp = o.bmp; n.origBmp = o.origBmp;
    // both layers now show this same pixel buffer — mark it shared on both
    if (o.bmp != null) { o.shared = true; n.shared = true; }
    n.rev = o.rev;   // a duplicate renders identically until edited
    n.shapeType = o.shapeType; n.cornerRadius = o.cornerRadius; n.hasFill = o.hasFill;
    n.fillType = o.fillType; n.fillColor1 = o.fillColor1; n.fillColor2 = o.fillColor2;
    n.hasStroke = o.hasStroke; n.strokeColor = o.strokeColor; n.strokeWidth = o.strokeWidth;
    // New lists, so adding or removing stops on the copy leaves the source's gradient untouched.
    n.gradientColors = new ArrayList<>(o.gradientColors); n.gradientStops = new ArrayList<>(o.gradientStops);
    n.gradientAngle = o.gradientAngle;
    n.text = o.text; n.textColor = o.textColor; n.textSize = o.textSize; n.fontPath = o.fontPath;
    n.textBold = o.textBold; n.textItalic = o.textItalic; n.textAlign = o.textAlign;
    n.letterSp = o.letterSp; n.lineSp = o.lineSp;
    // Each point gets its own two-element array; a null control entry stays null, so pts and ctrl
    // keep matching lengths.
    for (float[] p : o.pts) n.pts.add(new float[]{p[0], p[1]});
    for (float[] cp : o.ctrl) n.ctrl.add(cp == null ? null : new float[]{cp[0], cp[1]});
    n.closed = o.closed;
    n.hasShadow = o.hasShadow; n.shadowColor = o.shadowColor; n.shadowDx = o.shadowDx;
    n.shadowDy = o.shadowDy; n.shadowBlur = o.shadowBlur; n.shadowSpread = o.shadowSpread;
    n.olOn = o.olOn; n.olColor = o.olColor; n.olWidth = o.olWidth; n.olPos = o.olPos;
    n.gmOn = o.gmOn; n.gmOpacity = o.gmOpacity; n.gmColors = new ArrayList<>(o.gmColors);
    n.gmStops = new ArrayList<>(o.gmStops); n.gmShift = o.gmShift; n.gmLoop = o.gmLoop; n.gmMode = o.gmMode; n.gmAngle = o.gmAngle;
    n.warp = o.warp != null ? o.warp.clone() : null;
    n.clipBase = o.clipBase;   // mask references the pre-copy layer list; rebased in snapshot()
    return n;
  }

  // Copy ONLY the gradient-map settings from 'src' onto 'dst'.
  // Leaves everything else on dst untouched.
  public void copyGradientMap(Layer src, Layer dst) {
    // A null layer or self-copy is ignored; no undo snapshot is recorded either way.
    if (src == null || dst == null || src == dst) return;
    dst.gmOn      = src.gmOn;
    dst.gmOpacity = src.gmOpacity;
    dst.gmColors  = new ArrayList<>(src.gmColors);
    dst.gmStops   = new ArrayList<>(src.gmStops);
    dst.gmShift   = src.gmShift;
    dst.gmLoop    = src.gmLoop;
    dst.gmMode    = src.gmMode;
    dst.gmAngle   = src.gmAngle;
    // Bumping rev marks the look as changed, the same way flip does.
    dst.rev++;
  }

  // ── undo/redo: deep snapshots ──
  // a layer whose clipBase ISN'T in the current layer list means
  // nothing — strip that dangling reference when committing a snapshot
  ArrayList<Layer[]> undoStack = new ArrayList<>();
  /**
   * pushUndo empties this stack, so redo only works straight after undo with no new edit in
   * between.
   */
  ArrayList<Layer[]> redoStack = new ArrayList<>();
  /**
   * Holds a single copied layer; paste copies it again, so repeated pastes produce independent
   * layers.
   */
  Layer[] clipboard = null;

  /**
   * Runs two passes because a clipBase can point at a layer that has not been copied yet. If live
   * layer 3 clips to live layer 1, arr[3].clipBase becomes arr[1]. A base that is missing from the
   * list becomes null.
   */
  private Layer[] snapshot() {
    Layer[] arr = new Layer[layers.size()];
    for (int i = 0; i < layers.size(); i++) arr[i] = copyLayer(layers.get(i));
    // re-point clip bases inside the snapshot to the snapshot's own layers
    for (int i = 0; i < layers.size(); i++) {
      Layer cb = layers.get(i).clipBase; int ci;
      if (cb != null && (ci = layers.indexOf(cb)) >= 0) arr[i].clipBase = arr[ci];
      else if (cb != null) arr[i].clipBase = null;
    }
    return arr;
  }
  public void pushUndo() {
    undoStack.add(snapshot());
    // Caps history at 40 steps by dropping the oldest snapshot.
    if (undoStack.size() > 40) undoStack.remove(0);
    redoStack.clear();
  }
  /**
   * The current state goes onto redo first. The popped copies then become the live layers, and
   * selection is cleared because the old selected object is not among them.
   */
  public void undo() {
    if (undoStack.isEmpty()) return;
    redoStack.add(snapshot());
    Layer[] arr = undoStack.remove(undoStack.size() - 1);
    layers.clear(); for (Layer l : arr) layers.add(l); selected = null; multi.clear();
  }
  public void redo() {
    if (redoStack.isEmpty()) return;
    // Mirrors undo: the current state is saved for undo before the redo copy becomes live.
    undoStack.add(snapshot());
    Layer[] arr = redoStack.remove(redoStack.size() - 1);
    layers.clear(); for (Layer l : arr) layers.add(l); selected = null; multi.clear();
  }

  // ── whole-layer ops ──
  public void copySelected() { if (selected != null) clipboard = new Layer[]{ copyLayer(selected) }; }
  public void paste() {
    // Pastes at a 20 px offset like duplicateSelected; copyLayer marks any shared bitmap as shared
    // on the clipboard layer too.
    if (clipboard == null || clipboard.length == 0) return; pushUndo();
    Layer n = copyLayer(clipboard[0]); n.x += 20; n.y += 20; layers.add(n); this.selected = n;
  }
  public void order(Layer l, int dir) {
    // For example, dir=1 on index 2 of 5 layers moves the layer to index 3. A move past either end
    // returns before any undo snapshot is taken.
    int i = layers.indexOf(l), to = i + dir;   // dir>0 = front → later index
    if (to < 0 || to >= layers.size()) return;
    pushUndo(); layers.remove(i); layers.add(to, l);
  }
  public void flip(boolean horizontal) {
    if (selected == null) return; pushUndo();
    if (horizontal) selected.flipH = !selected.flipH; else selected.flipV = !selected.flipV;
    // Rotation 30 becomes -30, then +360 gives 330, then %360 gives 330; 0 stays 0.
    selected.rotation = ((-selected.rotation) % 360 + 360) % 360;   // mirroring reverses the rotation direction
    selected.rev++;   // the look changed — flush cached rasters
  }
  public void alignCenter(boolean horizontal) {
    if (selected == null) return;
    // With no artboards the method returns before pushing undo.
    if (artboards.isEmpty()) return; pushUndo();
    Artboard ab = selectedArtboard != null ? selectedArtboard : artboards.get(0);
    // Integer division rounds toward zero: with ab.x=0, ab.w=800 and selected.w=301, x becomes
    // 499/2=249.
    if (horizontal) selected.x = ab.x + (ab.w - selected.w) / 2;   // center horizontally on the artboard
    else            selected.y = ab.y + (ab.h - selected.h) / 2;   // center vertically on the artboard
  }
  public void mergeDown() {
    if (selected == null) return;
    // Returns when the selection is the bottom layer (index 0) or is not in the list (index -1).
    int i = layers.indexOf(selected); if (i <= 0) return;
    pushUndo();
    Layer below = layers.get(i - 1), top = selected;

    // Render the two layers into a bitmap at high quality.
    float s = hqScale(width, height);
    // Each side is at least 1 px, so a zero canvas or scale still yields a valid bitmap.
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
        Math.max(1, Math.round(width * s)), Math.max(1, Math.round(height * s)),
        android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(bmp);
    c.scale(s, s);
    // render at the high-quality scale, then restore the preview scale
    float rs = renderScale; renderScale = s;
    java.util.HashMap<Layer, android.graphics.Bitmap> texCache = new java.util.HashMap<>();
    drawLayerWithClip(c, below, texCache); drawLayerWithClip(c, top, texCache);
    renderScale = rs;
    for (android.graphics.Bitmap tb : texCache.values())   // merged into the new bitmap — recycle the temporaries
      if (tb != null && !tb.isRecycled()) tb.recycle();

    Layer m = new Layer();
    m.kind = 0;
    m.name = below.name;
    m.bmp = bmp; m.origBmp = bmp;   // same buffer for both pointers — never double-recycle
    // The merged layer covers the whole canvas from the origin, whatever the originals' bounds
    // were.
    m.x = 0; m.y = 0; m.w = width; m.h = height;   // canvas coords

    // After the set, top is still at index i, so removing i drops top and not the merged layer.
    layers.set(i - 1, m);
    layers.remove(i);
    // anything that was clipped to either original now clips to the merged image
    for (Layer l : layers) if (l.clipBase == below || l.clipBase == top) l.clipBase = m;
    selected = m; multi.clear();
  }
  public void flatten() {
    // render everything visible into one fresh bitmap layer — at roughly
    // the canvas's true pixel dimensions so we don't lose sharpness
    pushUndo();
    // Unlike flattenForPick and renderFull, no background colour is filled, so areas no layer
    // covers stay transparent.
    float s = hqScale(width, height);
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
        Math.max(1, Math.round(width * s)), Math.max(1, Math.round(height * s)),
        android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(bmp);
    c.scale(s, s);
    // drawAllLayers honours renderScale; flatten is an export, not a preview
    float rs = renderScale; renderScale = s;
    drawAllLayers(c);
    renderScale = rs;
    Layer flat = new Layer();
    flat.kind = 0; flat.name = "Flattened"; flat.bmp = bmp; flat.origBmp = bmp;
    flat.x = 0; flat.y = 0; flat.w = width; flat.h = height;   // canvas coords
    // The list is cleared and then holds only the flattened layer.
    layers.clear(); layers.add(flat); selected = flat; multi.clear();
  }
  public void rotate(int degrees) {
    if (selected == null) return; pushUndo();
    // 350+30 gives 20; 10-90 gives -80, which normalises to 280.
    selected.rotation = ((selected.rotation + degrees) % 360 + 360) % 360;
  }

  // ── layer thumbnail ──
  public Bitmap layerThumb(Layer l, int s) {
    // Both sides are s px, with a dark fill behind the content.
    Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(0xFF1A1D24);
    // Any drawing failure is swallowed, and the bitmap returns with only the background.
    try {
      if (l.bmp != null && !l.bmp.isRecycled()) {
        // For a 400×200 bitmap with s=100: min(0.25, 0.5)×0.85=0.2125, so dw=85 and dh=42 (42.5
        // truncated), centred at left 7.5 and top 29.
        float sc = Math.min(s / (float) l.bmp.getWidth(), s / (float) l.bmp.getHeight()) * 0.85f;
        int dw = (int) (l.bmp.getWidth() * sc), dh = (int) (l.bmp.getHeight() * sc);
        RectF dst = new RectF((s - dw) / 2f, (s - dh) / 2f, (s + dw) / 2f, (s + dh) / 2f);
        c.drawBitmap(l.bmp, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
      } else {
        // shapes / text / drawings: render the layer's CONTENT scaled to fit
        int lw = Math.max(1, l.w), lh = Math.max(1, l.h);
        float sc = Math.min(s / (float) lw, s / (float) lh) * 0.75f;
        c.save();
        // Centre first, then scale, then shift by -x,-y, so the layer's canvas corner maps to the
        // thumbnail's centred origin.
        c.translate((s - lw * sc) / 2f, (s - lh * sc) / 2f);
        c.scale(sc, sc);
        c.translate(-l.x, -l.y);   // to layer-local coords
        drawContent(c, l, null);
        c.restore();
      }
    } catch (Exception ignored) {}
    return bmp;
  }

  // ── canvas → bitmap (pick) ──
  // flatten the whole canvas (background + all visible layers) into one bitmap
  public Bitmap flattenForPick() {
    // Drawn at full canvas size and renderScale 1 with the canvas colour underneath, ignoring
    // artboards.
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    Paint p = new Paint(); p.setColor(canvasColor);
    c.drawRect(0, 0, width, height, p);
    float rs = renderScale; renderScale = 1f;
    drawAllLayers(c);
    renderScale = rs;
    return bmp;
  }

  // ── EXPORT: render any (bitmaps + artboard backgrounds + shapes/text) to files ──
  private Bitmap renderFull(float scale, Artboard ab) {
    // canvas mode renders full width × height; artboard mode crops to the
    // artboard's w×h (so each export is exactly one board's size).
    int W = ab != null ? ab.w : width, H = ab != null ? ab.h : height;
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(W * scale)), Math.max(1, Math.round(H * scale)), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.scale(scale, scale);
    if (ab != null) {
      // Moves the board's corner at (ab.x, ab.y) to the bitmap origin, so content outside the
      // board is cropped.
      c.translate(-ab.x, -ab.y);
      Paint bg = new Paint(); bg.setColor(ab.color);
      c.drawRect(0, 0, W, H, bg);
    } else {
      Paint bg = new Paint(); bg.setColor(canvasColor);
      c.drawRect(0, 0, W, H, bg);
    }
    // Drawing scale is floored at 0.05 (a scale of 0.01 draws at 0.05), and finally restores
    // renderScale even if drawing throws.
    float rs = renderScale; renderScale = Math.max(0.05f, scale);
    try { drawAllLayers(c); } finally { renderScale = rs; }
    return bmp;
  }
  // single-board export (canvas mode, or artboard mode — first board only)
  public void exportBitmap(OutputStream os, Bitmap.CompressFormat fmt, float scale) throws IOException {
    // With no artboards this renders the whole canvas with canvasColor behind it.
    Artboard ab = artboards.isEmpty() ? null : artboards.get(0);
    Bitmap bmp = renderFull(scale, ab);
    // Quality 95 applies to lossy formats; PNG ignores it. The stream is left open for the caller.
    bmp.compress(fmt, 95, os);
    bmp.recycle();
  }
  // multi-board export (ZIP): renders EVERY artboard at its own bounds
  public void exportBitmapZip(OutputStream os, Bitmap.CompressFormat fmt, String baseName, float scale) throws IOException {
    // Closing the ZipOutputStream at the end also closes os; with no artboards the ZIP has no
    // entries.
    ZipOutputStream zos = new ZipOutputStream(os);
    for (int i = 0; i < artboards.size(); i++) {
      Bitmap bmp = renderFull(scale, artboards.get(i));
      // Each board is compressed into memory and its bitmap recycled before the entry is written.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      bmp.compress(fmt, 95, bo);
      bmp.recycle();
      String ext = fmt == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png";
      // Entries are numbered from 1, for example "poster_2.png" for the second board; any format
      // other than JPEG gets the .png extension.
      String entry = baseName + "_" + (i + 1) + ext;
      zos.putNextEntry(new ZipEntry(entry));
      zos.write(bo.toByteArray());
      zos.closeEntry();
    }
    zos.close();
  }

  // PDF — one page per artboard
  public void exportPdf(OutputStream os, float scale) throws IOException {
    // The PDF gets one page per artboard, sized to the scaled board with page numbers starting at
    // 1. renderScale is set once for every page and restored in finally.
    android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
    float rs = renderScale; renderScale = Math.max(0.05f, scale);
    try {
      for (int i = 0; i < artboards.size(); i++) {
        Artboard ab = artboards.get(i);
        int pw = Math.max(1, Math.round(ab.w * scale));
        int ph = Math.max(1, Math.round(ab.h * scale));
        android.graphics.pdf.PdfDocument.PageInfo info = new android.graphics.pdf.PdfDocument.PageInfo.Builder(pw, ph, i + 1).create();
        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(info);
        Canvas c = page.getCanvas();
        c.scale(scale, scale);
        c.translate(-ab.x, -ab.y);
        Paint bg = new Paint(); bg.setColor(ab.color);
        c.drawRect(0, 0, ab.w, ab.h, bg);
        drawAllLayers(c);
        pdf.finishPage(page);
      }
    } finally { renderScale = rs; }
    // The document is written only after every page has been drawn without an exception.
    pdf.writeTo(os);
    pdf.close();
  }

  // ── PROJECT LIBRARY ──
  // thumbPath null = no thumbnail
  public static class ProjectMeta {
    /**
     * id is the project's folder name; modified is a millisecond timestamp used for sorting.
     */
    public String id, name; public long modified; public String thumbPath;
    public ProjectMeta(String id, String name, long modified, String thumb) {
      this.id = id; this.name = name; this.modified = modified; this.thumbPath = thumb;
    }
  }

  /**
   * listProjects calls listFiles on this directly, so it has to be set first.
   */
  File projectsDir;

  public ArrayList<ProjectMeta> listProjects() {
    ArrayList<ProjectMeta> out = new ArrayList<>();
    // listFiles returns null when the path is not a readable directory, and an empty list results.
    File[] dirs = projectsDir.listFiles();
    if (dirs == null) return out;
    for (File d : dirs) {
      if (!d.isDirectory()) continue;
      File meta = new File(d, "meta.json");
      // Folders without meta.json are skipped, and metadata that fails to read or parse is skipped
      // silently.
      if (!meta.exists()) continue;
      try {
        JSONObject o = new JSONObject(readText(meta));
        File t = new File(d, "thumb.png");
        // A missing name becomes "Untitled", and a missing timestamp falls back to the folder's
        // last-modified time.
        out.add(new ProjectMeta(d.getName(), o.optString("name", "Untitled"),
          o.optLong("modified", d.lastModified()),
          t.exists() ? t.getAbsolutePath() : null));
      } catch (Exception ignored) {}
    }
    Collections.sort(out, new ModifiedDescComparator());
    return out;
  }

  // newest first
  class ModifiedDescComparator implements java.util.Comparator<ProjectMeta> {
    /**
     * The arguments are reversed for descending order: a=100 and b=200 gives compare(200, 100) >
     * 0, so b sorts first. Long.compare avoids the overflow that subtraction could cause.
     */
    public int compare(ProjectMeta a, ProjectMeta b) { return Long.compare(b.modified, a.modified); }
  }
}
