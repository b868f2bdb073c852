/*
 * Inflates every XML file in the module's layout folder under the app theme, failing on the first
 * one that throws or yields null.
 */
package com.beldedex.flip;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        File[] files = new File("src/main/res/layout").listFiles();
        // The run must start in the module root, or listFiles returns null and this throws; the
        // floor catches a folder with too few layouts.
        assertTrue(files.length >= 50);
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            // A FrameLayout parent without attaching gives the root its layout params without
            // adding it anywhere.
            assertNotNull(name, LayoutInflater.from(context).inflate(id, new FrameLayout(context), false));
        }
    }
}
