/*
 * Holds the editable state of a multi-artboard image editor and the operations on it: layers,
 * artboards, selection, undo and redo snapshots, clipboard, animation frames and user fonts.
 * Artboards sit in document coordinates, and recalcBounds shifts artboards and layers out of
 * negative space before it sets width and height to their bounding frame. Font files are copied
 * into app storage and listed in a JSON index, and typefaces are cached by path. Each layer is
 * drawn by drawLayerRaw with rotation and flip about its centre, then through plain content or the
 * effects path. Layers with a clip base are masked by a bitmap composite of that base, built once
 * per pass.
 */
package com.tellerix.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * addArtboard, removeArtboard, layoutArtboards and resize call pushUndo before they change
 * anything, so each of them can be undone as a single step.
 */
class EditorCore2 {

  // ---------- Artboard ----------
  /**
   * Board placed in canvas coordinates; the constructor leaves x and y at 0, and exports translate
   * by -x,-y and crop to w×h so the board's corner lands at the output origin.
   */
  public static class Artboard {
    /**
     * Position is in document coordinates, and color is the fill that drawArtboards paints under
     * the layers.
     *
     * ARGB background filled behind the layers when this board is exported; -1 has every bit set,
     * which is opaque white.
     *
     * The constructor sets only name, size and color, so x and y start at 0 until set.
     *
     * Artboards default to opaque white and are placed at x=0, y=0 until these fields are set.
     */
    public String name; public int x=0,y=0,w,h; public int color=0xffffffff;
    public Artboard(String n,int W,int H){name=n;w=W;h=H;}
  }

  // ---------- Font ----------
  public static class FontInfo {
    public String name, path;
    public FontInfo(String n,String p){name=n;path=p;}
  }

  // ---------- Animation frame ----------
  /**
   * `thumb` is cached and reused until `dirty` is set again by a commit.
   */
  public static class Frame {
    public Bitmap thumb;
    /**
     * Starts as an empty array rather than null, so code can iterate over the layers of a fresh
     * frame without a check.
     *
     * Starts as an empty array, and dirty starts true.
     */
    public Layer[] layers = new Layer[0];
    public int delay = 100;
    public boolean dirty = true;
  }

  // ---------- Constants ----------
  public static final int KIND_IMAGE = 0, KIND_SHAPE = 1, KIND_TEXT = 2, KIND_VECTOR = 3;
  public static final int LQ_PUSH = 0, LQ_BLOAT = 1, LQ_PUCKER = 2, LQ_TWIRL = 3, LQ_RECON = 4;
  public static final int SEL_RECT = 0, SEL_ELLIPSE = 1, SEL_TRI = 2, SEL_PATH = 3;
  public static final int STROKE_DRAW = 0, STROKE_ERASE = 1;
  public static final int WARP_N = 4;
  public static final int WARP_RN = 16;
  public static final String[] WARP_NAMES = { "Flat (reset)", "Arc", "Bulge", "Flag", "Wave", "Squeeze", "Twist" };
  public static final String[] BLEND_NAMES = { "Normal", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "Add" };
  public static final String[] GM_NAMES = { "B&W", "Sepia", "Sunset", "Ocean", "Neon", "Fire", "Pink Duotone" };
  /**
   * Each row lines up by index with GM_NAMES. Rows hold two to four packed ARGB colours, so code
   * must not assume a fixed stop count.
   */
  public static final int[][] GM_COLORS = {
    { -16777216, -1 },
    { -13952498, -4617378, -3626 },
    { -13825191, -1555601, -11413 },
    { -16770246, -14776091, -5051406 },
    { -15073229, -16718337, -65307 },
    { -16777216, -4776932, -24576, -1 },
    { -15002524, -36939 }
  };

  // ---------- State ----------
  /**
   * New layers are appended at the end, and clipSelected treats lower indices as the layers
   * beneath.
   *
   * Drawing order: index 0 is the lowest layer and the last index the topmost, which hitAt and
   * mergeSelected rely on.
   */
  // Project data
  /**
   * Stacking order of the document; scatter inserts its copies at the indices directly after the
   * source layer.
   */
  public ArrayList<Layer> layers = new ArrayList<>();
  /**
   * After either load the first artboard becomes selectedArtboard, and saveProject renders the
   * thumbnail from it.
   */
  public ArrayList<Artboard> artboards = new ArrayList<>();
  /**
   * The single focus layer, separate from the multi set. newDocument resets it to null.
   *
   * Target of the stroke, restore and cut methods; drawStroke and finishPen can replace it with
   * a layer they create.
   *
   * May be null; merge, fill and lift operations replace it with the layer they create.
   *
   * Target of the single-layer operations; while it is null those operations return without doing
   * anything.
   *
   * Set to null at the end of every load, because the loaded layers are new objects.
   */
  public Layer selected = null;                         // focus element
  /**
   * Read only by alignCenter, which falls back to the first artboard while this is null.
   */
  public Artboard selectedArtboard = null;
  /**
   * recalcBounds recomputes these as the largest right and bottom artboard edge, never below 1.
   * resize sets them directly instead.
   *
   * Document size in doc units; selectAll, fillSelection and selectionToNewLayer use it as the
   * canvas bounds.
   */
  // ── canvas artboard ──
  public int width = 800, height = 600;                 // bounding frame of all artboards
  public int canvasColor = -1;
  /**
   * While null, the next saveProject creates an id from the clock; after a save or loadProject
   * it keeps that id, so later saves overwrite the same directory. load(InputStream) leaves it
   * unchanged.
   */
  public String currentProjectId = null;
  /**
   * Upper limit on the scale of the effects scratch buffer in fxGeom.
   *
   * The rendering operations here overwrite this while they draw and put the caller's value back
   * in their finally blocks.
   */
  // multi-selection
  /**
   * Scale used while layers are drawn; `renderArray` changes it only for the duration of one
   * render.
   *
   * areaMask replaces this value while it renders and restores it afterwards in a finally block.
   */
  public float renderScale = 1f;
  /** 为 true 时表示正在把图层内容烘进特效缓存位图 */
  /**
   * When true, drawImage skips the layer's color adjustment matrix.
   */
  private boolean inFx = false;

  // ---------- Multi-select (set of selected layers) ----------
  /**
   * undo, redo, mergeDown and flatten clear this set because they replace the layer objects it
   * would refer to.
   */
  // Selection state
  /**
   * scatter replaces this set with its copies before calling mergeSelected to group them.
   */
  public HashSet<Layer> multi = new HashSet<>();
  // ---------- Selection ----------
  /**
   * The fill, cut, lift and contains operations check this first; clearing it leaves the shape
   * and coordinates in place.
   */
  // kinds: 0 rect, 1 ellipse, 2 triangle, 3 custom path (selCustom).
  /**
   * Both loaders set this to false and set selCustom to null, so no selection outlives a load.
   *
   * When false, scatter's marquee mode returns -1 before taking any undo snapshot.
   */
  public int selShape = SEL_RECT; public boolean hasSel = false;
  /**
   * Bounds of the active selection, read together with selShape and hasSel. newDocument clears
   * hasSel and selCustom but leaves these numbers as they are.
   */
  public float selX, selY, selW, selH;
  /**
   * Read only when selShape is 3; set by setSelPath and shifted by moveSelTo.
   */
  public Path selCustom = null;     // custom selection path
  // SELECTION FEATHER (px) + whether CUT/Delete/New-Layer work across ALL
  // unlocked layers (deep cut) or only the active one. Defaults feather 0,
  // deep ON.
  public int selFeather = 0;        // selection edge softness
  public boolean selAllLayers = true;

  // ---------- Undo ----------
  // History
  /**
   * scatter takes the last entry to be the snapshot its own pushUndo call just added, and
   * removes that entry when it places nothing and rasterized no source.
   */
  ArrayList<Step> undoStack = new ArrayList<>(); // snapshots
  /**
   * pushUndo empties this stack, so redo only works straight after undo with no new edit in
   * between.
   *
   * Each entry is a Step; both loaders clear both stacks, and saveProject writes neither to disk.
   */
  ArrayList<Step> redoStack = new ArrayList<>();
  /** One undo step: copies of the layers and the artboards, and the document size. */
  static class Step { Layer[] layers; Artboard[] boards; int width, height; }
  /**
   * Holds a single copied layer; paste copies it again, so repeated pastes produce independent
   * layers.
   */
  Layer[] clipboard = null;

  /**
   * Keyed by font file path. Only successful loads are stored, so a path that fails is tried again
   * on every call.
   */
  HashMap<String, Typeface> tfCache = new HashMap<>();

  /**
   * Default factor passed as q by rasterizeLayer, so a layer w doc pixels wide becomes about
   * w*hq bitmap pixels, e.g. 400 becomes 800 at hq 2.
   *
   * Multiplier read by hqScale; values below 1 are treated as 1.
   *
   * Passed as the third argument of `rasterizeLayerQ` when a non-bitmap layer is converted for
   * pixel edits.
   *
   * Passed to rasterizeLayerQ as the quality level when scatter has to rasterize a kind 3
   * source.
   */
  public int hq = 2;

  // ---------- Animation ----------
  /**
   * Empty means no animation. saveProject commits and writes frames only when the list is
   * non-empty.
   */
  public ArrayList<Frame> frames = new ArrayList<>();
  /**
   * Index into frames. newDocument resets it to 0 together with clearing frames.
   *
   * Index into frames; loadProject clamps it to 0 through frames.size()-1.
   */
  public int curFrame = 0;
  /**
   * Reset to false by both loaders and restored from meta.json only when frames were saved.
   */
  public boolean animMode = false;
  /**
   * Defaults to 100, the same as each Frame's delay, and is saved and restored only together
   * with frames.
   */
  // playback delay
  public int animDelay = 100;
  public boolean onion = true;
  /**
   * 51 of 255 draws neighbouring frames at about 20% opacity.
   */
  // 0..255
  public int onionAlpha = 51;
  /**
   * Read-only copy of the selected layer's pixels taken by `cloneBegin`; any earlier copy is
   * recycled before it is replaced.
   *
   * Source image for cloneStroke, which does nothing while this is null or recycled; cloneEnd
   * recycles it and clears it.
   */
  private Bitmap cloneSnap = null;

  /**
   * All three locations live under the app's private files directory.
   *
   * listProjects calls listFiles on this directly, so it has to be set first.
   */
  Context ctx; File fontsDir; File fontsIndexFile; File projectsDir;

  /**
   * mkdirs is harmless when the directories already exist, and its result is not checked.
   */
  public EditorCore2(Context c) { ctx = c; fontsDir = new File(ctx.getFilesDir(), "fonts"); fontsDir.mkdirs(); fontsIndexFile = new File(ctx.getFilesDir(), "fonts.json"); projectsDir = new File(ctx.getFilesDir(), "projects"); projectsDir.mkdirs(); }


  public File projectsDir(){ return projectsDir; }

  /**
   * readLine drops line terminators, so every line, the last one included, comes back ending in a
   * single '\n'. CRLF input is normalised this way.
   */
  public static String readText(File f) throws IOException { try (BufferedReader br = new BufferedReader(new FileReader(f))) { StringBuilder sb = new StringBuilder(); String l; while ((l = br.readLine()) != null) sb.append(l).append('\n'); return sb.toString(); } }


  // ============================================================
  // User Fonts (registered font files)
  // ============================================================
  public ArrayList<FontInfo> listFonts(){ ArrayList<FontInfo> out = new ArrayList<>(); if (fontsIndexFile.exists()){ try { JSONArray arr = new JSONArray(readText(fontsIndexFile)); for(int i=0;i<arr.length();i++){ JSONObject jo = arr.getJSONObject(i); FontInfo f = new FontInfo(jo.getString("name"), jo.getString("path")); if (new File(f.path).exists()) out.add(f); } } catch (Exception ignored) {} } return out; }



  /**
   * Any character other than a letter, digit, underscore or hyphen becomes '_', so "My Font!"
   * becomes "My_Font_". The millisecond suffix keeps repeated names apart. The index is rebuilt
   * from listFonts, which drops entries whose files are gone, so registering also prunes stale
   * entries. A failed index write is swallowed, and the copied file stays on disk.
   */
  public void registerFont(String name, InputStream in, String ext) throws IOException { String safe = name.replaceAll("[^a-zA-Z0-9_-]","_"); String fname = safe + "_" + System.currentTimeMillis() + "." + ext; File dst = new File(fontsDir, fname); try (FileOutputStream out = new FileOutputStream(dst)) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); } ArrayList<FontInfo> list = listFonts(); list.add(new FontInfo(name, dst.getAbsolutePath())); try { JSONArray arr = new JSONArray(); for (FontInfo f : list){ JSONObject jo = new JSONObject(); jo.put("name", f.name); jo.put("path", f.path); arr.put(jo); } try (FileWriter fw = new FileWriter(fontsIndexFile)) { fw.write(arr.toString()); } } catch (Exception ignored) {} }


  /**
   * A null or empty path returns the default sans-serif face without touching the cache. A load
   * failure falls back to the same face.
   */
  public Typeface getTypeface(String path){ if (path == null || path.isEmpty()) return Typeface.create("sans-serif", Typeface.NORMAL); if (tfCache.containsKey(path)) return tfCache.get(path); try { Typeface tf = Typeface.createFromFile(path); tfCache.put(path, tf); return tf; } catch (Exception e){ return Typeface.create("sans-serif", Typeface.NORMAL); } }


  // ============================================================
  // Multi-artboard document
  // ============================================================
  public void newDocument(String name, int w, int h) { width = w; height = h; layers.clear(); artboards.clear(); undoStack.clear(); redoStack.clear(); multi.clear(); hasSel = false; selCustom = null; frames.clear(); curFrame = 0; animMode = false; Artboard a = new Artboard(name, w, h); artboards.add(a); selectedArtboard = a; selected = null; currentProjectId = null; }


  /**
   * The new board goes 40 units to the right of the last board in the list, top-aligned with it. A
   * last board at x=0 with w=800 puts the new one at x=840. It is named from the list size plus
   * one and becomes selected.
   */
  public void addArtboard(int w, int h) { pushUndo(); int nx = 0, ny = 0; if (!artboards.isEmpty()) { Artboard last = artboards.get(artboards.size() - 1); nx = last.x + last.w + 40; ny = last.y; } Artboard a = new Artboard("Artboard " + (artboards.size() + 1), w, h); a.x = nx; a.y = ny; artboards.add(a); selectedArtboard = a; recalcBounds(); }


  /**
   * If the removed board was selected, selection moves to the first remaining board, or to null.
   * With no boards left, recalcBounds returns early and width and height keep their old values.
   */
  public void removeArtboard(Artboard a) { pushUndo(); artboards.remove(a); if (selectedArtboard == a) selectedArtboard = artboards.isEmpty() ? null : artboards.get(0); recalcBounds(); }

  // Arrange the artboards in order into a grid (rows x cols) with gaps. Keeps sizes;
  // each row is as tall as its tallest artboard.
  public void layoutArtboards(int rows, int cols, int gapX, int gapY) { pushUndo(); int idx = 0, y = 0; for (int row = 0; row < rows && idx < artboards.size(); row++) { int x = 0, rowH = 0; for (int col = 0; col < cols && idx < artboards.size(); col++) { Artboard a = artboards.get(idx++); a.x = x; a.y = y; x += a.w + gapX; rowH = Math.max(rowH, a.h); } y += rowH + gapY; } recalcBounds(); }


  /**
   * Only a negative minimum triggers a shift, and layers move by the same amount so they stay
   * aligned with their boards. With boards at x=-100 (w=300) and x=250 (w=200), mx=-100, so
   * everything moves 100 right and width becomes 450+100=550. A positive minimum is not shifted,
   * so any gap before the first board counts toward width.
   */
  public void recalcBounds() { if (artboards.isEmpty()) return; int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, Mx = Integer.MIN_VALUE, My = Integer.MIN_VALUE; for (Artboard a : artboards) { mx = Math.min(mx, a.x); my = Math.min(my, a.y); Mx = Math.max(Mx, a.x + a.w); My = Math.max(My, a.y + a.h); } if (mx < 0) { for (Artboard a : artboards) a.x -= mx; for (Layer l : layers) l.x -= mx; Mx -= mx; } if (my < 0) { for (Artboard a : artboards) a.y -= my; for (Layer l : layers) l.y -= my; My -= my; } width = Math.max(1, Mx); height = Math.max(1, My); }


  /**
   * Scans from the end of the list, so where boards overlap the one drawn last (topmost) wins.
   * Edges count as inside.
   */
  public Artboard getArtboardAt(float docX, float docY) { for (int i = artboards.size() - 1; i >= 0; i--) { Artboard a = artboards.get(i); if (docX >= a.x && docX <= a.x + a.w && docY >= a.y && docY <= a.y + a.h) return a; } return null; }

  /**
   * Only the first artboard takes the new size. Width and height are set directly and are not
   * recomputed from all the boards.
   */
  public void resize(int w, int h) { pushUndo(); width = w; height = h; if (!artboards.isEmpty()) { artboards.get(0).w = w; artboards.get(0).h = h; } }

  /**
   * Fills in list order, so later boards cover earlier ones where they overlap.
   */
  public void drawArtboards(Canvas c) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); for (Artboard a : artboards) { p.setStyle(Paint.Style.FILL); p.setColor(a.color); c.drawRect(a.x, a.y, a.x + a.w, a.y + a.h, p); } }

  // ============================================================
  // Rendering
  // ============================================================
  // Render every layer of the document.
  public void drawAllLayers(Canvas c) { drawLayerArray(c, layers); }

  // Layer draw supporting clipping to its clip base layer.
  private void drawLayerWithClip(Canvas c, Layer l, HashMap<Layer, Bitmap> mcache) { if (l == null || !l.visible) return; if (l.clipBase == null) { drawLayerRaw(c, l); return; } Bitmap mask = getMaskFor(l.clipBase, mcache); if (mask == null) { drawLayerRaw(c, l); return; } int saved = c.saveLayer(0, 0, width, height, null); drawLayerRaw(c, l); Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG); mp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); c.drawBitmap(mask, 0, 0, mp); c.restoreToCount(saved); }

  // Composite of the clip target (itself clipped) at canvas coords.
  private Bitmap getMaskFor(Layer target, HashMap<Layer, Bitmap> mcache) { if (mcache.containsKey(target)) return mcache.get(target); Bitmap mb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas mc = new Canvas(mb); drawLayerWithClip(mc, target, mcache); mcache.put(target, mb); return mb; }

  /**
   * Both transforms pivot on the layer centre. Because the scale is concatenated after the
   * rotation, content is mirrored first and then rotated. needsFx picks between the effects path
   * and plain drawing, and restoreToCount removes both transforms before the next layer.
   */
  public void drawLayerRaw(Canvas c, Layer l) { if (l == null || !l.visible) return; int save = c.save(); float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f; if (l.rotation != 0) c.rotate(l.rotation, cx, cy); if (l.flipH || l.flipV) { c.scale(l.flipH ? -1f : 1f, l.flipV ? -1f : 1f, cx, cy); } if (needsFx(l)) drawFx(c, l); else drawContent(c, l, null); c.restoreToCount(save); }


  // Does this layer use any effect that needs the FX render path?
  private boolean needsFx(Layer l) { return l.olOn || l.hasShadow || l.gmOn || l.blur>0 || l.invert || l.hue != 0 || l.saturation != 0 || l.blendMode != 0 || l.overlayAlpha > 0 && l.overlayColor != 0 || l.kind != KIND_IMAGE && (l.grayscale > 0 || l.brightness != 0 || l.contrast != 0); }


  // Padding the FX effects need around the layer bounds, and the scale of the FX buffer.
  private float[] fxGeom(Layer l) { float pad = 4; if (l.olOn) pad += l.olWidth + 2; if (l.hasShadow) { double off = Math.sqrt((double) l.shadowDx * l.shadowDx + (double) l.shadowDy * l.shadowDy) + (double) l.shadowSpread + (double) l.shadowBlur * 2 + 2; pad = (float) (pad + off); } if (l.blur > 0) pad += l.blur * 0.75f + 2; if (l.warp != null) { RectF wb = warpRect(l); float over = Math.max(Math.max(l.x - wb.left, wb.right - (l.x + l.w)), Math.max(l.y - wb.top, wb.bottom - (l.y + l.h))); if (over > 0) pad += over + 2; } pad = Math.min(pad, 1500f);
    // Bound the scratch bitmap by total pixels; the scale never exceeds renderScale.
    final float MAX_FX_PIXELS = 1_600_000f;
    // Layer size is floored at 1 so that a zero-size layer still yields a positive area. For a
    // 200x100 layer with pad 10 this gives 220x120, or 26400 pixels.
    float totalW = Math.max(1, l.w) + 2 * pad, totalH = Math.max(1, l.h) + 2 * pad;
    // The scale is chosen so the total area stays within the pixel budget. For 26400 pixels that
    // is sqrt(1600000/26400) ≈ 7.78, so renderScale governs unless it is larger.
    float fxScale = Math.min(renderScale, (float) Math.sqrt(MAX_FX_PIXELS / ((double) totalW * totalH)));
    // The 0.03 floor takes precedence over the budget. A very large padded layer can therefore get
    // a buffer bigger than MAX_FX_PIXELS.
    float fxEff = fxScale < 0.03f ? 0.03f : fxScale;
    // Index 0 is the padding rounded up to whole pixels, and index 1 is the buffer scale.
    return new float[] { (float) Math.ceil(pad), fxEff }; }


  // Cache key: only changes when something that affects the finished FX image changes.
  private String fxKey(Layer l, float scale, int pad) { StringBuilder sb = new StringBuilder(); sb.append(l.kind).append('|').append(l.w).append('x').append(l.h).append('|').append(l.rev).append('|').append(System.identityHashCode(l.bmp)).append('|').append(Math.round(scale * 1000)).append('|').append(pad).append('|').append(l.text).append(l.textSize).append(l.textColor).append(l.fontPath).append(l.textBold).append(l.textItalic).append(l.textAlign).append(l.letterSp).append(l.lineSp).append('|').append(l.shapeType).append(l.cornerRadius).append(l.hasFill).append(l.fillType).append(l.fillColor1).append(l.fillColor2).append(l.hasStroke).append(l.strokeColor).append(l.strokeWidth).append(l.gradientColors).append(l.gradientStops).append(l.gradientAngle).append('|').append(l.pts.size()).append(l.closed).append('|').append(l.grayscale).append(',').append(l.brightness).append(',').append(l.contrast).append(',').append(l.hue).append(',').append(l.saturation).append(',').append(l.invert).append(',').append(l.blur).append('|').append(l.overlayColor).append(',').append(l.overlayAlpha).append('|').append(l.olOn).append(l.olColor).append(',').append(l.olWidth).append(',').append(l.olPos).append('|').append(l.hasShadow).append(l.shadowColor).append(',').append(l.shadowDx).append(',').append(l.shadowDy).append(',').append(l.shadowBlur).append(',').append(l.shadowSpread).append('|').append(l.gmOn).append(l.gmOpacity).append(l.gmColors).append(l.gmStops).append(',').append(l.gmShift).append(',').append(l.gmLoop).append(',').append(l.gmMode).append(',').append(l.gmAngle).append('|').append(Arrays.hashCode(l.warp)); if (l.hasShadow) sb.append('|').append(l.rotation).append(l.flipH).append(l.flipV); return sb.toString(); }

    /*
     * Bakes a layer's effects into one cached bitmap and draws it onto a canvas. drawFx compares a key
     * from fxKey with the key stored in the layer's Fx and calls buildFx only when they differ.
     * buildFx renders the content into a padded, scaled bitmap and runs colour adjust, box blur,
     * gradient map, colour overlay, outline and drop shadow on it in that order. The helpers are
     * static per-pixel routines: a chamfer distance transform behind alpha dilate and erode, a
     * running-sum box blur, tinted mask building and a 256-entry gradient lookup table.
     */
    /** 图层特效管线：调色、模糊、渐变映射、色彩混合、描边、阴影。 */

    /**
     * Holds a cached effect bitmap together with the key it was built for, so a later draw can
     * tell whether the cache is stale.
     */
    /* ============ data ============ */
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
        if (L.blendMode == 1) pp.setBlendMode(BlendMode.MULTIPLY);
        else if (bm != null) pp.setXfermode(new PorterDuffXfermode(bm));
        // The cache covers the layer rect grown by p on every side and is sc times larger, so the
        // null source rect scales it back down into that area.
        c.drawBitmap(L.fx.bmp, (Rect) null, new RectF(L.x - p, L.y - p, L.x + L.w + p, L.y + L.h + p), pp);
    }

    /**
     * Maps a stored blend id to a Porter-Duff mode; 0 and any unknown id return null, which leaves
     * the paint on normal source-over drawing. drawFx draws id 1 with BlendMode.MULTIPLY instead,
     * which keeps what lies below where the layer is transparent.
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
                // The blurred alpha already holds the colour's alpha from colorMask, so the paint
                // takes the colour opaque.
                tp.setColor(L.shadowColor | 0xFF000000);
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
        for (int i = 0; i < n; i++) s.add(n <= 1 ? 0f : (float) i / (n - 1));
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

    /*
     * Renders editor layers onto a Canvas and edits layer bitmaps at the pixel level. drawContent
     * picks a drawer by layer kind: image, shape, text or vector path. Passing a non-null paint puts a
     * drawer in mask mode, where it draws the layer's geometry with that paint and skips its own
     * colors, fills and strokes. Image drawing otherwise applies the ColorMatrix built by adjustMatrix
     * unless inFx is set, and shapes and vectors share buildGradientShader for gradient fills.
     * gradientMap recolors a bitmap in place, own gives a layer a private mutable bitmap, and docToBmp
     * converts document points into that bitmap's pixel grid.
     */

    // In place: maps each pixel's luminance, linear position or radial distance through the palette LUT,
    // then blends toward the mapped color by strength (0..100).
    static void gradientMap(Bitmap bmp, ArrayList<Integer> cols, ArrayList<Float> stops, int strength, int shift, boolean loop,
                            int mode, float angleDeg, float left, float top, float rw, float rh) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // The table is indexed by t in 0..255, so it must hold at least 256 entries.
        int[] lut = buildLut(cols, stops, shift, loop);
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
                if (mode == 1) { t = (int) ((((x - scx) * ca + (y - scy) * sa) / (2f * len) + .5f) * 255); }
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
            case KIND_IMAGE: drawImage(c, L, color); break;
            case KIND_SHAPE: drawShape(c, L, color); break;
            case KIND_TEXT: drawText(c, L, color); break;
            case KIND_VECTOR: drawVector(c, L, color); break;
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
        if (L.warp != null) c.drawBitmapMesh(L.bmp, WS, WS, warpVerts(L), 0, null, 0, p);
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



    /*
     * Holds a layered drawing document and edits layer pixels or builds new layers. The state is the
     * layer list, the selected layer, the document size and a quality factor. The stroke, cut and trim
     * methods work on the selected or given raster layer: they map document coordinates into its
     * bitmap, draw with Android canvas paints, then bump the layer's rev. Non-raster layers are first
     * baked into bitmaps by rasterizeLayerQ. removeBackground and removeColor work on pixel arrays and
     * return a new bitmap without touching any layer. pushUndo runs before cuts, real trims, undo-step
     * rasterization and pen commits, but never before the single-segment stroke methods.
     */

    // ---- live draw/erase stroke: add a segment straight onto the selected
    //      raster layer's bitmap (offscreen — no per-move canvas re-render).
    //      seg coords are doc space. mode 1 = erase (clear alpha), else paint.
    public void drawStroke(float ax, float ay, float bx, float by, int color, int wPx, int mode) {
        // Kept in a local because the paint branch may swap it for a newly created layer.
        Layer t = selected;
        if (mode == STROKE_ERASE) {     // erase cuts the selected layer in place (non-raster layers are rasterized first)
            // Erasing a non-raster layer bakes it first, with no undo step of its own; locked
            // layers are left alone.
            if (t != null && t.kind != KIND_IMAGE && !t.locked) rasterizeLayer(t, false);
            // Checked again after rasterizing, since erase only ever touches an unlocked raster
            // layer with a bitmap.
            if (t == null || t.kind != KIND_IMAGE || t.locked || t.bmp == null) return;
        } else {                         // paint draws on the selected unlocked, visible raster layer;
            // otherwise a fresh transparent "Drawing" layer is created on top.
            if (t != null && t.kind == KIND_IMAGE && !t.locked && t.visible && t.bmp != null) {
                // keep drawing on the selected raster layer
            } else {
                // The new layer bitmap is the document size times hqScale, e.g. 800x600 at a scale
                // of 2 gives 1600x1200.
                float sc = hqScale(width, height);
                int bw = Math.max(1, Math.round(width * sc)), bh = Math.max(1, Math.round(height * sc));
                Bitmap nb = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                t = new Layer();
                t.kind = KIND_IMAGE; t.name = "Drawing"; t.bmp = nb; t.origBmp = null;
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
        if (mode == STROKE_ERASE) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); else p.setColor(color);
        cv.drawLine(A[0], A[1], B[0], B[1], p);
        t.rev++;
    }

    // ---- live restore stroke: paint the layer's ORIGINAL pixels back along a
    //      stroke (offscreen, no per-move re-render). seg coords are doc space.
    public void restoreStroke(float ax, float ay, float bx, float by, int wPx) {
        // Restoring needs an origBmp to copy from, so layers without one are skipped.
        Layer t = selected;
        if (t == null || t.kind != KIND_IMAGE || t.bmp == null || t.origBmp == null || t.locked) return;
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
        // A locked layer or fewer than two points make no cut, and nothing is pushed to undo.
        if (t == null || t.locked || pts.size() < 2) return;
        // Undo is pushed before rasterizeLayer, which is called without its own step, so one undo
        // covers both the rasterization and the cut.
        pushUndo();
        // non-raster layers are rasterized first so they can be cut
        if (t.kind != KIND_IMAGE) rasterizeLayer(t, false);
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
        if (t == null || t.kind == KIND_IMAGE) return;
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
        t.kind = KIND_IMAGE; t.rev++;
        t.fx = null;
        // A layer named "Text" becomes "Text (raster)"; a null name gives "Layer (raster)".
        t.name = (t.name == null ? "Layer" : t.name) + " (raster)";
    }

    // flatten an editable TEXT layer (kind 2) into bitmap pixels, in place
    public void rasterizeText(Layer t) {
        // Only kind 2 layers are flattened here, and always with an undo step.
        if (t != null && t.kind == KIND_TEXT) rasterizeLayer(t, true);
    }

    // ====================================================================
    //  TRIM TRANSPARENT — crop a raster layer to the bounding box of
    //  its visible pixels (drops empty margins)
    // ====================================================================
    public void trimTransparent(Layer t) { trimTransparent(t, true); }
    public void trimTransparent(Layer t, boolean undoStep) {
        if (t == null || t.kind != KIND_IMAGE || t.bmp == null) return;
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
        if (undoStep) pushUndo();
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
        ArrayList<Integer> bgList = new ArrayList<>();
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
        t.kind = KIND_VECTOR; t.name = "Vector";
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


    /*
     * Keeps an ordered list of layers, a current selection and a document size, and edits those layers
     * in place. The add methods build a layer, place it in the document, append it on top and select
     * it. Clipping links the selected layer to a visible, unclipped layer below it. Warping stores a
     * 5×5 grid of normalized control points per layer, and Catmull-Rom evaluation expands it into a
     * 17×17 vertex mesh used both for bounds and for baking into a new bitmap with drawBitmapMesh.
     * Liquify turns a drag into evenly spaced circular dabs that rewrite pixels of the selected
     * layer's bitmap. The text, warp and liquify edits bump the layer's rev counter after changing it.
     */

    public void addShape(String shape, int color) {
        pushUndo();
        Layer l = new Layer();
        l.kind = KIND_SHAPE; l.shapeType = shape; l.name = shape;
        // The shape covers the middle half of the document; for 800×600 that is x=200, y=150,
        // w=400, h=300.
        l.x = width / 4; l.y = height / 4; l.w = width / 2; l.h = height / 2;
        l.fillColor1 = color; l.hasFill = true; l.hasStroke = false;
        layers.add(l); selected = l;
    }

    public void addText(String text, int color) {
        pushUndo();
        Layer l = new Layer();
        // w and h are not set here; editTextStyle fills them in from the measured text.
        l.kind = KIND_TEXT; l.name = "Text"; l.text = text; l.textColor = color; l.textSize = 32;
        l.x = width / 4; l.y = height / 2; // 너비는 글자 크기에 맞춤(컨테이너 없음)
        editTextStyle(l); // w,h 자동 계산
        layers.add(l); selected = l;
    }

    public void addImage(Bitmap bmp, String name) {
        pushUndo();
        Layer l = new Layer();
        l.kind = KIND_IMAGE; l.name = name; l.bmp = bmp; l.origBmp = bmp;
        // Fits the bitmap inside 90% of the document and never enlarges it; a 2000×1000 bitmap in
        // 800×600 gets min(720/2000, 540/1000)=0.36, so it becomes 720×360.
        float s = Math.min(1f, Math.min(width * 0.9f / bmp.getWidth(), height * 0.9f / bmp.getHeight()));
        l.w = Math.max(8, Math.round(bmp.getWidth() * s)); l.h = Math.max(8, Math.round(bmp.getHeight() * s));
        // Centres the scaled box, so the 720×360 example lands at x=40, y=120.
        l.x = (width - l.w) / 2; l.y = (height - l.h) / 2;
        layers.add(l); selected = l;
    }

    //region 클리핑 마스크
    /** 선택 레이어를 아래쪽의 가장 가까운 보이는 레이어의 알파(클리핑 베이스)로 제한. 아래에 베이스가 없으면 무시 */
    public void clipSelected() {
        if (selected == null) return;
        int i = layers.indexOf(selected);
        // An index of -1 (not in the list) or 0 (bottom layer) leaves nothing below to clip to.
        if (i <= 0) return;
        Layer base = null;
        // Walks downward and stops at the first layer that is visible and not itself clipped;
        // hidden and clipped layers in between are passed over.
        for (int j = i - 1; j >= 0; j--) { Layer b = layers.get(j); if (b.visible && b.clipBase == null) { base = b; break; } }
        if (base == null) return;
        // pushUndo is reached only once a base exists, so a call that changes nothing does not
        // reach it.
        pushUndo();
        selected.clipBase = base;
    }

    /** 선택 레이어의 클리핑 해제 */
    public void releaseClip() {
        if (selected == null || selected.clipBase == null) return;
        pushUndo();
        selected.clipBase = null;
    }
    //endregion

    /** 텍스트 레이어의 글꼴/크기/자간/행간을 지금 값으로 다시 적용해 w/h 갱신 + rev++(캐시 무효화) */
    public void editTextStyle(Layer l) {
        if (l == null || l.text == null) return;
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        applyTextStyle(tp, l);
        Paint.FontMetrics fm = tp.getFontMetrics();
        // Line height is the font's ascent-to-descent span plus 2 px, scaled by lineSp as a
        // percentage with a floor of 50; a 38 px span at lineSp 150 gives 60, and lineSp 20 is
        // treated as 50, giving 20.
        float lineH = (fm.descent - fm.ascent + 2f) * Math.max(50, l.lineSp) / 100f;
        // String.split drops trailing empty strings, so "a\n" counts as one line, while "" still
        // yields one empty line.
        String[] lines = l.text.split("\n");
        float maxW = 0;
        for (String L : lines) maxW = Math.max(maxW, tp.measureText(L));
        // Width is the widest line rounded up plus 4, so every text layer is at least 4×4.
        l.w = Math.max(4, (int) Math.ceil(maxW) + 4);      // 여백 4px
        l.h = Math.max(4, (int) Math.ceil(lineH * lines.length) + 4);
        l.rev++;
    }

    //region 드래그 워핑 (5×5 제어점 메시, 0..1 정규 좌표)
    public static final int WG = 5;
    /**
     * Point (i, j) sits at (i/4, j/4), stored as interleaved x,y at index (j*5+i)*2.
     */
    public static float[] warpIdentity() {
        float[] g = new float[WG * WG * 2];
        for (int j = 0; j < WG; j++) for (int i = 0; i < WG; i++) {
            g[(j * WG + i) * 2] = i / (float) (WG - 1);
            g[(j * WG + i) * 2 + 1] = j / (float) (WG - 1);
        }
        return g;
    }
    /**
     * Uniform Catmull-Rom segment between v1 and v2: t=0 returns v1 and t=1 returns v2, with v0
     * and v3 shaping the tangents.
     */
    private static float catmull(float v0, float v1, float v2, float v3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return 0.5f * (2 * v1 + (-v0 + v2) * t + (2 * v0 - 5 * v1 + 4 * v2 - v3) * t2 + (-v0 + 3 * v1 - 3 * v2 + v3) * t3);
    }
    // Catmull-Rom 보간 (가장자리 인덱스는 클램프) — 그리드 위 (a,b) 위치의 워핑 결과를 out에 기록
    static void warpEval(float[] w, float a, float b, float[] out) {
        float fx = a * (WG - 1), fy = b * (WG - 1);
        // The cell index is clamped to 0..3 so that a=1 falls in the last cell with tx1=1 instead
        // of indexing past the grid.
        int ic = Math.max(0, Math.min(WG - 2, (int) Math.floor(fx)));
        int jc = Math.max(0, Math.min(WG - 2, (int) Math.floor(fy)));
        float tx1 = fx - ic, ty1 = fy - jc;
        float[] xj = new float[4], yj = new float[4];
        for (int k = 0; k < 4; k++) {
            int j = Math.max(0, Math.min(WG - 1, jc - 1 + k));
            // Neighbours outside the grid are clamped to the edge point, so border segments repeat
            // their end values.
            int i0 = Math.max(0, ic - 1), i1 = ic, i2 = ic + 1, i3 = Math.min(WG - 1, ic + 2);
            xj[k] = catmull(w[(j * WG + i0) * 2], w[(j * WG + i1) * 2], w[(j * WG + i2) * 2], w[(j * WG + i3) * 2], tx1);
            yj[k] = catmull(w[(j * WG + i0) * 2 + 1], w[(j * WG + i1) * 2 + 1], w[(j * WG + i2) * 2 + 1], w[(j * WG + i3) * 2 + 1], tx1);
        }
        // Interpolates along x in four neighbouring rows first, then blends those four results
        // along y.
        out[0] = catmull(xj[0], xj[1], xj[2], xj[3], ty1);
        out[1] = catmull(yj[0], yj[1], yj[2], yj[3], ty1);
    }
    static final int WS = 16; // 워핑 메시 해상도 — drawBitmapMesh 16×16에 맞춤
    float[] warpVerts(Layer l) {
        float[] v = new float[(WS + 1) * (WS + 1) * 2];
        float[] tmp = new float[2];
        for (int j = 0; j <= WS; j++) for (int i = 0; i <= WS; i++) {
            warpEval(l.warp, i / (float) WS, j / (float) WS, tmp);
            int k = (j * (WS + 1) + i) * 2;
            // Each normalized warp position is mapped into the layer's unrotated box, x + u*w and
            // y + v*h.
            v[k] = l.x + tmp[0] * l.w; v[k + 1] = l.y + tmp[1] * l.h;
        }
        return v;
    }
    RectF warpRect(Layer l) {
        if (l.warp == null) return new RectF(l.x, l.y, l.x + l.w, l.y + l.h);
        // The ±1e9 seeds are replaced by the first vertex, so the result is the tight box around
        // all 17×17 vertices.
        float[] v = warpVerts(l), mnx = new float[]{1e9f, 1e9f}, mxx = new float[]{-1e9f, -1e9f};
        for (int i = 0; i < v.length; i += 2) {
            mnx[0] = Math.min(mnx[0], v[i]); mxx[0] = Math.max(mxx[0], v[i]);
            mnx[1] = Math.min(mnx[1], v[i + 1]); mxx[1] = Math.max(mxx[1], v[i + 1]);
        }
        return new RectF(mnx[0], mnx[1], mxx[0], mxx[1]);
    }
    private float[] localToDoc(Layer l, float lx, float ly) {
        float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f;
        float dx = lx - cx, dy = ly - cy;
        // Mirrors about the layer centre first, then rotates by rotation degrees about that
        // centre; docToLocal undoes these steps in reverse order.
        if (l.flipH) dx = -dx; if (l.flipV) dy = -dy;
        double rad = Math.toRadians(l.rotation);
        return new float[]{(float) (dx * Math.cos(rad) - dy * Math.sin(rad)) + cx,
                (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) + cy};
    }
    private float[] docToLocal(Layer l, float dx, float dy) {
        float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f;
        // Rotating by the negated angle before mirroring exactly inverts localToDoc, so a point
        // survives a round trip through both.
        double rad = Math.toRadians(-l.rotation);
        float ox = dx - cx, oy = dy - cy;
        float rx = (float) (ox * Math.cos(rad) - oy * Math.sin(rad));
        float ry = (float) (ox * Math.sin(rad) + oy * Math.cos(rad));
        if (l.flipH) rx = -rx; if (l.flipV) ry = -ry;
        return new float[]{rx + cx, ry + cy};
    }
    /** 워핑 제어점 idx의 현재 위치를 캔버스 도큐먼트 좌표로 (회전/뒤집기 반영) */
    public float[] warpPointDoc(Layer l, int idx) {
        return localToDoc(l, l.x + l.warp[idx * 2] * l.w, l.y + l.warp[idx * 2 + 1] * l.h);
    }
    /** 도큐먼트 좌표에서 가장 가까운 제어점 인덱스 (radius 안, 없으면 -1) */
    public int findWarpPoint(Layer l, float dx, float dy, float radius) {
        if (l == null || l.warp == null) return -1;
        // bd starts at radius, so only points within it qualify; with <=, a later index wins a
        // tie.
        int best = -1; float bd = radius;
        for (int k = 0; k < WG * WG; k++) {
            float[] pd = warpPointDoc(l, k);
            float d = (float) Math.sqrt((pd[0] - dx) * (pd[0] - dx) + (pd[1] - dy) * (pd[1] - dy));
            if (d <= bd) { bd = d; best = k; }
        }
        return best;
    }
    /** 제어점 1개를 (dx,dy) 도큐먼트 좌표로 이동. falloff>0이면 주변 제어점도 비례 이동 */
    public void moveWarpPoint(Layer l, int idx, float dx, float dy, int falloff) {
        if (l == null || l.warp == null || idx < 0) return;
        float[] ld = docToLocal(l, dx, dy);
        // Converts the target to normalized grid units, and max(1, …) guards against a zero-sized
        // layer.
        float u = (ld[0] - l.x) / Math.max(1, l.w), v = (ld[1] - l.y) / Math.max(1, l.h);
        int ci = idx % WG, cj = idx / WG;
        // The offset is measured once for the dragged point, then shared out to the other points
        // by weight.
        float ou = u - l.warp[idx * 2], ov = v - l.warp[idx * 2 + 1];
        for (int k = 0; k < WG * WG; k++) {
            // Weight falls off linearly with grid distance over falloff+1; with falloff 1, a
            // direct neighbour gets 0.5, a diagonal about 0.29 and a point two cells away 0.
            float wgt = (k == idx) ? 1f : (falloff > 0) ?
                    Math.max(0f, 1f - (float) Math.sqrt((k % WG - ci) * (k % WG - ci) + (k / WG - cj) * (k / WG - cj)) / (falloff + 1f)) : 0f;
            if (wgt <= 0f) continue;
            l.warp[k * 2] += ou * wgt;
            l.warp[k * 2 + 1] += ov * wgt;
        }
        l.rev++;
    }
    public void warpReset(Layer l) { if (l == null || l.warp == null) return; l.warp = warpIdentity(); l.rev++; }
    /**
     * 워핑 프리셋 — mode: 1 아치 2 부풀리기 3 물결 4 잔물결 5 사다리꼴 6 나선, amt 0..100
     * 자유 드래그(moveWarpPoint)와 별개로 전체 그리드를 한 번에 수학 변형
     */
    public void warpPreset(Layer l, int mode, int amt) {
        if (l == null) return;
        // Every point is recomputed from its identity position, so a preset replaces any earlier
        // drags instead of adding to them.
        if (l.warp == null) l.warp = warpIdentity();
        float a = amt / 100f;
        for (int j = 0; j < WG; j++) for (int i = 0; i < WG; i++) {
            float u = i / (float) (WG - 1), v = j / (float) (WG - 1);
            float du = u - 0.5f, dv = v - 0.5f;
            // d is the distance from the centre scaled so that a corner reaches 1.
            float d = Math.min(1f, (float) Math.sqrt(du * du + dv * dv) / 0.7071f); // 0..1 (0.7071=sqrt2/2)
            switch (mode) {
                // Raises the middle column by 0.30×a (at a=1, v at u=0.5 drops by 0.30), leaving
                // the left and right edges unchanged.
                case 1: v -= a * 0.30f * (1f - (2f * u - 1f) * (2f * u - 1f)); break;       // 아치
                // Scales points away from the centre by up to 1+0.6a near it, with the factor
                // shrinking to 1 at the corners.
                case 2: { float s = 1f + a * 0.6f * (1f - d); u = 0.5f + du * s; v = 0.5f + dv * s; break; } // 부풀리기
                case 3: v += a * 0.15f * (float) Math.sin(2 * Math.PI * u); break;          // 물결
                case 4: v += a * 0.12f * (float) Math.sin(3 * Math.PI * u); break;          // 잔물결
                // Narrows each row horizontally, most at v=0.5 (factor 1-0.6a) and not at all at
                // the top and bottom rows.
                case 5: { float s = 1f - a * 0.6f * (1f - Math.abs(2f * v - 1f)); u = 0.5f + du * s; break; } // 사다리꼴
                // Rotates each point about the centre by up to 1.5a radians near it, with the
                // angle falling to 0 at the corners; any other mode leaves the grid at identity.
                case 6: { float ang = a * 1.5f * (1f - d); float cu = u - 0.5f, cv = v - 0.5f;
                    u = 0.5f + cu * (float) Math.cos(ang) - cv * (float) Math.sin(ang);
                    v = 0.5f + cu * (float) Math.sin(ang) + cv * (float) Math.cos(ang); break; } // 나선
            }
            l.warp[(j * WG + i) * 2] = u;
            l.warp[(j * WG + i) * 2 + 1] = v;
        }
        l.rev++;
    }
    /** 워핑 준비 — 이미지 아닌 레이어는 래스터(2x)한 뒤 워핑 그리드 준비 */
    public boolean prepareWarp(Layer l) {
        if (l == null || l.locked) return false;
        // Non-image layers go through rasterizeLayerQ first; the method still returns false if no
        // bitmap results.
        if (l.kind != KIND_IMAGE) rasterizeLayerQ(l, true, 2f); // 비이미지 → 선명하게 래스터
        if (l.bmp == null) return false;
        // rev is bumped only when a new grid is created, so an existing warp is kept as it is.
        if (l.warp == null) { l.warp = warpIdentity(); l.rev++; }
        return true;
    }
    /** 워핑을 비트맵에 베이크 — drawBitmapMesh. pushUndoFirst=false 면 실행취소 기록 없이 */
    public void bakeWarp(Layer l, boolean pushUndoFirst) {
        if (l == null || l.warp == null || l.kind != KIND_IMAGE || l.bmp == null) return;
        if (pushUndoFirst) pushUndo();
        RectF bb = warpRect(l);
        // Keeps the bitmap's pixels per layer unit, so the baked image has the same density as the
        // source.
        float scale = l.bmp.getWidth() / (float) Math.max(1, l.w); // 원본 해상도 유지
        int ow = Math.max(1, Math.round(bb.width() * scale)), oh = Math.max(1, Math.round(bb.height() * scale));
        // 면적 캡(~16MP)으로 방어 — 워핑 bbox가 커져도 OOM 없게
        long maxPx = 16_000_000L;
        // If the warped box would exceed 16 million pixels, the scale shrinks by the square root
        // of the excess; 8000×4000 becomes about 5657×2828.
        if ((long) ow * oh > maxPx) { float k = (float) Math.sqrt(maxPx / ((double) ow * oh)); scale *= k; ow = Math.max(1, Math.round(bb.width() * scale)); oh = Math.max(1, Math.round(bb.height() * scale)); }
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        // Because scale is applied before translate, a document point (px, py) lands at
        // ((px-left)*scale, (py-top)*scale) in the output.
        cv.scale(scale, scale); cv.translate(-bb.left, -bb.top);
        cv.drawBitmapMesh(l.bmp, WS, WS, warpVerts(l), 0, null, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG)); // 16×16 메시
        // 바운드 중심이 이동한 만큼 레이어 위치도 재조정(회전/뒤집기 반영)
        float ocx = l.x + l.w / 2f, ocy = l.y + l.h / 2f;
        // The shift of the box centre is taken in the layer's unrotated frame, then mirrored and
        // rotated as in localToDoc, so the baked image stays where the warped one appeared.
        float vx = bb.centerX() - ocx, vy = bb.centerY() - ocy;
        if (l.flipH) vx = -vx; if (l.flipV) vy = -vy;
        double rad = Math.toRadians(l.rotation);
        float dx = (float) (vx * Math.cos(rad) - vy * Math.sin(rad)), dy = (float) (vx * Math.sin(rad) + vy * Math.cos(rad));
        l.w = Math.max(1, Math.round(bb.width())); l.h = Math.max(1, Math.round(bb.height()));
        l.x = Math.round(ocx + dx - l.w / 2f); l.y = Math.round(ocy + dy - l.h / 2f);
        l.bmp = out; l.origBmp = out; l.shared = false;
        // The grid and the fx list are cleared because the new bitmap already contains the
        // distortion.
        l.warp = null; l.rev++; l.fx = null;
    }
    //endregion

    //region 액화 브러시
    public boolean prepareLiquify(Layer l) {
        if (l == null || l.locked) return false;
        if (l.kind != KIND_IMAGE) rasterizeLayerQ(l, true, 2f);
        // Pending warps are baked with undo recorded here, so later strokes do not need to.
        if (l.warp != null) bakeWarp(l, true); // 대기 중인 워핑은 베이크
        return l.bmp != null;
    }
    /** (sx,sy) → (ex,ey) 도큐먼트 좌표 스트록을 따라 dab 적용. mode = 모드:
     *  0 밀기 / 1 bloat (LQ_BLOAT) = 바깥으로 부풀림 / 2 pinch (LQ_PUCKER) = 중심으로 끌어모음 / 3 swirl = 소용돌이 /
     *  4 reconstruct = 브러시 안에서 원본 이미지로 서서히 복원 */
    public void liquifyStroke(float sx, float sy, float ex, float ey, int sizeDoc, int strengthPct, int mode) {
        // Works on the selected layer and does nothing if it is hidden or locked.
        Layer l = selected; if (l == null || l.locked || !l.visible) return;
        if (l.kind != KIND_IMAGE) rasterizeLayerQ(l, false, 2f);
        if (l.warp != null) bakeWarp(l, false);
        if (l.bmp == null) return;
        own(l); // 공유 비트맵이면 적용 전 격리
        float[] s0 = docToBmp(l, sx, sy), e1 = docToBmp(l, ex, ey);
        // R is half the brush size converted to bitmap pixels, with a minimum of 3; a 40-unit
        // brush on a bitmap at twice the layer size gives R=40.
        float bmpPer = l.bmp.getWidth() / (float) Math.max(1, l.w);
        float R = Math.max(3f, sizeDoc * bmpPer * 0.5f);
        float dx = e1[0] - s0[0], dy = e1[1] - s0[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Dabs are spaced at most R/4 apart; a 100 px drag with R=40 uses 10 steps of 10 px.
        int steps = Math.max(1, (int) Math.ceil(len / Math.max(1f, R * 0.25f)));
        float sdx = dx / steps, sdy = dy / steps;
        float strength = Math.max(0.01f, strengthPct / 100f);
        // Dabs start at t=1, so the start point itself receives none, and each dab gets the
        // per-step motion as its push vector.
        for (int t = 1; t <= steps; t++) liquifyDab(l, s0[0] + sdx * t, s0[1] + sdy * t, sdx, sdy, R, strength, mode);
        l.rev++;
    }
    private void liquifyDab(Layer l, float cx, float cy, float dx, float dy, float R, float strength, int mode) {
        Bitmap bmp = l.bmp;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int px0 = Math.max(0, (int) Math.floor(cx - R)), py0 = Math.max(0, (int) Math.floor(cy - R));
        // Clamps the dab square to the bitmap, and skips patches narrower than 2 pixels, which
        // happens when the dab lies off the bitmap.
        int px1 = Math.min(bw - 1, (int) Math.ceil(cx + R)), py1 = Math.min(bh - 1, (int) Math.ceil(cy + R));
        int rw = px1 - px0 + 1, rh = py1 - py0 + 1;
        if (rw < 2 || rh < 2) return;
        int[] src = new int[rw * rh];
        bmp.getPixels(src, 0, rw, px0, py0, rw, rh);
        int[] dst = new int[rw * rh];
        // dst starts as a copy so pixels outside the circle keep their values, and all samples
        // read src, so a dab never reads its own writes.
        System.arraycopy(src, 0, dst, 0, src.length);
        int[] orig = null;
        if (mode == LQ_RECON) { // reconstruct: 같은 영역의 원본 픽셀을 읽어 둠
            // Reconstruct needs an origBmp of the same size; otherwise the dab leaves the bitmap
            // untouched.
            if (l.origBmp == null || l.origBmp.getWidth() != bw || l.origBmp.getHeight() != bh) return;
            orig = new int[rw * rh];
            l.origBmp.getPixels(orig, 0, rw, px0, py0, rw, rh);
        }
        float R2 = R * R;
        for (int y = 0; y < rh; y++) for (int x = 0; x < rw; x++) {
            float bx = px0 + x, by = py0 + y;
            float ddx = bx - cx, ddy = by - cy;
            float d2 = ddx * ddx + ddy * ddy;
            if (d2 >= R2) continue;
            float t = 1f - (float) Math.sqrt(d2) / R; // 1=중심
            // Smoothstep falloff: 1 at the centre, 0 at the rim, 0.5 halfway out.
            float w = t * t * (3f - 2f * t);            // smoothstep 감쇠
            float tx, ty;
            if (mode == LQ_PUSH) { // 밀기: 스트로크 반대쪽 픽셀을 샘플
                // Backward mapping: each pixel takes the colour from a point displaced against the
                // stroke direction, which drags the content along the stroke.
                tx = bx - dx * w * strength; ty = by - dy * w * strength;
            } else if (mode == LQ_BLOAT) { // bloat: 바깥으로 부풀림
                float s = 1f - w * 0.18f * strength;
                // Samples along the same radius at a distance shrunk by up to 18%×strength at the
                // centre, which magnifies it.
                tx = cx + ddx * s; ty = cy + ddy * s;
            } else if (mode == LQ_PUCKER) { // pinch: 중심으로 잡아당김
                float s = 1f + w * 0.18f * strength;
                tx = cx + ddx * s; ty = cy + ddy * s;
            } else if (mode == LQ_TWIRL) { // swirl: 중심 주변 회전
                float ang = w * 0.25f * strength;
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                // Samples at the pixel's offset rotated by up to 0.25×strength radians at the
                // centre.
                tx = cx + ddx * cs + ddy * sn; ty = cy - ddx * sn + ddy * cs;
            } else { // reconstruct: 채널별로 원본 쪽으로 보간
                // Blends each ARGB channel toward origBmp by k; at k=0.35, alpha 0 against an
                // original 255 becomes 89.
                float k = Math.min(1f, w * 0.35f * strength);
                int c = dst[y * rw + x], o = orig[y * rw + x];
                dst[y * rw + x] = clamp255((int) ((c >>> 24) + ((o >>> 24) - (c >>> 24)) * k)) << 24
                        | clamp255((int) ((c >> 16 & 0xff) + ((o >> 16 & 0xff) - (c >> 16 & 0xff)) * k)) << 16
                        | clamp255((int) ((c >> 8 & 0xff) + ((o >> 8 & 0xff) - (c >> 8 & 0xff)) * k)) << 8
                        | clamp255((int) ((c & 0xff) + ((o & 0xff) - (c & 0xff)) * k));
                continue;
            }
            // Bilinear sample of the original patch, with coordinates shifted to be relative to
            // the patch corner.
            dst[y * rw + x] = sampleBil(src, rw, rh, tx - px0, ty - py0);
        }
        bmp.setPixels(dst, 0, rw, px0, py0, rw, rh);
    }
    //endregion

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

    /** Grow a layer's canvas by a % of its size on every side (original content
     *  centered, new border transparent). Pushes an undo step before changing it. */
    public boolean expandLayer(Layer l, int percent) {
        // Null or locked layers are refused before anything changes.
        if (l == null || l.locked) return false;
        // Non-raster and warped layers are converted first, so the null and size checks below read
        // the bitmap that will actually be grown.
        if (l.kind != KIND_IMAGE) rasterizeLayerQ(l, true, 2f); // expand = edit → high-Q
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
    public boolean mergeSelected() { return mergeSelected(true); }
    public boolean mergeSelected(boolean undoStep) {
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
        // partial bitmap and removes the undo entry pushed here, if undoStep pushed one.
        if (undoStep) pushUndo();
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
            if (undoStep && !undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
            return false;
        } finally {
            renderScale = saved;
            for (Bitmap fb : fxCache.values()) if (fb != null && !fb.isRecycled()) fb.recycle();
        }

        // The merged layer takes the topmost chosen layer's name and slot.
        Layer top = sel.get(sel.size() - 1);   // top-most sets the new layer's place
        Layer merged = new Layer();
        merged.kind = KIND_IMAGE;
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

    // ---------- SHAPE selection ----------

    /**
     * For a custom path these fields hold the path's bounds as stored by setSelPath.
     */
    public RectF selBounds() { return new RectF(selX, selY, selX + selW, selY + selH); }

    /** Selection path in doc coords, whatever the shape. A custom selection
     *  returns a copy of its exact path. */
    public Path selPath() {
        // A copy is returned, so a caller that changes the result leaves selCustom intact.
        if (selShape == SEL_PATH && selCustom != null) return new Path(selCustom);
        Path p = new Path();
        RectF r = selBounds();
        if (selShape == SEL_ELLIPSE) p.addOval(r, Path.Direction.CW);
        else if (selShape == SEL_TRI) {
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
        if (selShape==SEL_PATH){ selShape=SEL_RECT; selCustom=null; }   // a new rect supersedes a custom selection
        // Both sides must be at least 1 doc unit, so a click without a drag selects nothing.
        selX=x; selY=y; selW=w; selH=h; hasSel=(w>=1&&h>=1); }

    /** Set a CUSTOM selection from a finished path (already in doc coords). */
    public void setSelPath(Path p) {
        // The path is copied, so later edits to the caller's path don't move the selection.
        selCustom = new Path(p);
        selShape = SEL_PATH;
        RectF r = new RectF(); selCustom.computeBounds(r, true);
        selX = r.left; selY = r.top; selW = r.width(); selH = r.height();
        // Unlike setSelRect, a custom path needs both sides of at least 2 units to count as a
        // selection.
        hasSel = selW >= 2 && selH >= 2;
    }
    public boolean penToSelection(ArrayList<float[]> a, ArrayList<float[]> h) {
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
        if (selShape==SEL_PATH && selCustom!=null) selCustom.offset(x-selX, y-selY);
        // The custom path is shifted by the difference from the old origin before selX and selY
        // are overwritten; ellipse and triangle are rebuilt from these fields, so they follow on
        // their own.
        selX=x; selY=y; }
    public boolean selContains(float px,float py){
        if(!hasSel) return false;
        // A rectangle is tested directly, edges inclusive.
        if (selShape==SEL_RECT) return px>=selX&&px<=selX+selW&&py>=selY&&py<=selY+selH;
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
        if (l.kind != KIND_IMAGE) rasterizeLayer(l, false);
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
            t.kind = KIND_IMAGE; t.name = "Fill"; t.bmp = b; t.origBmp = null;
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
        ly.kind = KIND_IMAGE;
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


  /*
   * Holds an editor document: an ordered list of layers, where a later index is further to the
   * front, plus artboards, canvas size and colour, and a single selection and a multi-selection.
   * Most edits call pushUndo before changing anything. pushUndo stores a deep copy of the layer
   * list, built by snapshot and copyLayer, with copies of the artboards and the document size, and
   * undo or redo swaps such a copy in as the live state.
   * Merging, flattening, thumbnails, picking and PNG/JPEG/ZIP/PDF export each create a bitmap or
   * page canvas and scale it. They then set renderScale to the output scale, draw through the shared
   * layer-drawing routines and restore the previous value. Saved projects are listed from
   * per-project folders under projectsDir, newest first.
   */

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

  /**
   * Runs two passes because a clipBase can point at a layer that has not been copied yet. If live
   * layer 3 clips to live layer 1, arr[3].clipBase becomes arr[1]. A base that is missing from the
   * list becomes null.
   */
  private Step snapshot() {
    Step s = new Step(); s.width = width; s.height = height;
    s.boards = new Artboard[artboards.size()];
    for (int i = 0; i < s.boards.length; i++) {
      Artboard a = artboards.get(i), b = s.boards[i] = new Artboard(a.name, a.w, a.h);
      b.x = a.x; b.y = a.y; b.color = a.color;
    }
    Layer[] arr = s.layers = new Layer[layers.size()];
    for (int i = 0; i < layers.size(); i++) arr[i] = copyLayer(layers.get(i));
    // re-point clip bases inside the snapshot to the snapshot's own layers
    for (int i = 0; i < layers.size(); i++) {
      Layer cb = layers.get(i).clipBase; int ci;
      if (cb != null && (ci = layers.indexOf(cb)) >= 0) arr[i].clipBase = arr[ci];
      else if (cb != null) arr[i].clipBase = null;
    }
    return s;
  }
  public void pushUndo() {
    undoStack.add(snapshot());
    // Caps history at 40 steps by dropping the oldest snapshot.
    if (undoStack.size() > 40) undoStack.remove(0);
    redoStack.clear();
  }
  /**
   * The current state goes onto redo first. The popped copies then become the live layers and
   * artboards, and both selections are cleared because the old selected objects are not among them.
   */
  public void undo() {
    if (undoStack.isEmpty()) return;
    redoStack.add(snapshot());
    restore(undoStack.remove(undoStack.size() - 1));
  }
  public void redo() {
    if (redoStack.isEmpty()) return;
    // Mirrors undo: the current state is saved for undo before the redo copy becomes live.
    undoStack.add(snapshot());
    restore(redoStack.remove(redoStack.size() - 1));
  }
  private void restore(Step s) {
    layers.clear(); for (Layer l : s.layers) layers.add(l); selected = null; multi.clear();
    artboards.clear(); for (Artboard a : s.boards) artboards.add(a); selectedArtboard = null;
    width = s.width; height = s.height;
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
    Bitmap bmp = Bitmap.createBitmap(
        Math.max(1, Math.round(width * s)), Math.max(1, Math.round(height * s)),
        Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.scale(s, s);
    // render at the high-quality scale, then restore the preview scale
    float rs = renderScale; renderScale = s;
    HashMap<Layer, Bitmap> texCache = new HashMap<>();
    drawLayerWithClip(c, below, texCache); drawLayerWithClip(c, top, texCache);
    renderScale = rs;
    for (Bitmap tb : texCache.values())   // merged into the new bitmap — recycle the temporaries
      if (tb != null && !tb.isRecycled()) tb.recycle();

    Layer m = new Layer();
    m.kind = KIND_IMAGE;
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
    Bitmap bmp = Bitmap.createBitmap(
        Math.max(1, Math.round(width * s)), Math.max(1, Math.round(height * s)),
        Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.scale(s, s);
    // drawAllLayers honours renderScale; flatten is an export, not a preview
    float rs = renderScale; renderScale = s;
    drawAllLayers(c);
    renderScale = rs;
    Layer flat = new Layer();
    flat.kind = KIND_IMAGE; flat.name = "Flattened"; flat.bmp = bmp; flat.origBmp = bmp;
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
      c.drawRect(ab.x, ab.y, ab.x + W, ab.y + H, bg);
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
        c.drawRect(ab.x, ab.y, ab.x + ab.w, ab.y + ab.h, bg);
        drawAllLayers(c);
        pdf.finishPage(page);
      }
      // The document is written only after every page has been drawn without an exception.
      pdf.writeTo(os);
    } finally { renderScale = rs; pdf.close(); }
  }

  // ── PROJECT LIBRARY ──
  // thumbPath null = no thumbnail
  /**
   * Returned by saveProject; its modified time is read after the files are written, so it can be
   * slightly later than the value stored in meta.json.
   */
  public static class ProjectMeta {
    /**
     * id is the project's folder name; modified is a millisecond timestamp used for sorting.
     */
    public String id, name; public long modified; public String thumbPath;
    public ProjectMeta(String id, String name, long modified, String thumb) {
      this.id = id; this.name = name; this.modified = modified; this.thumbPath = thumb;
    }
  }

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
  /** Sorts projects newest first. */
  class ModifiedDescComparator implements Comparator<ProjectMeta> {
    /**
     * The arguments are reversed for descending order: a=100 and b=200 gives compare(200, 100) >
     * 0, so b sorts first. Long.compare avoids the overflow that subtraction could cause.
     */
    // Swapping the arguments sorts by modified in descending order, and Long.compare
    // avoids the overflow that subtracting two longs could cause.
    public int compare(ProjectMeta a, ProjectMeta b) { return Long.compare(b.modified, a.modified); }
  }

    /*
     * Holds an editor's project state (layer stack, artboards, canvas size and color, selection, undo
     * and redo stacks, and an optional list of animation frames) and moves it to and from storage.
     * saveProject writes meta.json and thumb.png into a per-project directory under projectsDir, and
     * loadProject reads that directory back. load reads a zip archive holding project.json plus image
     * entries looked up by name. layerToJson and jsonToLayer map each layer property to its own JSON
     * key, and the reader falls back to defaults for missing keys. Both loaders clear the selection,
     * undo and redo state, and animation state before refilling the lists.
     *
     * Fields are public and are read and replaced directly by callers; the load methods reset and
     * refill this same instance rather than building a new one.
     */

    // ===== Project storage =====

    /** Save current project state to projects dir, return ProjectMeta */
    public ProjectMeta saveProject(String projName) throws Exception {
        // A new id comes from the current millisecond, so two new projects saved in the same
        // millisecond would share a directory.
        String id = currentProjectId != null ? currentProjectId : "proj_" + System.currentTimeMillis();
        currentProjectId = id;
        File dir = new File(projectsDir, id);
        dir.mkdirs();
        // Clear old files
        File[] old = dir.listFiles(); for (File f : old) f.delete();

        // Every key written here is read back under the same name in loadProject, which supplies
        // defaults when a key is missing.
        JSONObject meta = new JSONObject();
        meta.put("name", projName);
        meta.put("modified", System.currentTimeMillis());
        meta.put("width", width); meta.put("height", height);
        meta.put("canvasColor", canvasColor);
        JSONArray aboards = new JSONArray();
        for (Artboard ab : artboards) {
            JSONObject a = new JSONObject();
            a.put("name", ab.name); a.put("x", ab.x); a.put("y", ab.y);
            a.put("w", ab.w); a.put("h", ab.h); a.put("color", ab.color);
            aboards.put(a);
        }
        meta.put("artboards", aboards);

        // Save layers: bmp references by file path
        if (!frames.isEmpty()) commitFrame();   // flush the frame being edited live
        // One map is shared by the main-stack call and every frame call, and it compares Bitmap
        // objects by identity rather than equals, so the same Bitmap instance reaching several
        // calls maps to a single entry.
        IdentityHashMap<Bitmap,String> bmpRefs = new IdentityHashMap<>();
        // The main stack is written with an empty file prefix; frames below use their own
        // prefixes.
        meta.put("layers", layersToJson(layers, dir, "", bmpRefs));
        // Animation frames (each frame's own stack + delay)
        if (!frames.isEmpty()) {
            JSONArray fa = new JSONArray();
            for (int fi=0; fi<frames.size(); fi++) {
                Frame fr = frames.get(fi);
                JSONObject fo = new JSONObject();
                fo.put("delay", fr.delay);
                // Frame index fi gives the prefix "f"+fi+"_", for example "f2_" for the third
                // frame.
                fo.put("layers", layersToJson(Arrays.asList(fr.layers), dir, "f"+fi+"_", bmpRefs));
                fa.put(fo);
            }
            meta.put("frames", fa);
            // Stored as is; loadProject clamps it back into the frame range.
            meta.put("curFrame", curFrame);
            meta.put("animDelay", animDelay);
            meta.put("animMode", animMode);
        }

        File metaFile = new File(dir, "meta.json");
        try (FileWriter fw = new FileWriter(metaFile)) { fw.write(meta.toString()); }

        // Thumbnail
        Bitmap thumb = renderFull(0.2f, artboards.isEmpty() ? null : artboards.get(0));
        File thumbFile = new File(dir, "thumb.png");
        FileOutputStream fos = new FileOutputStream(thumbFile);
        // PNG is lossless, so Android ignores the quality value of 80.
        thumb.compress(Bitmap.CompressFormat.PNG, 80, fos); fos.close();
        // The thumbnail is needed only for the file, so its pixels are freed at once.
        thumb.recycle();

        return new ProjectMeta(id, projName, System.currentTimeMillis(), thumbFile.getAbsolutePath());
    }

    /** Load project from directory */
    public void loadProject(String id) throws Exception {
        File dir = new File(projectsDir, id);
        String json = readText(new File(dir, "meta.json"));
        JSONObject meta = new JSONObject(json);

        // These defaults match the field initializers, so a meta.json without size keys gives an
        // 800 by 600 canvas.
        width = meta.optInt("width", 800); height = meta.optInt("height", 600);
        canvasColor = meta.optInt("canvasColor", Color.WHITE);

        // Selection, history and multi-selection point at the previous layers, so they are cleared
        // before any new layer exists.
        artboards.clear(); layers.clear(); undoStack.clear(); redoStack.clear(); multi.clear(); hasSel = false; selCustom = null;
        JSONArray aboards = meta.optJSONArray("artboards");
        if (aboards != null) for (int i=0;i<aboards.length();i++) {
            JSONObject a = aboards.getJSONObject(i);
            Artboard ab = new Artboard(a.optString("name","Artboard"), a.optInt("w"), a.optInt("h"));
            ab.x=a.optInt("x"); ab.y=a.optInt("y"); ab.color=a.optInt("color",Color.WHITE);
            artboards.add(ab);
        }
        selectedArtboard = artboards.isEmpty() ? null : artboards.get(0);

        // One cache keyed by string is passed to the main-stack call and to every frame's call.
        HashMap<String,Bitmap> bmpCache = new HashMap<>();
        ArrayList<Layer> loaded = jsonToLayers(meta.optJSONArray("layers"), dir, bmpCache);
        layers.addAll(loaded);
        // Animation frames
        frames.clear(); curFrame = 0; animMode = false;
        // A missing "frames" key leaves frames empty and animMode false, so the project opens as a
        // plain layer stack.
        JSONArray fa = meta.optJSONArray("frames");
        if (fa != null) for (int i=0;i<fa.length();i++) {
            JSONObject fo = fa.getJSONObject(i);
            // A frame without a delay key gets 100, the same as Frame's own default.
            Frame fr = new Frame(); fr.delay = fo.optInt("delay",100);
            fr.layers = jsonToLayers(fo.optJSONArray("layers"), dir, bmpCache).toArray(new Layer[0]);
            frames.add(fr);
        }
        if (!frames.isEmpty()) {
            // Clamped into range: with 5 frames a stored curFrame of 9 becomes min(4, 9) = 4, and
            // -2 becomes max(0, -2) = 0.
            curFrame = Math.max(0, Math.min(frames.size()-1, meta.optInt("curFrame",0)));
            // animDelay and animMode are restored only when frames exist; otherwise animMode stays
            // false and animDelay keeps its previous value.
            animDelay = meta.optInt("animDelay", 100);
            animMode = meta.optBoolean("animMode", false);
        }
        selected = null;
        currentProjectId = id;
    }

    // ===== .ad archive support =====
    public void load(InputStream in) throws Exception {
        // Each entry is read fully into memory. project.json is parsed as UTF-8 JSON, and every
        // other entry is kept as raw bytes under its entry name, so with duplicate names the last
        // entry wins.
        ZipInputStream zis = new ZipInputStream(in);
        JSONObject json = null;
        HashMap<String, byte[]> bmpData = new HashMap<>();
        ZipEntry entry;
        try { while ((entry = zis.getNextEntry()) != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n=zis.read(buf))>0) bos.write(buf,0,n);
            // The read loop ends when read returns -1 at the end of the current entry.
            if (entry.getName().equals("project.json")) json = new JSONObject(bos.toString("UTF-8"));
            else bmpData.put(entry.getName(), bos.toByteArray());
        } } finally { zis.close(); }
        // Every field is still untouched at this point, so a failed or invalid archive leaves the
        // current project as it was.
        if (json == null) throw new IOException("Invalid .ad file");

        // The archive holds a plain layer stack: reset animation state
        frames.clear(); curFrame = 0; animMode = false;
        // Same defaults as loadProject: 800 by 600 and a white canvas.
        width = json.optInt("width",800); height=json.optInt("height",600);
        canvasColor = json.optInt("canvasColor",Color.WHITE);
        // Cleared for the same reason as in loadProject: the old selection and history refer to
        // replaced layers.
        artboards.clear(); layers.clear(); undoStack.clear(); redoStack.clear(); multi.clear(); hasSel = false; selCustom = null;
        JSONArray aboards = json.optJSONArray("artboards");
        if (aboards!=null) for(int i=0;i<aboards.length();i++) {
            JSONObject a=aboards.getJSONObject(i);
            Artboard ab=new Artboard(a.optString("name","Artboard"),a.optInt("w"),a.optInt("h"));
            ab.x=a.optInt("x"); ab.y=a.optInt("y"); ab.color=a.optInt("color",Color.WHITE);
            artboards.add(ab);
        }
        selectedArtboard = artboards.isEmpty()?null:artboards.get(0);
        // Unlike loadProject, each entry is decoded by jsonToLayer directly, and its images are
        // matched by the bmpFile and origFile names among the archive entries.
        JSONArray layersArr = json.optJSONArray("layers");
        if (layersArr!=null) for(int i=0;i<layersArr.length();i++) {
            JSONObject lo=layersArr.getJSONObject(i);
            Layer l=jsonToLayer(lo);
            String bmpFile=lo.optString("bmpFile",null);
            // When the name is missing or absent from the archive, bmp keeps the value Layer gives
            // it, and decodeByteArray yields null for bytes it cannot decode.
            if(bmpFile!=null&&bmpData.containsKey(bmpFile)) l.bmp=BitmapFactory.decodeByteArray(bmpData.get(bmpFile),0,bmpData.get(bmpFile).length);
            String origFile=lo.optString("origFile",null);
            // Without its own entry, origBmp is set to the same Bitmap object as bmp, not a copy.
            if(origFile!=null&&bmpData.containsKey(origFile)) l.origBmp=BitmapFactory.decodeByteArray(bmpData.get(origFile),0,bmpData.get(origFile).length);
            else l.origBmp=l.bmp;
            layers.add(l);
        }
        // The archive is not a saved project, so a following saveProject makes a new one.
        selected=null; currentProjectId = null;
    }

    // ===== Layer serialization =====
    private JSONObject layerToJson(Layer l) throws JSONException {
        // Writes each property under its own key. text and fontPath are written only when
        // non-null, and bitmaps are not stored here.
        JSONObject j = new JSONObject();
        j.put("name",l.name); j.put("kind",l.kind);
        j.put("visible",l.visible); j.put("locked",l.locked);
        j.put("x",l.x); j.put("y",l.y); j.put("w",l.w); j.put("h",l.h);
        j.put("rotation",l.rotation); j.put("alpha",l.alpha);
        j.put("flipH",l.flipH); j.put("flipV",l.flipV);
        j.put("blendMode",l.blendMode);
        j.put("blur",l.blur); j.put("grayscale",l.grayscale);
        j.put("brightness",l.brightness); j.put("contrast",l.contrast);
        j.put("hue",l.hue); j.put("saturation",l.saturation);
        j.put("invert",l.invert); j.put("overlayColor",l.overlayColor);
        j.put("overlayAlpha",l.overlayAlpha);
        j.put("shapeType",l.shapeType); j.put("cornerRadius",l.cornerRadius);
        j.put("hasFill",l.hasFill); j.put("fillType",l.fillType);
        j.put("fillColor1",l.fillColor1); j.put("fillColor2",l.fillColor2);
        j.put("hasStroke",l.hasStroke); j.put("strokeColor",l.strokeColor);
        j.put("strokeWidth",l.strokeWidth);
        // Lists become JSON arrays in order, and float stops are widened to double; jsonToLayer
        // casts them back to float.
        JSONArray gc=new JSONArray(); for(int c:l.gradientColors) gc.put(c); j.put("gradientColors",gc);
        JSONArray gs=new JSONArray(); for(float s:l.gradientStops) gs.put(s); j.put("gradientStops",gs);
        j.put("gradientAngle",l.gradientAngle);
        if(l.text!=null) j.put("text",l.text);
        j.put("textColor",l.textColor); j.put("textSize",l.textSize);
        j.put("textBold",l.textBold); j.put("textItalic",l.textItalic);
        j.put("textAlign",l.textAlign); j.put("letterSp",l.letterSp);
        j.put("lineSp",l.lineSp);
        if(l.fontPath!=null) j.put("fontPath",l.fontPath);
        // Vector path points and their control points (null entries kept as JSON null)
        JSONArray pa=new JSONArray(); for(float[] p:l.pts){JSONArray pt=new JSONArray(); pt.put(p[0]); pt.put(p[1]); pa.put(pt);} j.put("pts",pa);
        // Null control entries are written as JSON null so positions in the array are kept;
        // jsonToLayer turns them back into null through isNull.
        JSONArray ca=new JSONArray(); for(float[] c:l.ctrl){ if(c==null) ca.put(JSONObject.NULL); else { JSONArray ct=new JSONArray(); ct.put(c[0]); ct.put(c[1]); ca.put(ct);} } j.put("ctrl",ca);
        j.put("closed",l.closed);
        j.put("hasShadow",l.hasShadow); j.put("shadowColor",l.shadowColor);
        j.put("shadowDx",l.shadowDx); j.put("shadowDy",l.shadowDy); j.put("shadowBlur",l.shadowBlur); j.put("shadowSpread",l.shadowSpread);
        j.put("olOn",l.olOn); j.put("olColor",l.olColor); j.put("olWidth",l.olWidth); j.put("olPos",l.olPos);
        j.put("gmOn",l.gmOn); j.put("gmOpacity",l.gmOpacity);
        JSONArray gmc=new JSONArray(); for(int c:l.gmColors) gmc.put(c); j.put("gmColors",gmc);
        JSONArray gms=new JSONArray(); for(float s:l.gmStops) gms.put(s); j.put("gmStops",gms);
        j.put("gmShift",l.gmShift); j.put("gmLoop",l.gmLoop); j.put("gmMode",l.gmMode); j.put("gmAngle",l.gmAngle);
        // Warp mesh controls, if any
        if(l.warp!=null){ JSONArray wa=new JSONArray(); for(float v:l.warp) wa.put(v); j.put("warp",wa); }
        return j;
    }

    /**
     * Builds a fresh Layer and falls back to a default for each missing key, for example alpha
     * 255, textSize 32, lineSp 100 and shapeType "Rectangle". List values are appended to the new
     * layer's own lists.
     */
    private Layer jsonToLayer(JSONObject j) throws JSONException {
        Layer l=new Layer();
        l.name=j.optString("name","Layer"); l.kind=j.optInt("kind",0);
        l.visible=j.optBoolean("visible",true); l.locked=j.optBoolean("locked",false);
        l.x=j.optInt("x"); l.y=j.optInt("y"); l.w=j.optInt("w"); l.h=j.optInt("h");
        l.rotation=(float)j.optDouble("rotation",0); l.alpha=j.optInt("alpha",255);
        l.flipH=j.optBoolean("flipH"); l.flipV=j.optBoolean("flipV");
        l.blendMode=j.optInt("blendMode");
        l.blur=j.optInt("blur"); l.grayscale=j.optInt("grayscale");
        l.brightness=j.optInt("brightness"); l.contrast=j.optInt("contrast");
        l.hue=j.optInt("hue"); l.saturation=j.optInt("saturation");
        l.invert=j.optBoolean("invert");
        l.overlayColor=j.optInt("overlayColor"); l.overlayAlpha=j.optInt("overlayAlpha");
        l.shapeType=j.optString("shapeType","Rectangle"); l.cornerRadius=(float)j.optDouble("cornerRadius",0);
        l.hasFill=j.optBoolean("hasFill",true); l.fillType=j.optInt("fillType");
        l.fillColor1=j.optInt("fillColor1",0xFF2196F3); l.fillColor2=j.optInt("fillColor2",0xFF000000);
        l.hasStroke=j.optBoolean("hasStroke"); l.strokeColor=j.optInt("strokeColor",0xFF000000);
        l.strokeWidth=j.optInt("strokeWidth",2);
        JSONArray gc=j.optJSONArray("gradientColors"); if(gc!=null) for(int i=0;i<gc.length();i++) l.gradientColors.add(gc.getInt(i));
        JSONArray gs=j.optJSONArray("gradientStops"); if(gs!=null) for(int i=0;i<gs.length();i++) l.gradientStops.add((float)gs.getDouble(i));
        l.gradientAngle=(float)j.optDouble("gradientAngle",0);
        // Only set when the key exists, so a layer saved with null text keeps whatever Layer gives
        // it.
        if(j.has("text")) l.text=j.optString("text");
        l.textColor=j.optInt("textColor",0xFF000000); l.textSize=j.optInt("textSize",32);
        l.textBold=j.optBoolean("textBold",false); l.textItalic=j.optBoolean("textItalic",false);
        l.textAlign=j.optInt("textAlign",0); l.letterSp=j.optInt("letterSp",0); l.lineSp=j.optInt("lineSp",100);
        if(j.has("fontPath")) l.fontPath=j.optString("fontPath",null);
        // Vector path points and their control points
        JSONArray pa=j.optJSONArray("pts"); if(pa!=null) for(int i=0;i<pa.length();i++){ JSONArray pt=pa.getJSONArray(i); l.pts.add(new float[]{(float)pt.getDouble(0),(float)pt.getDouble(1)}); }
        // isNull is true for an explicit JSON null, which layerToJson writes for null control
        // entries, so those come back as null list items.
        JSONArray ca=j.optJSONArray("ctrl"); if(ca!=null) for(int i=0;i<ca.length();i++){ if(ca.isNull(i)) l.ctrl.add(null); else { JSONArray ct=ca.getJSONArray(i); l.ctrl.add(new float[]{(float)ct.getDouble(0),(float)ct.getDouble(1)}); } }
        l.closed=j.optBoolean("closed");
        l.hasShadow=j.optBoolean("hasShadow"); l.shadowColor=j.optInt("shadowColor",0x80000000);
        l.shadowDx=j.optInt("shadowDx",6); l.shadowDy=j.optInt("shadowDy",6);
        l.shadowBlur=j.optInt("shadowBlur",10); l.shadowSpread=j.optInt("shadowSpread",0);
        l.olOn=j.optBoolean("olOn"); l.olColor=j.optInt("olColor",0xFF000000);
        l.olWidth=j.optInt("olWidth",6); l.olPos=j.optInt("olPos",0);
        l.gmOn=j.optBoolean("gmOn"); l.gmOpacity=j.optInt("gmOpacity",100);
        JSONArray gmc=j.optJSONArray("gmColors"); if(gmc!=null) for(int i=0;i<gmc.length();i++) l.gmColors.add(gmc.getInt(i));
        JSONArray gms=j.optJSONArray("gmStops"); if(gms!=null) for(int i=0;i<gms.length();i++) l.gmStops.add((float)gms.getDouble(i));
        l.gmShift=j.optInt("gmShift",0); l.gmLoop=j.optBoolean("gmLoop",false);
        l.gmMode=j.optInt("gmMode",0); l.gmAngle=(float)j.optDouble("gmAngle",0);
        // Any length other than 50 is ignored, and warp keeps the value Layer gives it.
        JSONArray wa=j.optJSONArray("warp"); if(wa!=null&&wa.length()==50){ l.warp=new float[wa.length()]; for(int i=0;i<l.warp.length;i++) l.warp[i]=(float)wa.getDouble(i); }
        return l;
    }

    /**
     * Returns the render scale for a w by h image: hq capped so that w*h*s*s stays within 12
     * million pixels. With hq 2, 800x600 gives 480000*4 = 1.92M, so 2 is kept; 3000x3000 gives
     * 9M*4 = 36M, so s = sqrt(12M/9M) ≈ 1.155. Sizes below 1 count as 1, and the result is never
     * below 1, even for images already over the cap.
     */
    float hqScale(int w,int h){
        float s=Math.max(1,hq);
        // cap total pixels to avoid OOM
        long px=(long)Math.max(1,w)*Math.max(1,h);
        if((double)px*s*s>1.2E07) s=(float)Math.sqrt(1.2E07/px);
        return Math.max(1,s);
    }
    /**
     * Draws the list in index order through drawLayerWithClip with a cache that lives only for
     * this call. Afterwards every non-null, unrecycled bitmap left in the cache is recycled, so
     * none may be used after this returns.
     */
    public void drawLayerArray(Canvas c,List<Layer> list){
        HashMap<Layer,Bitmap> bmpCache=new HashMap<>();
        for(int i=0;i<list.size();i++) drawLayerWithClip(c,list.get(i),bmpCache);
        for(Bitmap b:bmpCache.values()) if(b!=null&&!b.isRecycled()) b.recycle();
    }



    /*
     * Renders layer lists to bitmaps at a given scale, optionally inside an artboard, and keeps
     * animation frames as deep copies of the layer list that are swapped in and out of the live
     * `layers`. Frame methods share `frames` and `curFrame`: `commitFrame` copies the live layers back
     * into the current frame before any switch, and `loadFrame` installs a fresh copy of the target
     * frame. Layer lists are saved as JSON with PNG side files, and bitmaps shared by several layers
     * are written once and decoded once. Healing and cloning first call `pixelTarget` to get an
     * editable, owned bitmap of the selected layer.
     */

    /**
     * Output size is the document or artboard size times `s`, never below 1 pixel; for example
     * 800x600 at s=0.25 gives a 200x150 bitmap.
     */
    public Bitmap renderArray(List<Layer> ls, float s, Artboard ab) {
        int w = ab != null ? ab.w : width, h = ab != null ? ab.h : height;
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp); cv.scale(s, s);
        Paint p = new Paint();
        if (ab != null) { cv.translate(-ab.x, -ab.y); p.setColor(ab.color); cv.drawRect(ab.x, ab.y, ab.x + w, ab.y + h, p); }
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
    Layer[] copyArray(List<Layer> ls) {
        Layer[] o = new Layer[ls.size()];
        for (int i = 0; i < ls.size(); i++) o[i] = copyLayer(ls.get(i));
        for (int i = 0; i < ls.size(); i++) {
            Layer cb = ls.get(i).clipBase;
            if (cb != null) { int bi = ls.indexOf(cb); o[i].clipBase = bi >= 0 ? o[bi] : null; }
        }
        return o;
    }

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
        Layer[] lays = copyArray(Arrays.asList(frames.get(i).layers));
        layers.clear();
        for (Layer l : lays) layers.add(l);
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
        f.thumb = renderArray(Arrays.asList(f.layers), s, ab);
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
            drawLayerArray(canvas, Arrays.asList(frames.get(i).layers));
            canvas.restoreToCount(sc);
        }
    }

    /**
     * `bmpNames` is keyed by identity, so a bitmap used by several layers, or by several lists
     * sharing the map, is written once under the name from its first layer and referenced after
     * that.
     */
    private JSONArray layersToJson(List<Layer> ls, File pd, String pre, IdentityHashMap<Bitmap, String> bmpNames) throws Exception {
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
        // The undo snapshot is taken before any rasterizing or warp baking changes the layer, and
        // before any check, since callers drop the newest snapshot whenever this returns null.
        if (undo) pushUndo();
        if (l == null || l.locked || !l.visible) return null;
        if (l.kind != KIND_IMAGE) rasterizeLayerQ(l, false, hq);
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

    /*
     * Holds an image editor's document state (a stack of layers, artboards, the selection, a
     * snapshot-based undo stack) and three editing tools that work on it. The clone and blend/smudge
     * strokes map document coordinates to the selected layer's bitmap, rewrite pixels in place and
     * then increment that layer's rev counter. Scatter pushes one undo snapshot, copies a source layer
     * into randomly chosen spots inside a chosen area, and inserts the copies just after the source in
     * the stack. The nested types hold artboards, saved-project metadata, fonts, a cached effect
     * bitmap, layers and animation frames.
     */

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
        HashMap<Layer, Bitmap> cc = new HashMap<>();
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
        boolean rasterized = L.kind == KIND_VECTOR;
        if (rasterized) { rasterizeLayerQ(L, false, hq); trimTransparent(L, false); } // ensure patchable pixels

        // Placement area + membership test (in DOC pixel space).
        Region selReg = null; Bitmap mask = null; int[] maskPx = null; float[] orig = new float[3];
        RectF bb;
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
            bb = ab != null ? new RectF(ab.x, ab.y, ab.x + ab.w, ab.y + ab.h)
                    : new RectF(0, 0, width, height);
        }

        // A fixed seed reproduces the same layout for the same inputs and document.
        Random rng = new Random(seed);
        ArrayList<Layer> made = new ArrayList<>();
        ArrayList<float[]> placed = new ArrayList<>();  // {cx, cy, radius} in doc px
        // If L is not in the list, indexOf returns -1 and the copies go to the bottom of the
        // stack.
        int insertAt = layers.indexOf(L) + 1;
        for (int s = 0; s < count; s++) {
            // With sizeMin=50, sizeMax=150 and a draw of 0.5, sf is 1.0, which is L's current
            // size.
            float sf = (sizeMin + rng.nextFloat() * (sizeMax - sizeMin)) / 100f;
            // clipBase is cleared so the copies are not clipped to anything.
            Layer c = copyLayer(L); c.clipBase = null; c.name = "Scatter " + (s + 1);
            if (L.kind == KIND_TEXT) {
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
            // Nothing changed unless the source was rasterized — then the snapshot stays for undo.
            if (!rasterized && !undoStack.isEmpty()) undoStack.remove(undoStack.size() - 1);
            return 0;
        }
        // The last copy placed becomes the selected layer.
        selected = made.get(made.size() - 1);
        // Grouping happens only with two or more copies, and it replaces any existing
        // multi-selection.
        if (group && made.size() >= 2) { multi.clear(); multi.addAll(made); mergeSelected(false); }
        return made.size();
    }

    public void editShapeStyle(Layer layer) { if (layer == null || layer.kind != KIND_SHAPE) return; layer.rev++; }

    public void finishStroke() { if (selected != null) selected.rev++; }

    public void renderVector(Layer layer) { if (layer == null || layer.kind != KIND_VECTOR) return; layer.rev++; }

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
        public int kind = KIND_IMAGE;
        public boolean visible = true;
        public boolean locked = false;
        public float rotation = 0;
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
        public int fillColor1 = 0xFF2196F3;
        public int fillColor2 = 0xFF000000;
        public boolean hasStroke = false;
        public int strokeColor = 0xFF000000;
        public int strokeWidth = 2;
        public ArrayList<Integer> gradientColors = new ArrayList<>();
        public ArrayList<Float> gradientStops = new ArrayList<>();
        public float gradientAngle = 0;
        public int textColor = 0xFF000000;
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
        public int shadowColor = 0x80000000;
        public int shadowDx = 6;
        public int shadowDy = 6;
        public int shadowBlur = 10;
        public int shadowSpread = 0;
        public boolean olOn = false;
        public int olColor = 0xFF000000;
        public int olWidth = 6;
        public int olPos = 0;
        public boolean gmOn = false;
        public int gmOpacity = 100;
        public ArrayList<Integer> gmColors = new ArrayList<>();
        public ArrayList<Float> gmStops = new ArrayList<>();
        public int gmShift = 0;
        public boolean gmLoop = false;
        public int gmMode = 0;
        public float gmAngle = 0;
        public float[] warp = null;
        /**
         * Incremented by the pixel tools after each write to bmp.
         */
        public int rev = 0;
        public boolean shared = false;
    }

}
