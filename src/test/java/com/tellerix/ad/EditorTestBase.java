package com.tellerix.ad;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The editor as MainActivity creates it, on a 200x100 document, drawn into real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestBase {
  static final int W = 200, H = 100;
  static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
  EditorCore2 ed;

  @Before public void start() {
    ed = new EditorCore2(RuntimeEnvironment.getApplication());
    ed.newDocument("Doc", W, H);
  }

  /** The document as the screen shows it: artboards, then every layer. */
  Bitmap render() {
    Bitmap b = Bitmap.createBitmap(ed.width, ed.height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    ed.drawArtboards(c);
    ed.drawAllLayers(c);
    return b;
  }

  static Bitmap solid(int w, int h, int color) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return b;
  }

  /** A 100x50 bitmap: red on the left half, blue on the right. */
  static Bitmap redBlueBitmap() {
    Bitmap b = solid(100, 50, RED);
    for (int x = 50; x < 100; x++) for (int y = 0; y < 50; y++) b.setPixel(x, y, BLUE);
    return b;
  }

  /** A shape layer added by addShape, then placed. */
  EditorCore2.Layer shape(String type, int color, int x, int y, int w, int h) {
    ed.addShape(type, color);
    EditorCore2.Layer l = ed.selected;
    l.x = x; l.y = y; l.w = w; l.h = h;
    return l;
  }

  /** An image layer added by addImage: a 100x50 bitmap lands 1:1 at (50,25) on the 200x100 document. */
  EditorCore2.Layer image(Bitmap b) {
    ed.addImage(b, "Image");
    return ed.selected;
  }

  static void assertColor(int expected, int actual, int tol) {
    for (int s = 0; s <= 24; s += 8) {
      int e = (expected >>> s) & 0xFF, a = (actual >>> s) & 0xFF;
      assertTrue(String.format("expected %08X, got %08X", expected, actual), Math.abs(e - a) <= tol);
    }
  }
}
