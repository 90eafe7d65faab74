/*
 * Starts MainActivity under Robolectric with native graphics, lays its content view out at 800x600
 * and draws it into a bitmap, which is written to target/screen.png. The checks confirm that the
 * activity's editor holds one artboard and that the 800x600 white artboard fills the screen to its
 * far corner.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the program: MainActivity on a new document, its screen saved as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  @Test public void startShowsTheNewDocumentsWhiteArtboard() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    // Exact 800x600 specs make the view's size match the document that MainActivity opens, so the
    // artboard covers every pixel.
    v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 800, 600);
    Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(screen));
    // A relative path resolves against the test's working directory, and mkdirs creates target if
    // it is missing.
    File out = new File("target/screen.png");
    out.getParentFile().mkdirs();
    try (FileOutputStream fo = new FileOutputStream(out)) { screen.compress(Bitmap.CompressFormat.PNG, 100, fo); }
    assertEquals(1, a.editor.artboards.size());
    assertEquals(0xFFFFFFFF, screen.getPixel(400, 300));
    // (799,599) is the last pixel, so white there shows the artboard reaching the bottom-right
    // corner.
    assertEquals(0xFFFFFFFF, screen.getPixel(799, 599));
  }
}
