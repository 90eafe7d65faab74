/*
 * Tests for the tools that change pixels or mesh points of one layer, often the 100x50 image that
 * image() places 1:1 at (50,25). Warp points sit on a 5x5 grid, indexed row by row from 0 at the
 * top left to 24 at the bottom right, with coordinates stored from 0 to 1 across the layer. Shapes
 * and strokes are turned into bitmaps at twice document scale, so a 100 wide shape becomes 200
 * pixels. Tests also check that a locked layer, a missing selection or empty input is refused
 * without an undo step, and that one undo takes back a whole tool action.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** Warp, liquify, strokes, rasterizing, background removal, expand, heal, clone, blend and scatter. */
public class PixelToolsTest extends EditorTestBase {

  /** A 100x50 image as a decoder gives it (immutable): red on the left half, blue on the right. */
  EditorCore2.Layer redBlue() {
    // Copying with mutable set to false gives an immutable bitmap, so the tools have to work on
    // their own copy.
    return image(redBlueBitmap().copy(Bitmap.Config.ARGB_8888, false));
  }

  /**
   * Pairs up a flat x, y list into points; an odd trailing value would throw.
   */
  static ArrayList<float[]> points(float... xy) {
    ArrayList<float[]> out = new ArrayList<>();
    for (int i = 0; i < xy.length; i += 2) out.add(new float[]{xy[i], xy[i + 1]});
    return out;
  }

  @Test public void warpMovesAndBakesTheMesh() {
    EditorCore2.Layer l = image(solid(100, 50, RED));
    assertTrue(ed.prepareWarp(l));
    // Point 0 is the top-left corner (50,25), within 5 px of (51,26). Point 12 is the grid centre
    // (100,50). (60,30) is near no point.
    assertEquals(0, ed.findWarpPoint(l, 51, 26, 5));
    assertEquals(12, ed.findWarpPoint(l, 100, 50, 5));
    assertEquals(-1, ed.findWarpPoint(l, 60, 30, 5));
    ed.warpPreset(l, 1, 100);                // arch: the top middle rises by 0.3 of the height
    // Point 2 is the top middle; the arch raises it by 0.3 × 50 = 15, from 25 to 10, so (100,15)
    // turns red.
    assertEquals(10f, ed.warpPointDoc(l, 2)[1], 0.01f);
    assertEquals(RED, render().getPixel(100, 15));
    ed.warpReset(l);
    assertEquals(WHITE, render().getPixel(100, 15));
    ed.moveWarpPoint(l, 24, 170, 90, 0);
    float[] p = ed.warpPointDoc(l, 24);
    assertEquals(170f, p[0], 0.01f);
    assertEquals(90f, p[1], 0.01f);
    // The last argument 0 means no falloff, so point 23 (fourth column of the bottom row) keeps
    // its normalised x of 0.75.
    assertEquals(0.75f, l.warp[23 * 2], 0.001f);
    ed.bakeWarp(l, true);
    assertNull(l.warp);
    assertEquals(170, l.x + l.w, 2);
    assertEquals(RED, render().getPixel(160, 80));
    ed.undo();
    // Baking moves the right edge to 170. Undo restores the original 50 + 100 = 150.
    assertEquals(150, ed.layers.get(0).x + ed.layers.get(0).w);
  }

  @Test public void waveWarpMovesTheGrid() {
    EditorCore2.Layer l = image(solid(100, 50, RED));
    assertTrue(ed.prepareWarp(l));
    ed.warpPreset(l, 4, 100);                // wave: the top middle rises by 0.12 of the height
    // The wave raises the top middle by 0.12 × 50 = 6: from 25 to 19.
    assertEquals(19f, ed.warpPointDoc(l, 2)[1], 0.01f);
    assertEquals(RED, render().getPixel(100, 21));
  }

  @Test public void warpNeedsAnUnlockedLayerAndSpreadsWithFalloff() {
    EditorCore2.Layer s = shape("Rectangle", RED, 50, 25, 100, 50);
    s.locked = true;
    assertFalse(ed.prepareWarp(s));
    assertNull(s.warp);
    s.locked = false;
    assertTrue(ed.prepareWarp(s));
    assertEquals(EditorCore2.KIND_IMAGE, s.kind);
    // Preparing a shape turns it into an image at twice scale, 2 × 100 = 200 pixels wide.
    assertEquals(200, s.bmp.getWidth());
    ed.moveWarpPoint(s, 12, 125, 50, 1);     // centre a quarter width right
    assertEquals(0.75f, s.warp[12 * 2], 0.001f);
    // The centre moves from 0.5 to 0.5 + 25/100 = 0.75. With falloff 1, neighbour 11 moves half as
    // far: 0.25 + 0.125 = 0.375. The right edge, point 14, stays at 1.
    assertEquals(0.375f, s.warp[11 * 2], 0.001f);
    assertEquals(1f, s.warp[14 * 2], 0.001f);
    // Index -1 is ignored and changes no point.
    ed.moveWarpPoint(s, -1, 0, 0, 0);
    assertEquals(0.75f, s.warp[12 * 2], 0.001f);
  }

  @Test public void liquifyPushesAndReconstructs() {
    EditorCore2.Layer l = redBlue();
    assertTrue(ed.prepareLiquify(l));
    // Pushing from x 90 to 110 drags red from the left half over the seam at document x 100, so x
    // 102 turns reddish.
    ed.liquifyStroke(90, 50, 110, 50, 20, 100, EditorCore2.LQ_PUSH);
    int pushed = render().getPixel(102, 50);
    assertTrue(Integer.toHexString(pushed), Color.red(pushed) > Color.blue(pushed));
    // Twenty reconstruct passes pull the mesh back until x 102 is nearly pure blue again.
    for (int i = 0; i < 20; i++) ed.liquifyStroke(95, 50, 110, 50, 20, 100, EditorCore2.LQ_RECON);
    int back = render().getPixel(102, 50);
    assertTrue(Integer.toHexString(back), Color.blue(back) > 200 && Color.red(back) < 50);
    l.locked = true;
    assertFalse(ed.prepareLiquify(l));
    ed.liquifyStroke(90, 50, 110, 50, 20, 100, EditorCore2.LQ_PUSH);
    // The locked layer cannot be prepared, so the push that follows leaves the pixel unchanged.
    assertEquals(back, render().getPixel(102, 50));
  }

  @Test public void strokesPaintEraseAndRestore() {
    ed.drawStroke(20, 50, 180, 50, RED, 10, EditorCore2.STROKE_DRAW);
    EditorCore2.Layer d = ed.selected;
    assertEquals("Drawing", d.name);
    // With nothing selected, a stroke makes a new "Drawing" layer whose bitmap is twice the
    // document width.
    assertEquals(400, d.bmp.getWidth());
    assertEquals(RED, render().getPixel(100, 50));
    ed.drawStroke(20, 50, 180, 50, 0, 4, EditorCore2.STROKE_ERASE);
    assertEquals(WHITE, render().getPixel(100, 50));
    EditorCore2.Layer img = redBlue();
    ed.drawStroke(60, 50, 140, 50, 0, 10, EditorCore2.STROKE_ERASE);
    assertEquals(WHITE, render().getPixel(70, 50));
    // Restoring needs the image's original pixels, and both halves come back unchanged.
    ed.restoreStroke(60, 50, 140, 50, 10);
    Bitmap restored = render();
    assertEquals(RED, restored.getPixel(70, 50));
    assertEquals(BLUE, restored.getPixel(130, 50));
    img.locked = true;
    ed.drawStroke(60, 30, 140, 30, GREEN, 4, EditorCore2.STROKE_DRAW);
    assertEquals("Drawing", ed.selected.name);
    // The locked image is skipped, so the stroke goes into a new Drawing layer, the third layer.
    assertEquals(3, ed.layers.size());
  }

  @Test public void cutPathClearsAlongThePathInOneUndoStep() {
    EditorCore2.Layer s = shape("Rectangle", RED, 50, 25, 100, 50);
    int undos = ed.undoStack.size();
    ed.applyCutPath(points(60, 50), 10);
    // A one-point path cuts nothing and pushes no undo step.
    assertEquals(undos, ed.undoStack.size());
    s.locked = true;
    ed.applyCutPath(points(60, 50, 140, 50), 10);
    assertEquals(EditorCore2.KIND_SHAPE, s.kind);
    assertEquals(undos, ed.undoStack.size());
    s.locked = false;
    ed.applyCutPath(points(60, 50, 100, 50, 140, 50), 10);
    // The three-point path rasterizes the shape and clears a 10 px band along y 50, while y 30
    // stays red.
    assertEquals(EditorCore2.KIND_IMAGE, s.kind);
    Bitmap cut = render();
    assertEquals(WHITE, cut.getPixel(100, 50));
    assertEquals(RED, cut.getPixel(100, 30));
    ed.undo();
    // One undo brings back both the shape kind and its pixels.
    assertEquals(EditorCore2.KIND_SHAPE, ed.layers.get(0).kind);
    assertEquals(RED, render().getPixel(100, 50));
  }

  @Test public void rasterizeBakesShapesAndText() {
    EditorCore2.Layer s = shape("Rectangle", RED, 50, 25, 100, 50);
    // The call has no effect on a shape layer; only text layers are rasterized by it.
    ed.rasterizeText(s);
    assertEquals(EditorCore2.KIND_SHAPE, s.kind);
    ed.rasterizeLayer(s, true);
    assertEquals(EditorCore2.KIND_IMAGE, s.kind);
    assertEquals("Rectangle (raster)", s.name);
    assertEquals(200, s.bmp.getWidth());
    assertEquals(RED, render().getPixel(100, 50));
    ed.addText("Hi", BLACK);
    EditorCore2.Layer t = ed.selected;
    ed.rasterizeText(t);
    assertEquals("Text (raster)", t.name);
    assertEquals(EditorCore2.KIND_IMAGE, t.kind);
    ed.undo();
    // The text layer is second in the stack, and undo restores it as text.
    assertEquals(EditorCore2.KIND_TEXT, ed.layers.get(1).kind);
  }

  @Test public void trimCropsToTheVisiblePixels() {
    Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
    for (int x = 10; x < 30; x++) for (int y = 10; y < 20; y++) b.setPixel(x, y, RED);
    EditorCore2.Layer l = image(b);
    ed.trimTransparent(l);
    // The red block at 10..30 × 10..20 inside the image at (50,25) trims it to (60,35), 20x10.
    assertEquals(60, l.x); assertEquals(35, l.y); assertEquals(20, l.w); assertEquals(10, l.h);
    assertEquals(RED, render().getPixel(61, 36));
    int undos = ed.undoStack.size();
    ed.trimTransparent(l);                   // already tight
    ed.trimTransparent(image(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    // Trimming again, and trimming a fully transparent image, push no undo step; the one extra
    // step comes from adding the second image.
    assertEquals(undos + 1, ed.undoStack.size());
  }

  @Test public void removeBackgroundClearsTheBorderColour() {
    Bitmap b = solid(60, 60, WHITE);
    for (int x = 20; x < 40; x++) for (int y = 20; y < 40; y++) b.setPixel(x, y, RED);
    Bitmap out = ed.removeBackground(b, 10, 0, 0);
    assertEquals(0, out.getPixel(2, 2));
    // (30,10) is white that connects to the border, so it is cleared too, while the red square
    // inside stays.
    assertEquals(0, out.getPixel(30, 10));
    assertEquals(RED, out.getPixel(30, 30));
    // A null bitmap gives null.
    assertNull(ed.removeBackground(null, 10, 0, 0));
  }

  @Test public void removeColorKeysAllOrTheTouchedRegion() {
    Bitmap b = solid(60, 20, WHITE);
    for (int x = 0; x < 60; x++) if (x < 20 || x >= 40) for (int y = 0; y < 20; y++) b.setPixel(x, y, RED);
    Bitmap all = ed.removeColor(b, RED, 10, 0, false, 0, 0);
    assertEquals(0, all.getPixel(5, 5));
    assertEquals(0, all.getPixel(50, 5));
    // The non-contiguous mode clears both red strips and keeps the white middle.
    assertEquals(WHITE, all.getPixel(30, 5));
    Bitmap one = ed.removeColor(b, RED, 10, 0, true, 5, 5);
    assertEquals(0, one.getPixel(10, 5));
    // The contiguous mode starts at (5,5) and clears only the left strip; the right strip beyond
    // the white gap stays.
    assertEquals(RED, one.getPixel(50, 5));
  }

  @Test public void expandGrowsTheCanvasAroundTheContent() {
    EditorCore2.Layer l = image(solid(100, 50, RED));
    assertTrue(ed.expandLayer(l, 10));
    assertEquals(120, l.bmp.getWidth()); assertEquals(60, l.bmp.getHeight());
    // The margin of 10 on each side gives 120x60 and moves the layer back by 10 on each axis,
    // keeping it 1:1.
    assertEquals(40, l.x); assertEquals(20, l.y); assertEquals(120, l.w);
    assertEquals(0, l.bmp.getPixel(5, 3));
    Bitmap grown = render();
    assertEquals(RED, grown.getPixel(51, 26));
    // The added margin is transparent, so document (45,50) shows white.
    assertEquals(WHITE, grown.getPixel(45, 50));
    l.locked = true;
    assertFalse(ed.expandLayer(l, 10));
    assertFalse(ed.expandLayer(null, 10));
  }

  @Test public void healFillsTheStrokeFromItsSurroundings() {
    Bitmap b = solid(100, 50, WHITE);
    // The black line on rows 24-25 lands at document y 49-50.
    for (int x = 0; x < 100; x++) { b.setPixel(x, 24, BLACK); b.setPixel(x, 25, BLACK); }
    image(b.copy(Bitmap.Config.ARGB_8888, false));
    assertEquals(BLACK, render().getPixel(100, 49));
    assertTrue(ed.healPath(points(60, 50, 140, 50), 8));
    int healed = render().getPixel(100, 49);
    assertTrue(Integer.toHexString(healed), Color.red(healed) > 200);
    // An empty path heals nothing and returns false.
    assertFalse(ed.healPath(new ArrayList<>(), 8));
    ed.selected = null;
    int undos = ed.undoStack.size();
    assertFalse(ed.healPath(points(60, 50), 8));
    // With no layer selected, healing fails without pushing an undo step.
    assertEquals(undos, ed.undoStack.size());
  }

  @Test public void cloneCopiesFromTheOffsetUntilItEnds() {
    redBlue();
    assertTrue(ed.cloneBegin());
    ed.cloneStroke(120, 50, 140, 50, -50, 0, 10);
    Bitmap cloned = render();
    assertEquals(RED, cloned.getPixel(130, 50));
    // The offset -50 copies from 50 px to the left, so red appears at (130,50); y 35 is outside
    // the 10 px brush.
    assertEquals(BLUE, cloned.getPixel(130, 35));
    ed.cloneEnd();
    ed.cloneStroke(120, 35, 140, 35, -50, 0, 10);
    // After cloneEnd, cloneStroke changes nothing.
    assertEquals(BLUE, render().getPixel(130, 35));
    ed.selected = null;
    int undos = ed.undoStack.size();
    assertFalse(ed.cloneBegin());
    assertEquals(undos, ed.undoStack.size());
  }

  @Test public void blendSoftensAndSmudgeDrags() {
    redBlue();
    ed.blendStroke(95, 40, 105, 40, 20, 100, 1);
    int soft = render().getPixel(100, 40);
    // Blend mode 1 mixes across the red/blue seam at x 100, so the pixel has both channels.
    assertTrue(Integer.toHexString(soft), Color.red(soft) > 40 && Color.blue(soft) > 40);
    ed.blendStroke(80, 65, 120, 65, 20, 100, 0);
    Bitmap smudged = render();
    int dragged = smudged.getPixel(104, 65);
    // Smudge mode 0 drags red rightwards along y 65 past the seam; y 28 is away from the stroke
    // and stays blue.
    assertTrue(Integer.toHexString(dragged), Color.red(dragged) > Color.blue(dragged));
    assertEquals(BLUE, smudged.getPixel(104, 28));
  }

  @Test public void scatterCopiesTheLayerIntoTheArea() {
    EditorCore2.Layer src = shape("Rectangle", RED, 0, 0, 10, 10);
    // Five copies of the 10x10 source at 50-100% size come out 5 to 10 wide, named from "Scatter
    // 1", with centres inside the 200x100 document.
    assertEquals(5, ed.scatter(src, 5, 50, 100, 0, 100, 100, 2, null, false, false, 1L));
    assertEquals(6, ed.layers.size());
    assertEquals("Scatter 1", ed.layers.get(1).name);
    for (EditorCore2.Layer c : ed.layers.subList(1, 6)) {
      assertTrue(c.w >= 5 && c.w <= 10);
      float cx = c.x + c.w / 2f, cy = c.y + c.h / 2f;
      assertTrue(cx >= -1 && cx <= W + 1 && cy >= -1 && cy <= H + 1);
    }
    ed.undo();
    // One undo removes all five copies.
    assertEquals(1, ed.layers.size());
  }

  @Test public void oneUndoTakesBackAScatteredPenSource() {
    ed.finishPen(points(20, 20, 60, 20, 60, 60), new ArrayList<>(), true, RED, BLACK, 2, true, false, false, 0, 0, 0, 0);
    assertEquals(3, ed.scatter(ed.selected, 3, 50, 100, 0, 100, 100, 2, null, false, false, 1L));
    ed.undo();
    // One undo removes the copies and leaves the pen source as a vector.
    assertEquals(1, ed.layers.size());
    assertEquals(EditorCore2.KIND_VECTOR, ed.layers.get(0).kind);
    EditorCore2.Layer pen = ed.layers.get(0), empty = image(solid(100, 50, 0));
    // An area layer with no opaque pixels yields no copies. Even so, undo afterwards leaves both
    // layers and the pen still a vector.
    assertEquals(0, ed.scatter(pen, 3, 50, 100, 0, 100, 100, 1, empty, false, false, 1L));
    ed.undo();
    assertEquals(2, ed.layers.size());
    assertEquals(EditorCore2.KIND_VECTOR, ed.layers.get(0).kind);
  }

  @Test public void oneUndoTakesBackAGroupedScatter() {
    EditorCore2.Layer src = image(solid(100, 50, RED));
    assertEquals(3, ed.scatter(src, 3, 10, 10, 0, 100, 100, 2, null, false, true, 1L));
    // With grouping on, the three copies become a single layer.
    assertEquals(2, ed.layers.size());
    ed.undo();
    assertEquals(1, ed.layers.size());
  }

  @Test public void scatterAreaRules() {
    EditorCore2.Layer src = shape("Rectangle", RED, 0, 0, 10, 10);
    // Area mode 0 needs a selection rectangle and returns -1 without one; using the source as its
    // own area returns -2; a count of 0 returns 0.
    assertEquals(-1, ed.scatter(src, 5, 50, 100, 0, 100, 100, 0, null, false, false, 1L));
    assertEquals(-2, ed.scatter(src, 5, 50, 100, 0, 100, 100, 1, src, false, false, 1L));
    assertEquals(0, ed.scatter(src, 0, 50, 100, 0, 100, 100, 2, null, false, false, 1L));
    ed.setSelRect(150, 50, 40, 40);
    assertEquals(4, ed.scatter(src, 4, 100, 100, 0, 100, 100, 0, null, false, false, 2L));
    // The copies are at 100%, so 10x10, and each centre x + 5, y + 5 must fall inside the 150,50
    // selection.
    for (EditorCore2.Layer c : ed.layers.subList(1, 5)) assertTrue(c.x + 5 >= 150 && c.y + 5 >= 50);
    EditorCore2.Layer area = shape("Ellipse", BLUE, 0, 50, 60, 50);
    int n = ed.layers.size();
    assertEquals(3, ed.scatter(src, 3, 100, 100, 0, 100, 100, 1, area, false, true, 3L));
    assertEquals(n + 1, ed.layers.size());
    EditorCore2.Layer merged = ed.selected;
    assertEquals(EditorCore2.KIND_IMAGE, merged.kind);
    // The merged group stays within the 0..60 × 50..100 ellipse, give or take half a copy (5) plus
    // 1.
    assertTrue(merged.x >= -6 && merged.y >= 44 && merged.x + merged.w <= 66);
  }
}
