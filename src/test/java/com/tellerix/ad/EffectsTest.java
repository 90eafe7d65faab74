/*
 * Each test builds one or two layers on the 200x100 document, sets effect fields directly,
 * renders, and compares pixels against colours worked out from the inputs. It covers colour
 * adjustments, blur, overlay, outline, shadow, gradient map, blend modes, clipping, gradient fills
 * and the lookup-table helpers. The last tests check which calls replace a layer's cached Fx
 * object, which is only rebuilt when a member marks the layer changed. A 100x50 image from image()
 * lands 1:1 at (50,25), so (100,50) is its centre.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** Drawing with effects, clipping masks, gradients and the members that mark a layer changed. */
public class EffectsTest extends EditorTestBase {
  /**
   * A grey with all three channels at 0x80.
   */
  static final int GRAY = 0xFF808080;

  /** The colour at the centre of a 100x50 image layer of one colour after {@code set} changes it. */
  int adjusted(int color, java.util.function.Consumer<EditorCore2.Layer> set) {
    // A new document for each call means every adjustment is measured on one fresh layer, not on
    // top of the previous ones.
    ed.newDocument("Doc", W, H);
    set.accept(image(solid(100, 50, color)));
    return render().getPixel(100, 50);
  }

  @Test public void adjustmentsRecolourTheLayer() {
    // Brightness 20 adds about 20% of 255: 128 + 51 = 179 = 0xB3.
    assertColor(0xFFB3B3B3, adjusted(GRAY, l -> l.brightness = 20), 2);
    assertColor(0xFF000000, adjusted(0xFF404040, l -> l.contrast = 100), 2);
    // Grayscale 100 and saturation -100 should both reduce pure red to its luminance: about 0.2126
    // × 255 ≈ 54 = 0x36.
    assertColor(0xFF363636, adjusted(RED, l -> l.grayscale = 100), 3);
    assertColor(0xFF363636, adjusted(RED, l -> l.saturation = -100), 3);
    assertColor(0xFF00FFFF, adjusted(RED, l -> l.invert = true), 2);
    int cyan = adjusted(RED, l -> l.hue = 180);
    // A 180° hue turn moves red toward cyan. The check is loose because the exact channels depend
    // on the hue rotation used.
    assertTrue(Color.red(cyan) < 60 && Color.green(cyan) > 60 && Color.blue(cyan) > 60);
  }

  @Test public void blurSoftensTheEdge() {
    shape("Rectangle", RED, 50, 25, 100, 50);
    // x 47 is three pixels left of the rectangle's edge at 50, so it is white until blur spreads
    // red into it.
    assertEquals(WHITE, render().getPixel(47, 50));
    ed.selected.blur = 10;
    int edge = render().getPixel(47, 50);
    assertTrue(Color.green(edge) < 250 && Color.green(edge) > 0);
  }

  @Test public void overlayColourTintsOnlyTheLayersPixels() {
    EditorCore2.Layer l = image(solid(100, 50, RED));
    l.overlayColor = BLUE; l.overlayAlpha = 255;
    Bitmap b = render();
    assertColor(BLUE, b.getPixel(100, 50), 2);
    // (30,50) is outside the image, which shows that the overlay tints only the layer's own
    // pixels.
    assertEquals(WHITE, b.getPixel(30, 50));
  }

  @Test public void outlineDrawsAroundTheOutsideOrInside() {
    EditorCore2.Layer l = shape("Rectangle", RED, 50, 25, 100, 50);
    l.olOn = true; l.olColor = BLACK; l.olWidth = 6;
    Bitmap b = render();
    // By default the 6 px outline lies outside the edge, so (47,50) is black and (53,50) is still
    // red. olPos 2 moves it inside.
    assertColor(BLACK, b.getPixel(47, 50), 2);
    assertColor(RED, b.getPixel(53, 50), 2);
    l.olPos = 2;
    b = render();
    assertEquals(WHITE, b.getPixel(47, 50));
    assertColor(BLACK, b.getPixel(52, 50), 2);
  }

  @Test public void shadowFallsAtItsOffset() {
    EditorCore2.Layer l = shape("Rectangle", RED, 50, 25, 100, 50);
    l.hasShadow = true; l.shadowColor = BLACK; l.shadowDx = 10; l.shadowDy = 10; l.shadowBlur = 0;
    Bitmap b = render();
    // The shadow is the 50..150 × 25..75 rectangle moved by (10,10), so (155,80) is shadow and
    // (45,50) on the opposite side is clear.
    assertColor(BLACK, b.getPixel(155, 80), 2);
    assertEquals(WHITE, b.getPixel(45, 50));
    assertColor(RED, b.getPixel(100, 50), 2);
    l.shadowColor = 0x80000000; l.shadowBlur = 2;
    // Half-transparent black over white gives about 0x7F grey at (155,60), inside the shadow's
    // right strip.
    assertColor(0xFF7F7F7F, render().getPixel(155, 60), 4);
  }

  @Test public void gradientMapMapsLuminanceToThePalette() {
    int c = adjusted(GRAY, l -> { l.gmOn = true; l.gmColors = new ArrayList<>(Arrays.asList(BLACK, RED)); });
    // Grey 0x80 has luminance near 0.5, so it maps halfway along black→red to 0x800000.
    assertColor(0xFF800000, c, 3);
  }

  @Test public void blendModesAndAlphaMixWithWhatIsBelow() {
    image(solid(100, 50, 0xFF00FF00));
    EditorCore2.Layer top = shape("Rectangle", 0xFFFF00FF, 50, 25, 100, 50);
    top.blendMode = 1;
    // Green under magenta: mode 1 multiplies complementary channels to black, and mode 5 is
    // expected to give white.
    assertColor(BLACK, render().getPixel(100, 50), 2);
    top.blendMode = 5;
    assertColor(WHITE, render().getPixel(100, 50), 2);
    top.blendMode = 0; top.alpha = 128;
    // Alpha 128 averages magenta and green to about 0x80 in every channel.
    assertColor(0xFF808080, render().getPixel(100, 50), 3);
    // An unknown mode number gives no blend mode.
    assertEquals(null, EditorCore2.blendModeOf(42));
  }

  @Test public void multiplyKeepsWhatIsBelowWhereTheLayerIsTransparent() {
    shape("Rectangle", 0xFFC86432, 0, 0, W, H);
    image(solid(100, 50, 0xFF4080C0)).blendMode = 1;
    Bitmap b = render();
    // Multiply channel by channel: 0xC8×0x40/255 ≈ 0x32, 0x64×0x80/255 ≈ 0x32, 0x32×0xC0/255 ≈
    // 0x26. Outside the image at x 48 the base keeps its colour.
    assertColor(0xFF323226, b.getPixel(100, 50), 2);
    assertColor(0xFFC86432, b.getPixel(48, 50), 2);
  }

  @Test public void clipShowsTheLayerOnlyInsideTheBaseBelow() {
    shape("Rectangle", BLUE, 50, 25, 100, 50);
    ed.addImage(solid(W, H, RED), "Top");
    ed.selected.x = 0; ed.selected.y = 0; ed.selected.w = W; ed.selected.h = H;
    ed.clipSelected();
    Bitmap b = render();
    assertColor(RED, b.getPixel(100, 50), 2);
    // The full-document red layer shows only where the blue rectangle below it is, so (20,10)
    // stays white.
    assertEquals(WHITE, b.getPixel(20, 10));
    ed.releaseClip();
    assertColor(RED, render().getPixel(20, 10), 2);
  }

  @Test public void clipNeedsAVisibleUnclippedBaseBelow() {
    EditorCore2.Layer base = shape("Rectangle", BLUE, 50, 25, 100, 50);
    int undos = ed.undoStack.size();
    // The only layer has nothing below it, so the call changes nothing and pushes no undo step.
    ed.clipSelected();                       // the bottom layer has nothing below
    assertNull(base.clipBase);
    shape("Rectangle", RED, 0, 0, 10, 10);
    base.visible = false;
    // The layer below is hidden, so it cannot serve as a base.
    ed.clipSelected();
    assertNull(ed.selected.clipBase);
    ed.releaseClip();
    // The one extra undo step comes from adding the second shape. Neither refused clip nor
    // releasing a clip that does not exist pushes one.
    assertEquals(undos + 1, ed.undoStack.size());
  }

  @Test public void gradientShaderFollowsColoursAndAngle() {
    EditorCore2.Layer l = shape("Rectangle", RED, 0, 0, W, H);
    l.fillType = 1; l.gradientColors.addAll(Arrays.asList(RED, BLUE));
    Bitmap b = render();
    assertColor(RED, b.getPixel(1, 50), 20);
    // At angle 0 the two-colour gradient runs from red at the left edge to blue at the right. The
    // tolerance is wide because the edge pixels are not exactly at the end stops.
    assertColor(BLUE, b.getPixel(198, 50), 20);
    l.gradientAngle = 90;
    b = render();
    int top = b.getPixel(100, 1), bottom = b.getPixel(100, 98);
    // At 90° the gradient runs top to bottom instead.
    assertTrue(Color.red(top) > Color.blue(top) && Color.blue(bottom) > Color.red(bottom));
  }

  @Test public void stopsAndLookUpTable() {
    // evenStops(n) spreads n stops evenly from 0 to 1, and a single stop sits at 0.
    assertEquals(Arrays.asList(0f, 0.5f, 1f), EditorCore2.evenStops(3));
    assertEquals(Arrays.asList(0f), EditorCore2.evenStops(1));
    ArrayList<Integer> bw = new ArrayList<>(Arrays.asList(BLACK, WHITE));
    int[] lut = EditorCore2.buildLut(bw, null, 0, false);
    assertEquals(BLACK, lut[0]);
    // The 256-entry table runs black→white, so entry 128 is about mid grey.
    assertEquals(0x808080, lut[128] & 0xFFFFFF);
    assertEquals(WHITE, lut[255]);
    // The fourth argument reverses the table, so its last entry becomes black.
    assertEquals(BLACK, EditorCore2.buildLut(bw, null, 0, true)[255]);
    // An offset of 50 shifts the table by about half its length, so entry 0 takes the unshifted
    // entry 127.
    assertEquals(lut[127], EditorCore2.buildLut(bw, null, 50, false)[0]);
    // stops out of order are sorted with their colours; a count that does not match is ignored
    assertEquals(WHITE, EditorCore2.buildLut(bw, new ArrayList<>(Arrays.asList(1f, 0f)), 0, false)[0]);
    // One stop for two colours does not match, so the table is built as if no stops were given.
    assertArrayEquals(lut, EditorCore2.buildLut(bw, new ArrayList<>(Arrays.asList(0.3f)), 0, false));
  }

  @Test public void copyGradientMapCopiesThePalette() {
    EditorCore2.Layer src = shape("Rectangle", RED, 0, 0, 10, 10), dst = shape("Rectangle", RED, 0, 0, 10, 10);
    src.gmOn = true; src.gmColors.addAll(Arrays.asList(BLACK, RED)); src.gmMode = 2;
    ed.copyGradientMap(src, dst);
    assertTrue(dst.gmOn);
    assertEquals(src.gmColors, dst.gmColors);
    // The palette is copied by value, so later edits to one layer's list do not change the other.
    assertNotSame(src.gmColors, dst.gmColors);
    assertEquals(2, dst.gmMode);
    // A null source is expected to return without throwing.
    ed.copyGradientMap(null, dst);
  }

  @Test public void editShapeStyleRebuildsTheEffectCache() {
    EditorCore2.Layer l = shape("Rectangle", RED, 50, 25, 100, 50);
    l.hasShadow = true;
    render();
    EditorCore2.Fx before = l.fx;
    render();
    // The second render reuses the cached Fx because nothing changed between renders.
    assertSame(before, l.fx);
    ed.editShapeStyle(l);
    render();
    // editShapeStyle marks the layer changed, so the next render builds a new Fx.
    assertNotSame(before, l.fx);
  }

  @Test public void finishStrokeRebuildsTheSelectedLayersCache() {
    EditorCore2.Layer l = image(solid(100, 50, RED));
    l.hasShadow = true;
    ed.drawStroke(60, 50, 140, 50, BLUE, 4, EditorCore2.STROKE_DRAW);
    render();
    EditorCore2.Fx before = l.fx;
    ed.finishStroke();
    render();
    // The stroke alone leaves the cache in place. finishStroke marks the selected layer changed so
    // the shadow is rebuilt.
    assertNotSame(before, l.fx);
  }

  @Test public void renderVectorShowsMovedPoints() {
    ArrayList<float[]> pts = new ArrayList<>(Arrays.asList(new float[]{20, 20}, new float[]{60, 20}, new float[]{60, 60}));
    ed.finishPen(pts, new ArrayList<>(), true, RED, BLACK, 2, true, false, false, 0, 0, 0, 0);
    EditorCore2.Layer v = ed.selected;
    v.olOn = true; v.olWidth = 2;
    // (55,30) is inside the filled triangle (20,20),(60,20),(60,60).
    assertColor(RED, render().getPixel(55, 30), 2);
    v.pts.get(1)[0] = 160; v.pts.get(2)[0] = 160;
    ed.renderVector(v);
    // After moving points 1 and 2 to x 160, the hypotenuse at x 150 is at y ≈ 20 + 130/140 × 40 ≈
    // 57, so (150,40) is inside. renderVector has to run first for the move to show.
    assertColor(RED, render().getPixel(150, 40), 2);
  }
}
