package com.tellerix.ad;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokeTest {
  @Test public void draws() {
    EditorCore2 ed = new EditorCore2(RuntimeEnvironment.getApplication());
    ed.newDocument("Doc", 100, 80);
    ed.addShape("Rectangle", 0xFFFF0000);
    Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    ed.drawArtboards(c); ed.drawAllLayers(c);
    assertEquals(0xFFFFFFFF, b.getPixel(2, 2));
    assertEquals(0xFFFF0000, b.getPixel(50, 40));
  }
}
