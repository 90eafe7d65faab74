/*
 * Holds an editor's project state (layer stack, artboards, canvas size and color, selection, undo
 * and redo stacks, and an optional list of animation frames) and moves it to and from storage.
 * saveProject writes meta.json and thumb.png into a per-project directory under projectsDir, and
 * loadProject reads that directory back. load reads a zip archive holding project.json plus image
 * entries looked up by name. layerToJson and jsonToLayer map each layer property to its own JSON
 * key, and the reader falls back to defaults for missing keys. Both loaders clear the selection,
 * undo and redo state, and animation state before refilling the lists.
 */
package com.tellerix.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and are read and replaced directly by callers; the load methods reset and
 * refill this same instance rather than building a new one.
 */
class EditorCore2 {
    // Project data
    public ArrayList<Layer> layers = new ArrayList<>();
    /**
     * After either load the first artboard becomes selectedArtboard, and saveProject renders the
     * thumbnail from it.
     */
    public ArrayList<Artboard> artboards = new ArrayList<>();
    /**
     * Set to null at the end of every load, because the loaded layers are new objects.
     */
    public Layer selected = null;
    public Artboard selectedArtboard = null;
    public int width = 800, height = 600;
    public int canvasColor = Color.WHITE;

    /**
     * While null, the next saveProject creates an id from the clock; after a save or loadProject
     * it keeps that id, so later saves overwrite the same directory. load(InputStream) leaves it
     * unchanged.
     */
    public String currentProjectId = null;

    // Selection state
    public HashSet<Layer> multi = new HashSet<>();
    /**
     * Both loaders set this to false and set selCustom to null, so no selection outlives a load.
     */
    public boolean hasSel = false;
    public Path selCustom = null;

    // History
    ArrayList<Layer[]> undoStack = new ArrayList<>();
    /**
     * Each entry is an array of layers; both loaders clear both stacks, and saveProject writes
     * neither to disk.
     */
    ArrayList<Layer[]> redoStack = new ArrayList<>();

    /**
     * Multiplier read by hqScale; values below 1 are treated as 1.
     */
    public int hq = 2;

    // ===== Project storage =====
    public static class Artboard {
        /**
         * The constructor sets only name, size and color, so x and y start at 0 until set.
         */
        public String name; public int x,y,w,h;
        public int color;
        public Artboard(String n, int ww, int hh) { name=n; w=ww; h=hh; color=Color.WHITE; }
    }

    File projectsDir;

    /**
     * Returned by saveProject; its modified time is read after the files are written, so it can be
     * slightly later than the value stored in meta.json.
     */
    public static class ProjectMeta {
        public String id; public String name; public long modified; public String thumbPath;
        public ProjectMeta(String i, String n, long m, String t) { id=i; name=n; modified=m; thumbPath=t; }
    }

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
        FileWriter fw = new FileWriter(metaFile); fw.write(meta.toString()); fw.close();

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
        while ((entry = zis.getNextEntry()) != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n=zis.read(buf))>0) bos.write(buf,0,n);
            // The read loop ends when read returns -1 at the end of the current entry.
            if (entry.getName().equals("project.json")) json = new JSONObject(bos.toString("UTF-8"));
            else bmpData.put(entry.getName(), bos.toByteArray());
        }
        zis.close();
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
        // currentProjectId is not touched, so a following saveProject reuses whatever id was
        // current before the archive was read.
        selected=null;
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
        JSONArray gs=new JSONArray(); for(float s:l.gradientStops) gs.put((double)s); j.put("gradientStops",gs);
        j.put("gradientAngle",l.gradientAngle);
        if(l.text!=null) j.put("text",l.text);
        j.put("textColor",l.textColor); j.put("textSize",l.textSize);
        j.put("textBold",l.textBold); j.put("textItalic",l.textItalic);
        j.put("textAlign",l.textAlign); j.put("letterSp",l.letterSp);
        j.put("lineSp",l.lineSp);
        if(l.fontPath!=null) j.put("fontPath",l.fontPath);
        // Vector path points and their control points (null entries kept as JSON null)
        JSONArray pa=new JSONArray(); for(float[] p:l.pts){JSONArray pt=new JSONArray(); pt.put((double)p[0]); pt.put((double)p[1]); pa.put(pt);} j.put("pts",pa);
        // Null control entries are written as JSON null so positions in the array are kept;
        // jsonToLayer turns them back into null through isNull.
        JSONArray ca=new JSONArray(); for(float[] c:l.ctrl){ if(c==null) ca.put(JSONObject.NULL); else { JSONArray ct=new JSONArray(); ct.put((double)c[0]); ct.put((double)c[1]); ca.put(ct);} } j.put("ctrl",ca);
        j.put("closed",l.closed);
        j.put("hasShadow",l.hasShadow); j.put("shadowColor",l.shadowColor);
        j.put("shadowDx",l.shadowDx); j.put("shadowDy",l.shadowDy); j.put("shadowBlur",l.shadowBlur); j.put("shadowSpread",l.shadowSpread);
        j.put("olOn",l.olOn); j.put("olColor",l.olColor); j.put("olWidth",l.olWidth); j.put("olPos",l.olPos);
        j.put("gmOn",l.gmOn); j.put("gmOpacity",l.gmOpacity);
        JSONArray gmc=new JSONArray(); for(int c:l.gmColors) gmc.put(c); j.put("gmColors",gmc);
        JSONArray gms=new JSONArray(); for(float s:l.gmStops) gms.put((double)s); j.put("gmStops",gms);
        j.put("gmShift",l.gmShift); j.put("gmLoop",l.gmLoop); j.put("gmMode",l.gmMode); j.put("gmAngle",l.gmAngle);
        // Warp mesh controls, if any
        if(l.warp!=null){ JSONArray wa=new JSONArray(); for(float v:l.warp) wa.put((double)v); j.put("warp",wa); }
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
    public void drawLayerArray(Canvas c,List<Layer> layers2){
        HashMap<Layer,Bitmap> bmpCache=new HashMap<>();
        for(int i=0;i<layers2.size();i++) drawLayerWithClip(c,layers2.get(i),bmpCache);
        for(Bitmap b:bmpCache.values()) if(b!=null&&!b.isRecycled()) b.recycle();
    }


    // ===== Animation (frame stack) ===================================================
    public static class Frame { public Layer[] layers=new Layer[0]; public int delay=100; public Bitmap thumb; public boolean dirty=true; }
    /**
     * Empty means no animation. saveProject commits and writes frames only when the list is
     * non-empty.
     */
    public ArrayList<Frame> frames=new ArrayList<>();
    /**
     * Index into frames; loadProject clamps it to 0 through frames.size()-1.
     */
    public int curFrame=0;
    /**
     * Reset to false by both loaders and restored from meta.json only when frames were saved.
     */
    public boolean animMode=false;
    /**
     * Defaults to 100, the same as each Frame's delay, and is saved and restored only together
     * with frames.
     */
    public int animDelay=100;   // playback delay
}
