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
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * addArtboard, removeArtboard, layoutArtboards and resize call pushUndo before they change
 * anything, so each of them can be undone as a single step.
 */
class EditorCore2 {

  // ---------- Artboard ----------
  public static class Artboard {
    /**
     * Position is in document coordinates, and color is the fill that drawArtboards paints under
     * the layers.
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
  public static class Frame {
    public Bitmap thumb;
    /**
     * Starts as an empty array rather than null, so code can iterate over the layers of a fresh
     * frame without a check.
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
  public ArrayList<Layer> layers = new ArrayList<>();
  public ArrayList<Artboard> artboards = new ArrayList<>();
  /**
   * The single focus layer, separate from the multi set. newDocument resets it to null.
   */
  public Layer selected = null;                         // focus element
  public Artboard selectedArtboard = null;
  /**
   * recalcBounds recomputes these as the largest right and bottom artboard edge, never below 1.
   * resize sets them directly instead.
   */
  public int width = 800, height = 600;                 // bounding frame of all artboards
  public int canvasColor = -1;
  public String currentProjectId = null;
  /**
   * Upper limit on the scale of the effects scratch buffer in fxGeom.
   */
  public float renderScale = 1f;
  private boolean inFx = false;

  // ---------- Multi-select (set of selected layers) ----------
  public HashSet<Layer> multi = new HashSet<>();
  // ---------- Selection ----------
  public int selShape = SEL_RECT; public boolean hasSel = false;
  /**
   * Bounds of the active selection, read together with selShape and hasSel. newDocument clears
   * hasSel and selCustom but leaves these numbers as they are.
   */
  public float selX, selY, selW, selH;
  public Path selCustom = null;     // custom selection path
  public int selFeather = 0;        // selection edge softness
  public boolean selAllLayers = true;

  // ---------- Undo ----------
  ArrayList<Layer[]> undoStack = new ArrayList<>(); // snapshots as arrays
  ArrayList<Layer[]> redoStack = new ArrayList<>();
  Layer[] clipboard = null;

  /**
   * Keyed by font file path. Only successful loads are stored, so a path that fails is tried again
   * on every call.
   */
  HashMap<String, Typeface> tfCache = new HashMap<>();

  public int hq = 2;

  // ---------- Animation ----------
  public ArrayList<Frame> frames = new ArrayList<>();
  /**
   * Index into frames. newDocument resets it to 0 together with clearing frames.
   */
  public int curFrame = 0;
  public boolean animMode = false;
  public int animDelay = 100;
  public boolean onion = true;
  public int onionAlpha = 51;
  private Bitmap cloneSnap = null;

  /**
   * All three locations live under the app's private files directory.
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
  public static String readText(File f) throws IOException { BufferedReader br = new BufferedReader(new FileReader(f)); StringBuilder sb = new StringBuilder(); String l; while ((l = br.readLine()) != null) sb.append(l).append('\n'); br.close(); return sb.toString(); }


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
  public void registerFont(String name, InputStream in, String ext) throws IOException { String safe = name.replaceAll("[^a-zA-Z0-9_-]","_"); String fname = safe + "_" + System.currentTimeMillis() + "." + ext; File dst = new File(fontsDir, fname); FileOutputStream out = new FileOutputStream(dst); byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); out.close(); ArrayList<FontInfo> list = listFonts(); list.add(new FontInfo(name, dst.getAbsolutePath())); try { JSONArray arr = new JSONArray(); for (FontInfo f : list){ JSONObject jo = new JSONObject(); jo.put("name", f.name); jo.put("path", f.path); arr.put(jo); } FileWriter fw = new FileWriter(fontsIndexFile); fw.write(arr.toString()); fw.close(); } catch (Exception ignored) {} }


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
  private float[] fxGeom(Layer l) { float pad = 4; if (l.olOn) pad += (float) (l.olWidth + 2); if (l.hasShadow) { double off = Math.sqrt((double) l.shadowDx * l.shadowDx + (double) l.shadowDy * l.shadowDy) + (double) l.shadowSpread + (double) l.shadowBlur * 2 + 2; pad = (float) (pad + off); } if (l.blur > 0) pad += l.blur * 0.75f + 2; if (l.warp != null) { RectF wb = warpRect(l); float over = Math.max(Math.max(l.x - wb.left, wb.right - (l.x + l.w)), Math.max(l.y - wb.top, wb.bottom - (l.y + l.h))); if (over > 0) pad += over + 2; } pad = Math.min(pad, 1500f);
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
  private String fxKey(Layer l, float origin, int variant) { StringBuilder sb = new StringBuilder(); sb.append(l.kind).append('|').append(l.w).append('x').append(l.h).append('|').append(l.rev).append('|').append(System.identityHashCode(l.bmp)).append('|').append(Math.round(origin * 1000)).append('|').append(variant).append('|').append(l.text).append(l.textSize).append(l.textColor).append(l.fontPath).append(l.textBold).append(l.textItalic).append(l.textAlign).append(l.letterSp).append(l.lineSp).append('|').append(l.shapeType).append(l.cornerRadius).append(l.hasFill).append(l.fillType).append(l.fillColor1).append(l.fillColor2).append(l.hasStroke).append(l.strokeColor).append(l.strokeWidth).append(l.gradientColors).append(l.gradientStops).append(l.gradientAngle).append('|').append(l.pts.size()).append(l.closed).append('|').append(l.grayscale).append(',').append(l.brightness).append(',').append(l.contrast).append(',').append(l.hue).append(',').append(l.saturation).append(',').append(l.invert).append(',').append(l.blur).append('|').append(l.overlayColor).append(',').append(l.overlayAlpha).append('|').append(l.olOn).append(l.olColor).append(',').append(l.olWidth).append(',').append(l.olPos).append('|').append(l.hasShadow).append(l.shadowColor).append(',').append(l.shadowDx).append(',').append(l.shadowDy).append(',').append(l.shadowBlur).append(',').append(l.shadowSpread).append('|').append(l.gmOn).append(l.gmOpacity).append(l.gmColors).append(l.gmStops).append(',').append(l.gmShift).append(',').append(l.gmLoop).append(',').append(l.gmMode).append(',').append(l.gmAngle).append('|').append(Arrays.hashCode(l.warp)); if (l.hasShadow) sb.append('|').append(l.rotation).append(l.flipH).append(l.flipV); return sb.toString(); }
}
