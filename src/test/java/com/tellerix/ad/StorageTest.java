/*
 * Tests writing and reading the document: bitmap export at a scale, a zip with one image per
 * artboard, saving projects to the projects directory with listing and reloading, reading a
 * hand-built .ad archive, and animation frames that swap layer sets in and out. Most tests build
 * content with the EditorTestBase helpers, push it through a save or export and back, and compare
 * the rendered pixels or the restored fields.
 */
package com.tellerix.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;

/** Export, projects, .ad files and animation frames. */
public class StorageTest extends EditorTestBase {

  /**
   * Returns null when BitmapFactory cannot decode the bytes.
   */
  static Bitmap decode(byte[] data) { return BitmapFactory.decodeByteArray(data, 0, data.length); }

  /**
   * At scale 0.5 the export is 100 by 50, and the rectangle from (50,25) to (150,75) maps to
   * (25,12.5) to (75,37.5), so (50,25) is red and (5,5) is background white.
   */
  @Test public void exportBitmapWritesPngAndJpeg() throws Exception {
    shape("Rectangle", RED, 50, 25, 100, 50);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ed.exportBitmap(png, Bitmap.CompressFormat.PNG, 0.5f);
    Bitmap b = decode(png.toByteArray());
    assertEquals(100, b.getWidth()); assertEquals(50, b.getHeight());
    assertEquals(RED, b.getPixel(50, 25));
    assertEquals(WHITE, b.getPixel(5, 5));
    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
    ed.exportBitmap(jpg, Bitmap.CompressFormat.JPEG, 1f);
    // Every JPEG stream begins with the byte 0xFF; the colour check allows a tolerance of 8
    // because JPEG is lossy.
    assertEquals(0xFF, jpg.toByteArray()[0] & 0xFF);
    b = decode(jpg.toByteArray());
    assertEquals(W, b.getWidth());
    assertColor(RED, b.getPixel(100, 50), 8);
  }

  /**
   * Entries are named prefix_index, counting from 1 in artboard order; the loop leaves the last
   * decoded entry in second.
   */
  @Test public void exportZipHoldsOneImagePerArtboard() throws Exception {
    ed.addArtboard(100, 50);
    shape("Rectangle", BLUE, 250, 10, 20, 20);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ed.exportBitmapZip(out, Bitmap.CompressFormat.PNG, "art", 1f);
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    ArrayList<String> names = new ArrayList<>();
    Bitmap second = null;
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      names.add(e.getName());
      second = decode(zin.readAllBytes());
    }
    assertEquals(Arrays.asList("art_1.png", "art_2.png"), names);
    assertEquals(100, second.getWidth());
    assertEquals(BLUE, second.getPixel(15, 15));
    assertEquals(WHITE, second.getPixel(50, 40));
  }

  /**
   * The project directory is named by the project id and holds meta.json, one bitmap file for each
   * image layer, and a thumbnail.
   */
  @Test public void projectsAreSavedListedNewestFirstAndLoaded() throws Exception {
    ed.addArtboard(100, 50);
    image(solid(100, 50, RED)).alpha = 200;
    shape("Ellipse", BLUE, 0, 0, 40, 40);
    ed.clipSelected();
    EditorCore2.ProjectMeta first = ed.saveProject("First");
    File dir = new File(ed.projectsDir(), first.id);
    JSONObject meta = new JSONObject(EditorCore2.readText(new File(dir, "meta.json")));
    assertEquals("First", meta.getString("name"));
    assertEquals(2, meta.getJSONArray("artboards").length());
    assertTrue(new File(dir, meta.getJSONArray("layers").getJSONObject(0).getString("bmpFile")).exists());
    assertTrue(new File(first.thumbPath).exists());
    Bitmap before = render();
    // The pause keeps the two saves apart in time, so the newest-first order in the listing is
    // unambiguous.
    Thread.sleep(5);
    ed.newDocument("Other", 50, 50);
    EditorCore2.ProjectMeta second = ed.saveProject("Second");
    ArrayList<EditorCore2.ProjectMeta> list = ed.listProjects();
    assertEquals(Arrays.asList(second.id, first.id), Arrays.asList(list.get(0).id, list.get(1).id));
    assertEquals("First", list.get(1).name);
    // Loading restores layer alpha, the clip link as the same layer object and both artboards, and
    // it leaves no layer selected, so the render matches pixel for pixel.
    ed.loadProject(first.id);
    assertEquals(first.id, ed.currentProjectId);
    assertEquals(2, ed.layers.size());
    assertEquals(200, ed.layers.get(0).alpha);
    assertSame(ed.layers.get(0), ed.layers.get(1).clipBase);
    assertEquals(2, ed.artboards.size());
    assertNull(ed.selected);
    assertPixelsEqual(before, render());
  }

  /**
   * Bitmaps of different sizes give arrays of different lengths and fail the comparison.
   */
  static void assertPixelsEqual(Bitmap a, Bitmap b) {
    int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[b.getWidth() * b.getHeight()];
    a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
    b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    assertArrayEquals(pa, pb);
  }

  /**
   * The frame list and the current frame index 1 both survive a save and load, and each frame
   * keeps its own layers.
   */
  @Test public void framesAreSavedWithTheProject() throws Exception {
    shape("Rectangle", RED, 0, 0, 50, 50);
    ed.animStart();
    ed.newFrame(false);
    shape("Rectangle", BLUE, 0, 0, 50, 50);
    String id = ed.saveProject("Anim").id;
    ed.newDocument("Other", 10, 10);
    ed.loadProject(id);
    assertEquals(2, ed.frames.size());
    assertEquals(1, ed.curFrame);
    assertEquals(BLUE, ed.frames.get(1).layers[0].fillColor1);
    assertEquals(RED, ed.frames.get(0).layers[0].fillColor1);
  }

  /**
   * The archive holds project.json with an image layer (kind 0) whose bmpFile names the a.png
   * entry, and a shape layer (kind 1); (20,20) falls in the image, (55,5) in the shape, and
   * (100,50) shows only the green artboard.
   */
  @Test public void loadReadsAnAdArchive() throws Exception {
    Bitmap blue = solid(20, 20, BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    blue.compress(Bitmap.CompressFormat.PNG, 100, png);
    String json = "{\"width\":120,\"height\":60,\"artboards\":[{\"w\":120,\"h\":60,\"color\":" + GREEN + "}],"
        + "\"layers\":[{\"kind\":0,\"x\":10,\"y\":10,\"w\":20,\"h\":20,\"bmpFile\":\"a.png\"},"
        + "{\"kind\":1,\"fillColor1\":" + RED + ",\"x\":50,\"y\":0,\"w\":10,\"h\":10}]}";
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      z.putNextEntry(new ZipEntry("project.json")); z.write(json.getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry("a.png")); z.write(png.toByteArray());
    }
    // Content and a project id already in place before loading show that the load replaces both
    // and starts with an empty undo stack.
    shape("Rectangle", BLACK, 0, 0, 200, 100);
    ed.saveProject("Open");
    ed.load(new ByteArrayInputStream(zip.toByteArray()));
    assertNull(ed.currentProjectId);
    assertEquals(120, ed.width);
    assertEquals(2, ed.layers.size());
    assertTrue(ed.undoStack.isEmpty());
    Bitmap b = render();
    assertEquals(BLUE, b.getPixel(20, 20));
    assertEquals(RED, b.getPixel(55, 5));
    assertEquals(GREEN, b.getPixel(100, 50));
    assertSame(ed.layers.get(0).bmp, ed.layers.get(0).origBmp);
  }

  /**
   * An archive without a project.json entry is rejected with an IOException.
   */
  @Test(expected = IOException.class) public void loadRefusesAnArchiveWithoutProjectJson() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) { z.putNextEntry(new ZipEntry("a.png")); }
    ed.load(new ByteArrayInputStream(zip.toByteArray()));
  }

  /**
   * Traced order: animStart makes frame 0 (red), newFrame(false) adds an empty frame 1, and
   * newFrame(true) adds a copy of frame 1, so the frames are red, blue, blue copy.
   */
  @Test public void framesSwapLayersInAndOut() {
    shape("Rectangle", RED, 0, 0, 50, 50);
    ed.animStart();
    assertEquals(1, ed.frames.size());
    ed.newFrame(false);
    assertEquals(1, ed.curFrame);
    assertTrue(ed.layers.isEmpty());
    shape("Rectangle", BLUE, 0, 0, 50, 50);
    ed.newFrame(true);
    assertEquals(3, ed.frames.size());
    assertEquals(BLUE, ed.layers.get(0).fillColor1);
    ed.gotoFrame(0);
    assertEquals(RED, ed.layers.get(0).fillColor1);
    assertTrue(ed.undoStack.isEmpty());
    // The 40 by 40 box gives a 40 by 20 thumbnail at the document's 2:1 aspect, and a repeated
    // request returns the same cached bitmap.
    Bitmap thumb = ed.frameThumb(ed.frames.get(1), 40, 40);
    assertEquals(40, thumb.getWidth()); assertEquals(20, thumb.getHeight());
    assertEquals(BLUE, thumb.getPixel(5, 5));
    assertEquals(WHITE, thumb.getPixel(30, 15));
    assertSame(thumb, ed.frameThumb(ed.frames.get(1), 40, 40));
    // After gotoFrame(0) the current red frame moves to the end, giving blue, blue copy, red with
    // curFrame 2; deleting frame 0 shifts curFrame to 1, deleting the current frame falls back to
    // 0 with the blue copy, and the last remaining frame cannot be deleted.
    ed.moveFrame(0, 2);
    assertEquals(2, ed.curFrame);
    assertTrue(ed.deleteFrame(0));
    assertEquals(1, ed.curFrame);
    assertEquals(RED, ed.layers.get(0).fillColor1);
    assertTrue(ed.deleteFrame(1));
    assertEquals(0, ed.curFrame);
    assertFalse(ed.deleteFrame(0));
    assertEquals(BLUE, ed.layers.get(0).fillColor1);
  }

  /**
   * On frame 1 the onion draws frame 0 faintly, tinting white to about 0xFFFFCCCC inside the red
   * rectangle; renderArray at 0.5 fills empty areas with canvasColor, while passing an artboard
   * renders that artboard's own white area.
   */
  @Test public void onionAndRenderArrayDrawOtherFrames() {
    shape("Rectangle", RED, 0, 0, 50, 50);
    ed.animStart();
    ed.newFrame(false);
    Bitmap b = solid(W, H, WHITE);
    ed.drawOnion(new Canvas(b));
    assertColor(0xFFFFCCCC, b.getPixel(10, 10), 3);
    assertEquals(WHITE, b.getPixel(100, 10));
    ed.canvasColor = GREEN;
    Bitmap r = ed.renderArray(Arrays.asList(ed.frames.get(0).layers), 0.5f, null);
    assertEquals(100, r.getWidth());
    assertEquals(RED, r.getPixel(10, 10));
    assertEquals(GREEN, r.getPixel(50, 10));
    ed.addArtboard(100, 50);
    assertEquals(WHITE, ed.renderArray(ed.layers, 1f, ed.artboards.get(1)).getPixel(50, 25));
  }
}
