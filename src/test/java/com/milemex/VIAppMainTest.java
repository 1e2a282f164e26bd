package com.milemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VIAppMainTest {
    @Test
    public void startsWithTheStartPageAndItsMenu() {
        VIAppMain main = Robolectric.setupActivity(VIAppMain.class);

        assertEquals("file:///android_asset/main_text_en.html", shadowOf(main.mView).getLastLoadedUrl());
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu);
        assertEquals("Enter", menu.findItem(VIAppMain.ID_MENU_ENTER).getTitle());
        assertEquals("Help", menu.findItem(VIAppMain.ID_MENU_HELP).getTitle());
    }
}
