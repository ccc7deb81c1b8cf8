/*
 * Runs under Robolectric in native graphics mode, so that drawing yields real pixels. The main
 * activity is taken through its full start-up, and its window's decor view is measured, laid out
 * and drawn at a fixed 480x800. The drawn bitmap is written out as a PNG.
 */
package com.obrilin.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrilin.android.activities.DocunetViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: launches the app's main screen under Robolectric, through VAApplication,
 * and saves a screenshot of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its first screen is
        // built.
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();

        View decor = activity.getWindow().getDecorView();
        // Off-screen, the decor view only gets a size from an explicit measure and layout. Without
        // both calls it would draw nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        // try-with-resources closes the stream even if compress throws. The quality value of 100
        // does not matter for lossless PNG.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen saved to " + out.getAbsolutePath());
    }
}
