/*
 * Installs five apps, starts the home screen, and draws the root view at its laid-out size into an
 * in-memory ARGB_8888 bitmap, which is then saved as a PNG. NATIVE graphics mode makes Robolectric
 * draw real pixels.
 */
package com.caldano.pagersnappyrecyclerview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.installApp;
import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.startHome;
import static org.junit.Assert.assertTrue;

/**
 * The README's start command: starts the launcher with a few installed apps and writes a
 * screenshot of its home screen to target/home-screen.png (or the file named by -Dscreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHomeScreen {

    @Test
    public void start() throws Exception {
        installApp("com.android.dialer", "Phone");
        installApp("com.android.messaging", "Messages");
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        installApp("com.example.photos", "Photos");
        View root = startHome().get().findViewById(R.id.mainRoot);

        // The size comes from the root's layout, so startHome must have laid it out; a zero width
        // or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A relative path resolves against the working directory, and its folder must already
        // exist or FileOutputStream throws.
        File file = new File(System.getProperty("screenshot", "target/home-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored. compress returns false when
            // writing fails, and the assertion turns that into a failure.
            assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Home screen written to " + file.getAbsolutePath());
    }
}
