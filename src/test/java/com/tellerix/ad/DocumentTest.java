/*
 * Each test starts from EditorTestBase's fresh 200x100 document, drives the public editor members
 * directly and then checks fields, undo stack sizes or pixels from render(). It covers document
 * reset, font storage, artboard layout, placement of new layers, hit testing, stack operations,
 * merging, undo/redo snapshots and thumbnails. Layers added later sit at higher indexes and draw
 * above earlier ones, which several pixel checks depend on. Where a size or position is asserted,
 * the expected number is worked out from the 200x100 document, the 40 px artboard gap or the 2x
 * raster scale the editor uses.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.Test;

/** The document, fonts, artboards, adding layers, hit testing, layer operations, undo and thumbnails. */
public class DocumentTest extends EditorTestBase {

  /**
   * The rectangle, the second artboard and the animation started here all belong to the old
   * document, so each must be gone after newDocument.
   */
  @Test public void newDocumentStartsClean() {
    shape("Rectangle", RED, 0, 0, 10, 10);
    ed.addArtboard(50, 50);
    ed.animStart();
    ed.newDocument("Next", 300, 150);
    assertEquals(300, ed.width);
    assertEquals(150, ed.height);
    assertEquals(1, ed.artboards.size());
    assertEquals("Next", ed.artboards.get(0).name);
    assertSame(ed.artboards.get(0), ed.selectedArtboard);
    assertTrue(ed.layers.isEmpty() && ed.frames.isEmpty());
    // Undo must not bring back the rectangle, so newDocument also clears the history rather than
    // pushing a step.
    ed.undo();
    assertTrue(ed.layers.isEmpty());
    // The new 300x150 artboard fills the render bitmap, so its last pixel (299,149) is white.
    assertEquals(WHITE, render().getPixel(299, 149));
  }

  /**
   * Registering copies the font into the app's files directory under "fonts" and records it in
   * fonts.json; listFonts reads that record back.
   */
  @Test public void fontsAreRegisteredListedAndLoaded() throws Exception {
    try (InputStream in = getClass().getResourceAsStream("/fonts/Arvo-Bold.ttf")) {
      ed.registerFont("Arvo Bold", in, "ttf");
    }
    ArrayList<EditorCore2.FontInfo> fonts = ed.listFonts();
    assertEquals(1, fonts.size());
    assertEquals("Arvo Bold", fonts.get(0).name);
    File file = new File(fonts.get(0).path);
    assertEquals(new File(ed.ctx.getFilesDir(), "fonts"), file.getParentFile());
    assertEquals(1, new JSONArray(EditorCore2.readText(new File(ed.ctx.getFilesDir(), "fonts.json"))).length());
    Paint own = new Paint(), plain = new Paint();
    own.setTypeface(ed.getTypeface(file.getPath()));
    plain.setTypeface(ed.getTypeface(null));
    // The measured widths must differ by more than half a pixel, which shows that getTypeface
    // really loaded the file instead of falling back.
    assertNotEquals(plain.measureText("Wide words"), own.measureText("Wide words"), 0.5f);
    Paint bad = new Paint();
    bad.setTypeface(ed.getTypeface("/missing/font.ttf"));
    // A path that does not exist must fall back to the same typeface as null, so the widths match
    // within 0.01.
    assertEquals(plain.measureText("Wide words"), bad.measureText("Wide words"), 0.01f);
    assertTrue(file.delete());
    // fonts.json still holds one entry, so listFonts has to skip entries whose file is gone.
    assertTrue(ed.listFonts().isEmpty());
  }

  @Test public void artboardsAreAddedLaidOutAndFound() {
    ed.addArtboard(100, 50);
    EditorCore2.Artboard second = ed.artboards.get(1);
    // The first artboard is 200 wide and the new one is placed after a 40 px gap: x = 200 + 40 =
    // 240, and width = 240 + 100 = 340.
    assertEquals(240, second.x);
    assertEquals(340, ed.width);
    assertSame(second, ed.getArtboardAt(250, 10));
    // x 220 falls in the gap between the two artboards, so no artboard is found there.
    assertNull(ed.getArtboardAt(220, 10));
    // The expected result stacks the artboards: the second moves to x 0, y = 100 + 10 = 110, and
    // the height becomes 110 + 50 = 160.
    ed.layoutArtboards(2, 1, 0, 10);
    assertEquals(0, second.x);
    assertEquals(110, second.y);
    assertEquals(160, ed.height);
    second.color = BLUE;
    // (50,130) lies inside the moved second artboard (x 0..100, y 110..160), so its new colour
    // shows.
    assertEquals(BLUE, render().getPixel(50, 130));
    ed.removeArtboard(second);
    assertEquals(100, ed.height);
    // Removing the selected artboard shrinks the height back to the first one's 100 and moves the
    // selection onto the remaining artboard.
    assertSame(ed.artboards.get(0), ed.selectedArtboard);
    ed.resize(300, 120);
    assertEquals(300, ed.artboards.get(0).w);
    // render() sizes its bitmap from ed.width and ed.height, so a white pixel at (299,119) shows
    // that both the artboard and the document grew to 300x120.
    assertEquals(WHITE, render().getPixel(299, 119));
  }

  @Test public void recalcBoundsShiftsEverythingIntoView() {
    EditorCore2.Layer l = shape("Rectangle", RED, 10, 10, 20, 20);
    ed.artboards.get(0).x = -30;
    // The artboard at x -30 is the leftmost item, so everything shifts right by 30: the artboard
    // goes to 0 and the layer goes from 10 to 40.
    ed.recalcBounds();
    assertEquals(0, ed.artboards.get(0).x);
    assertEquals(40, l.x);
    ed.artboards.clear();
    // With no artboards left, the width is expected to stay at W.
    ed.recalcBounds();
    assertEquals(W, ed.width);
  }

  @Test public void alignCenterCentresOnTheSelectedArtboard() {
    ed.addArtboard(100, 50);
    EditorCore2.Layer l = shape("Rectangle", RED, 0, 0, 20, 10);
    ed.alignCenter(true);
    ed.alignCenter(false);
    // The new artboard becomes the selected one, so the 20x10 layer is centred on it: x = 240 +
    // (100 - 20) / 2 = 280, and y = (50 - 10) / 2 = 20.
    assertEquals(240 + 40, l.x);
    assertEquals(20, l.y);
  }

  @Test public void addedLayersArePlacedAndDrawn() {
    EditorCore2.Layer s = shape("Rectangle", RED, 50, 25, 100, 50);
    ed.addShape("Ellipse", BLUE);
    EditorCore2.Layer e = ed.selected;
    // With no size given, the ellipse takes the centred half of the 200x100 document: 100x50 at
    // (50,25).
    assertEquals(50, e.x); assertEquals(25, e.y); assertEquals(100, e.w); assertEquals(50, e.h);
    Bitmap b = render();
    assertEquals(BLUE, b.getPixel(100, 50));
    // (52,27) is in the ellipse's bounding-box corner but outside its curve, so the red rectangle
    // below shows through.
    assertEquals(RED, b.getPixel(52, 27));
    ed.addImage(solid(400, 400, GREEN), "Big");
    EditorCore2.Layer i = ed.selected;
    // The 400x400 image is expected to come in at 90x90, centred horizontally: x = (200 - 90) / 2
    // = 55.
    assertEquals(90, i.w); assertEquals(90, i.h); assertEquals(55, i.x);
    assertEquals(3, ed.layers.size());
    assertSame(s, ed.layers.get(0));
  }

  @Test public void addTextSizesTheLayerToItsText() {
    ed.addText("Hi", BLACK);
    EditorCore2.Layer t = ed.selected;
    assertEquals(EditorCore2.KIND_TEXT, t.kind);
    int w = t.w, h = t.h;
    t.text = "Hi\nthere";
    t.textSize = 64;
    // editTextStyle re-measures the layer, so two lines at size 64 must be wider and more than
    // twice as tall as one line at the starting size.
    ed.editTextStyle(t);
    assertTrue(t.w > w && t.h > 2 * h);
    Bitmap b = render();
    boolean dark = false;
    // The scan is limited to the document edge because a large text box can run past the 200x100
    // render bitmap.
    for (int x = t.x; x < Math.min(W, t.x + t.w); x++) for (int y = t.y; y < Math.min(H, t.y + t.h); y++) dark |= b.getPixel(x, y) == BLACK;
    assertTrue(dark);
  }

  @Test public void finishPenAddsAVectorLayer() {
    ArrayList<float[]> pts = new ArrayList<>(Arrays.asList(new float[]{20, 20}, new float[]{100, 20}, new float[]{20, 80}));
    ArrayList<float[]> ctrl = new ArrayList<>(Arrays.asList(null, new float[]{100, 80}));
    // The test expects red at (40,35) inside the closed triangle, a blue edge at (60,20) on the
    // top segment and white at (150,80) outside it.
    ed.finishPen(pts, ctrl, true, RED, BLUE, 4, true, true, false, 0, 0, 0, 0);
    EditorCore2.Layer v = ed.selected;
    assertEquals(EditorCore2.KIND_VECTOR, v.kind);
    assertEquals(W, v.w);
    Bitmap b = render();
    assertEquals(RED, b.getPixel(40, 35));
    assertColor(BLUE, b.getPixel(60, 20), 2);
    assertEquals(WHITE, b.getPixel(150, 80));
    pts.clear();
    // Clearing the caller's list afterwards must leave the layer's three points, so finishPen
    // keeps its own copy.
    assertEquals(3, v.pts.size());
  }

  @Test public void multiSelectMergesTickedLayers() {
    EditorCore2.Layer a = shape("Rectangle", RED, 10, 10, 20, 20), b = shape("Rectangle", BLUE, 100, 50, 20, 20);
    ed.toggleMulti(a);
    // With only one layer ticked, mergeSelected refuses and returns false.
    assertFalse(ed.mergeSelected());
    ed.toggleMulti(a);
    assertTrue(ed.multi.isEmpty());
    ed.tickAll();
    assertEquals(2, ed.multi.size());
    ed.clearTicks();
    assertTrue(ed.multi.isEmpty());
    ed.tickAll();
    assertTrue(ed.mergeSelected());
    assertEquals(1, ed.layers.size());
    EditorCore2.Layer m = ed.selected;
    assertEquals(EditorCore2.KIND_IMAGE, m.kind);
    // The merged image covers the union of the two rectangles: from a's left edge at 10 to b's
    // right edge at 100 + 20 = 120.
    assertEquals(10, m.x); assertEquals(120, m.x + m.w);
    Bitmap r = render();
    assertEquals(RED, r.getPixel(20, 20));
    assertEquals(BLUE, r.getPixel(110, 60));
    ed.undo();
    assertEquals(2, ed.layers.size());
  }

  @Test public void hitTestingFindsTheTopmostReachableLayer() {
    EditorCore2.Layer low = shape("Rectangle", RED, 0, 0, 100, 100), high = shape("Rectangle", BLUE, 50, 0, 20, 100);
    assertSame(high, ed.hitAt(60, 50));
    assertSame(low, ed.hitAt(30, 50));
    // Rotating by 90 about the centre (60,50) turns the 20x100 box into x 10..110, y 40..60. So
    // (20,50) now hits it and (60,20) misses it.
    high.rotation = 90;                      // now 100 wide and 20 high about (60,50)
    assertSame(high, ed.hitAt(20, 50));
    assertSame(low, ed.hitAt(60, 20));
    high.locked = true;
    // Locked layers are skipped, so the hit falls through to the layer below.
    assertSame(low, ed.hitAt(20, 50));
    low.visible = false;
    assertNull(ed.hitAt(20, 50));
    ed.selected = high;
    // No layer covers (150,50), and the test expects the earlier selection to stay rather than be
    // cleared.
    ed.selectAt(150, 50);
    assertSame(high, ed.selected);
    low.visible = true;
    ed.selectAt(10, 10);
    assertSame(low, ed.selected);
  }

  @Test public void layerOperationsChangeTheStack() {
    EditorCore2.Layer a = image(solid(100, 50, RED));
    // The 100x50 image is expected to end up 40x20 at the origin, so (39,19) is its last red
    // pixel.
    ed.resizeSelectedTo(40, 20, 0, 0);
    assertEquals(RED, render().getPixel(39, 19));
    ed.duplicateSelected();
    EditorCore2.Layer d = ed.selected;
    assertEquals(20, d.x);
    // The duplicate is offset by 20 and shares the same bitmap object, with both layers marked
    // shared.
    assertSame(a.bmp, d.bmp);
    assertTrue(a.shared && d.shared);
    ed.copySelected();
    ed.paste();
    // A paste of the copy of d lands a further 20 to the right, at 40.
    assertEquals(40, ed.selected.x);
    assertEquals(3, ed.layers.size());
    ed.deleteSelected();
    assertEquals(2, ed.layers.size());
    assertNull(ed.selected);
    // Moving a up one step puts it at index 1. Doing it again while it is already on top pushes no
    // undo step.
    ed.order(a, 1);
    assertSame(a, ed.layers.get(1));
    int undos = ed.undoStack.size();
    ed.order(a, 1);                          // already on top
    assertEquals(undos, ed.undoStack.size());
  }

  @Test public void flipAndRotateTurnTheLayer() {
    image(redBlueBitmap());
    ed.rotate(30);
    ed.flip(true);
    // The flip mirrors the rotation: 360 - 30 = 330.
    assertEquals(330f, ed.selected.rotation, 0.01f);
    ed.selected.rotation = 0;
    // With the rotation cleared, the horizontal flip leaves the blue right half on the left, at x
    // 60.
    assertEquals(BLUE, render().getPixel(60, 50));
    ed.rotate(-450);
    // -450 is normalised into 0..360: -450 + 720 = 270.
    assertEquals(270f, ed.selected.rotation, 0.01f);
    ed.flip(true);
    ed.rotate(90);
    Bitmap b = render();
    // The second flip turns 270 into 90 and clears the mirror, and +90 gives 180. The upright
    // image turned half a turn puts red on the right (x 140) and blue on the left (x 60).
    assertEquals(RED, b.getPixel(140, 50));
    assertEquals(BLUE, b.getPixel(60, 50));
  }

  @Test public void mergeDownAndFlattenBakeLayers() {
    shape("Rectangle", RED, 0, 0, 100, 100);
    shape("Rectangle", GREEN, 150, 0, 50, 50);
    image(solid(100, 50, BLUE)).alpha = 128;
    // The half-transparent blue image merges into the green rectangle directly below it, and the
    // merged layer keeps the lower layer's name.
    ed.mergeDown();
    assertEquals(2, ed.layers.size());
    EditorCore2.Layer m = ed.selected;
    assertEquals("Rectangle", m.name);
    assertEquals(400, m.bmp.getWidth());
    // The merged bitmap is at twice document scale (400 for 200), so bitmap (320,20) is document
    // (160,10) inside the green square, and (200,100) is document (100,50) under the half-alpha
    // blue.
    assertEquals(GREEN, m.bmp.getPixel(320, 20));
    assertEquals(128, m.bmp.getPixel(200, 100) >>> 24, 2);
    // Blue at alpha 128 over red gives roughly 0x7F red and 0x80 blue.
    assertColor(0xFF7F0080, render().getPixel(60, 50), 3);
    ed.flatten();
    assertEquals(1, ed.layers.size());
    assertEquals("Flattened", ed.selected.name);
    Bitmap flat = render();
    assertColor(0xFF7F0080, flat.getPixel(60, 50), 3);
    assertEquals(RED, flat.getPixel(10, 10));
    ed.mergeDown();                          // nothing below the only layer
    assertEquals(1, ed.layers.size());
  }

  @Test public void undoAndRedoSwapWholeLayerLists() {
    EditorCore2.Layer base = shape("Rectangle", RED, 0, 0, 100, 100);
    shape("Rectangle", BLUE, 0, 0, 50, 50);
    ed.clipSelected();
    ed.undo();
    // Undo swaps in the whole earlier layer list, so the top layer's clipBase is cleared again.
    assertNull(ed.layers.get(1).clipBase);
    ed.redo();
    assertSame(ed.layers.get(0), ed.layers.get(1).clipBase);
    // Redo brings back snapshot copies, so the base is no longer the object the test created.
    assertNotEquals(base, ed.layers.get(0));
    // Three undos take back the clip and both shape additions, leaving an empty document. A fourth
    // undo has nothing to take back.
    ed.undo(); ed.undo(); ed.undo();
    assertTrue(ed.layers.isEmpty());
    ed.undo();
    assertTrue(ed.layers.isEmpty());
    ed.redo();
    assertEquals(1, ed.layers.size());
    ed.addShape("Ellipse", GREEN);
    ed.redo();                               // a new edit dropped the redo steps
    assertEquals(2, ed.layers.size());
    for (int i = 0; i < 45; i++) ed.pushUndo();
    // The undo history is capped at 40 steps, so older steps are dropped.
    assertEquals(40, ed.undoStack.size());
  }

  @Test public void undoAndRedoBringBackArtboardsAndSize() {
    ed.addArtboard(300, 200);
    ed.resize(640, 480);
    ed.undo();
    assertEquals(2, ed.artboards.size());
    assertEquals(200, ed.artboards.get(0).w);
    // The undo puts back the state before the resize: the first artboard 200 wide, and the 300x200
    // artboard at 240, which makes the width 540 and the height 200.
    assertEquals(540, ed.width);
    assertEquals(200, ed.height);
    ed.undo();
    assertEquals(1, ed.artboards.size());
    assertEquals(W, ed.width);
    assertEquals(H, ed.height);
    ed.redo();
    assertEquals(2, ed.artboards.size());
    // Redo restores the second artboard at x 240 (200 wide + 40 gap).
    assertEquals(240, ed.artboards.get(1).x);
    assertEquals(540, ed.width);
  }

  @Test public void thumbnailsAndPickingImage() {
    EditorCore2.Layer img = image(solid(100, 50, RED));
    Bitmap t = ed.layerThumb(img, 40);
    // The thumbnail is a 40 px square on a dark background. The 100x50 image scales to 40x20 and
    // is centred, so (1,1) is background and (20,20) is red.
    assertEquals(0xFF1A1D24, t.getPixel(1, 1));
    assertEquals(RED, t.getPixel(20, 20));
    EditorCore2.Layer s = shape("Ellipse", BLUE, 0, 0, 50, 50);
    t = ed.layerThumb(s, 40);
    assertColor(BLUE, t.getPixel(20, 20), 2);
    // (2,2) is outside the ellipse's curve, so the background colour shows there.
    assertEquals(0xFF1A1D24, t.getPixel(2, 2));
    ed.canvasColor = GREEN;
    Bitmap pick = ed.flattenForPick();
    // (190,90) is outside every layer, so canvasColor shows there in the picking image.
    assertEquals(GREEN, pick.getPixel(190, 90));
    assertEquals(RED, pick.getPixel(100, 50));
    assertColor(BLUE, pick.getPixel(25, 25), 2);
  }
}
