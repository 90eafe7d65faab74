package com.tellerix.ad;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

/** Starts the editor on a new document and shows what it draws. */
public class MainActivity extends Activity {
  EditorCore2 editor;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    editor = new EditorCore2(this);
    editor.newDocument("Untitled", 800, 600);
    setContentView(new View(this) {
      @Override protected void onDraw(Canvas canvas) {
        editor.drawArtboards(canvas);
        editor.drawAllLayers(canvas);
      }
    });
  }
}
