/*
 * Checks the application's start under Robolectric. The runtime's application must be
 * LorladorApplication, the image loader singleton must be initialised, and the title theme must be
 * the one chosen for the configured primary colour.
 */
package com.lorlador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlador.android.utils.TurnkeyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationStartsImageLoaderAndPicksTitleThemeFromPrimaryColour() {
        // Robolectric creates the manifest's application before the test, so its start-up code has
        // run by this point.
        assertTrue(RuntimeEnvironment.getApplication() instanceof LorladorApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        // the primary colour is dark, so the light title theme is chosen
        assertEquals(R.style.Theme_Lorlador_Title_Light,
                TurnkeyConfig.getTitleTheme(RuntimeEnvironment.getApplication()));
    }
}
