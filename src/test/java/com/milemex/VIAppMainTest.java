/*
 * Robolectric tests of the start screen VIAppMain and the help screen VIHelp. Under each language
 * qualifier both screens must load that language's asset page, and the start menu must offer Enter
 * and Help. When the private app directory is aged 32 days, the start screen is expected to show
 * the expired page, drop Enter and start nothing. Menu choices must start VIHelp and VIApp, the
 * latter with request code 1; only result code 1 from VIApp finishes the start screen.
 */
package com.milemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class VIAppMainTest {
    /**
     * Counts onMenuOpened calls that pass through the proxied window callback in the menu test.
     */
    private int menuOpened = 0;

    // The page the view loaded, which must be one of the app's assets.
    private static void assertPage(String name, WebView view) throws IOException {
        assertEquals("file:///android_asset/" + name, shadowOf(view).getLastLoadedUrl());
        // Opening the asset throws IOException if no such page is bundled, which fails the test,
        // so the URL can't name a missing file.
        view.getContext().getAssets().open(name).close();
    }

    // Start and help pages of one language; the start screen offers Enter and Help.
    private void assertPages(String lang) throws IOException {
        VIAppMain main = Robolectric.buildActivity(VIAppMain.class).setup().get();
        assertPage("main_text_" + lang + ".html", main.mView);
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("Enter", menu.findItem(VIAppMain.ID_MENU_ENTER).getTitle());
        assertEquals("Help", menu.findItem(VIAppMain.ID_MENU_HELP).getTitle());
        // The help screen is built separately under the same qualifiers, so its page language must
        // match the start screen's.
        assertPage("help_text_" + lang + ".html", Robolectric.buildActivity(VIHelp.class).setup().get().mView);
    }

    @Test
    public void englishPages() throws IOException {
        assertPages("en");
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianPages() throws IOException {
        assertPages("ru");
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanPages() throws IOException {
        assertPages("ko");
    }

    @Test
    public void expiredTrialLeavesOnlyHelp() throws IOException {
        // 32 days in milliseconds is 32 × 24 × 60 × 60 × 1000 = 2,764,800,000, above the int limit
        // of 2,147,483,647, so the long literal 32L keeps the product from overflowing.
        RuntimeEnvironment.getApplication().getDir("Milemex_ACMV", Context.MODE_PRIVATE)
                .setLastModified(System.currentTimeMillis() - 32L * 24 * 60 * 60 * 1000);
        VIAppMain main = Robolectric.buildActivity(VIAppMain.class).setup().get();

        assertPage("main_text_en_e.html", main.mView);
        assertNull(shadowOf(main).getOptionsMenu().findItem(VIAppMain.ID_MENU_ENTER));
        // The Enter id is still reported as handled, yet no activity is started for it.
        assertTrue(main.onCommand(VIAppMain.ID_MENU_ENTER));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void menuOpensHelpAndCameraAndTakesItsResult() {
        VIAppMain main = Robolectric.buildActivity(VIAppMain.class).setup().get();
        Window.Callback callback = main.getWindow().getCallback();
        // Every window callback call is forwarded unchanged to the activity's own callback; only
        // onMenuOpened is counted on the way.
        main.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMenuOpened"))
                        menuOpened++;
                    return method.invoke(callback, args);
                }));

        shadowOf(main).clickMenuItem(VIAppMain.ID_MENU_HELP);
        assertEquals(VIHelp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Chosen as a user chooses it: the menu closes.
        assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, VIAppMain.ID_MENU_ENTER, 0));
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VIApp.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // A cancelled result leaves the start screen running; across the Help click, the Enter
        // action and this result, onMenuOpened is expected exactly once.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, menuOpened);
        assertFalse(main.isFinishing());
        // Result code 1, which VIApp's Finish item sets, is the one that finishes the start
        // screen.
        shadowOf(main).receiveResult(started.intent, 1, null);
        assertTrue(main.isFinishing());
    }
}
