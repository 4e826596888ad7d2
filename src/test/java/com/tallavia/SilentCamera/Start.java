/*
 * Launches the app through Host and reports on the activity it lands on: its class, the texts Host
 * gathers from its decor view, and a PNG drawn from that same decor view inside the test process.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app started from the launcher under Robolectric, its host. Prints the
 * activity in front and its visible texts, and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Activity front = Host.launch();
        View decor = front.getWindow().getDecorView();
        System.out.println("In front: " + front.getClass().getName());
        System.out.println("Texts: " + Host.texts(decor, new ArrayList<>()));
        // Sized from the decor view's laid-out size; a decor that was never measured has width 0,
        // and createBitmap throws for that.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Relative to the working directory; if there is no target folder there, opening the
        // stream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
