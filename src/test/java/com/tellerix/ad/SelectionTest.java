/*
 * Tests the editor's selection model through the EditorTestBase helpers: each test builds a small
 * document, sets a selection as a rectangle, ellipse, path or pen outline, and then checks
 * selContains answers, the rendered pixels, the layer list and the undo stack after filling,
 * cutting or lifting the selection.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** Rectangle, ellipse, path and pen selections, and filling, cutting and lifting them. */
public class SelectionTest extends EditorTestBase {

  /**
   * The selection spans x 60 to 80 and y 30 to 50, so (70,40) is inside and (90,40) is outside;
   * the fill recolours only the inside and adds no layer.
   */
  @Test public void rectangleSelectionIsFilledOnTheSelectedLayer() {
    image(solid(100, 50, RED));
    ed.setSelRect(60, 30, 20, 20);
    assertTrue(ed.selContains(70, 40));
    assertFalse(ed.selContains(90, 40));
    assertTrue(ed.fillSelection(BLUE));
    Bitmap b = render();
    assertEquals(BLUE, b.getPixel(70, 40));
    assertEquals(RED, b.getPixel(90, 40));
    assertEquals(1, ed.layers.size());
  }

  /**
   * An ellipse set by a 100 by 100 rectangle holds its centre (50,50) but not the corner point
   * (5,5); the triangle's bounding box starts at x 60, which becomes selX.
   */
  @Test public void shapedSelectionsContainOnlyTheirShape() {
    ed.beginNewSel(EditorCore2.SEL_ELLIPSE);
    ed.setSelRect(0, 0, 100, 100);
    assertTrue(ed.selContains(50, 50));
    assertFalse(ed.selContains(5, 5));
    Path tri = new Path();
    tri.moveTo(100, 30); tri.lineTo(140, 70); tri.lineTo(60, 70); tri.close();
    ed.setSelPath(tri);
    assertEquals(60f, ed.selX, 0.01f);
    assertTrue(ed.selContains(100, 60));
    assertFalse(ed.selContains(65, 35));
    // Moving to the origin shifts the triangle by (-60,-30), so the old inner point (100,60) lands
    // on (40,30) and (100,60) itself falls outside.
    ed.moveSelTo(0, 0);
    assertTrue(ed.selContains(40, 30));
    assertFalse(ed.selContains(100, 60));
    ed.setSelRect(10, 10, 5, 5);             // a rectangle replaces the path
    assertEquals(EditorCore2.SEL_RECT, ed.selShape);
    // A width under one pixel leaves no selection at all.
    ed.setSelRect(10, 10, 0.5f, 5);
    assertFalse(ed.hasSel);
  }

  /**
   * Two points are too few for an outline; handles run parallel to the points, with null for a
   * point without a handle.
   */
  @Test public void penPointsBecomeASelection() {
    ArrayList<float[]> pts = new ArrayList<>(Arrays.asList(new float[]{20, 20}, new float[]{80, 20}));
    assertFalse(ed.penToSelection(pts, null));
    pts.add(new float[]{20, 80});
    ArrayList<float[]> handles = new ArrayList<>(Arrays.asList(null, new float[]{80, 80}));
    assertTrue(ed.penToSelection(pts, handles));
    assertEquals(EditorCore2.SEL_PATH, ed.selShape);
    // With straight edges, (55,55) would lie outside because x+y is 110 against 100 on the line
    // from (80,20) to (20,80); the handle curves that edge outward far enough to hold it, but not
    // (75,75).
    assertTrue(ed.selContains(55, 55));
    assertFalse(ed.selContains(75, 75));
  }

  /**
   * With no layer selected, the fill goes into a new layer named "Fill"; once deselected, the fill
   * returns false and pushes no undo entry.
   */
  @Test public void selectAllFillsANewLayerWhenNoneIsSelected() {
    ed.selectAll();
    assertTrue(ed.fillSelection(GREEN));
    assertEquals("Fill", ed.selected.name);
    assertEquals(GREEN, render().getPixel(199, 99));
    ed.deselect();
    int undos = ed.undoStack.size();
    assertFalse(ed.fillSelection(RED));
    assertEquals(undos, ed.undoStack.size());
  }

  /**
   * The red shape lies under the blue image; a cut limited to the selected image reports one layer
   * and uncovers red, while a cut across all layers reports two and uncovers white, and it turns
   * the shape into an image layer.
   */
  @Test public void cutSelectionClearsEveryOrOnlyTheSelectedLayer() {
    EditorCore2.Layer low = shape("Rectangle", RED, 0, 0, 100, 100);
    image(solid(100, 50, BLUE));
    ed.setSelRect(60, 30, 20, 20);
    ed.selAllLayers = false;
    assertEquals(1, ed.cutSelection());
    assertEquals(RED, render().getPixel(70, 40));
    ed.selAllLayers = true;
    assertEquals(2, ed.cutSelection());
    assertEquals(WHITE, render().getPixel(70, 40));
    assertEquals(EditorCore2.KIND_IMAGE, low.kind);
    // This rectangle overlaps neither layer, so nothing is cut and nothing is pushed on the undo
    // stack.
    ed.setSelRect(160, 80, 10, 10);
    int undos = ed.undoStack.size();
    assertEquals(0, ed.cutSelection());
    assertEquals(undos, ed.undoStack.size());
  }

  /**
   * A copy takes the selection's position and size (x 60, width 20) and leaves the source pixels
   * in place.
   */
  @Test public void selectionBecomesANewLayer() {
    EditorCore2.Layer src = image(solid(100, 50, RED));
    ed.setSelRect(60, 30, 20, 20);
    assertTrue(ed.selectionToNewLayer(false));
    EditorCore2.Layer copy = ed.selected;
    assertEquals("Layer via Copy", copy.name);
    assertEquals(60, copy.x); assertEquals(20, copy.w);
    assertEquals(RED, copy.bmp.getPixel(copy.bmp.getWidth() / 2, copy.bmp.getHeight() / 2));
    // (15,10) is in the source bitmap's own coordinates and lies under the selection: red after
    // the copy, fully transparent (0) after the cut.
    assertEquals(RED, src.bmp.getPixel(15, 10));
    // Hiding the copy lets the render show only what the cut leaves behind.
    copy.visible = false;
    ed.selected = src;
    assertTrue(ed.selectionToNewLayer(true));
    assertEquals("Layer via Cut", ed.selected.name);
    // The cut layer is inserted at index 1, above the source, and stays visible, so the render at
    // (70,40) is still red.
    assertEquals(1, ed.layers.indexOf(ed.selected));
    assertEquals(0, src.bmp.getPixel(15, 10));
    assertEquals(RED, render().getPixel(70, 40));
    // A selection over no layer content produces no new layer.
    ed.setSelRect(300, 300, 20, 20);
    assertFalse(ed.selectionToNewLayer(false));
  }
}
