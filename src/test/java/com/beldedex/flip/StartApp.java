package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the stub API server, then the launcher activity under Robolectric, following the screens it
 * opens; prints the texts of the screen it lands on and writes target/screen.png.
 * Run by `mvn test -Dtest=StartApp` (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = Host.startServer();
        try {
            Activity screen = Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
            for (Activity next; (next = Host.follow()) != null; ) screen = next;
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Host.texts(screen)) System.out.println("  " + text);
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
