package cc.meltaza.dabashou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void opensPathTellsTheStewardWhatIsShownAndStartsIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_path", "/chat/t1")).setup();
        String base = main.get().getString(R.string.base_url);
        WebView web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/chat/t1", shadowOf(web).getLastLoadedUrl());
        main.newIntent(new Intent().putExtra("open_path", "/steward"));  // 通知点开，app 已开着
        assertEquals(base + "/steward", shadowOf(web).getLastLoadedUrl());
        assertTrue(MainActivity.isVisible());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.doUpdateVisitedHistory(web, base + "/chat/t1", false);
        assertEquals("t1", MainActivity.activeChat());
        client.doUpdateVisitedHistory(web, base + "/group/g1", false);
        assertEquals("g1", MainActivity.activeChat());
        client.doUpdateVisitedHistory(web, base + "/steward", false);
        assertEquals("", MainActivity.activeChat());

        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("DabashouApp"))
                .startSteward("tk", "u1", 31.5, 121.5);
        Intent started = shadowOf(main.get()).getNextStartedService();
        assertEquals(StewardService.class.getName(), started.getComponent().getClassName());
        assertEquals("tk", started.getStringExtra("token"));
        assertEquals(base, started.getStringExtra("base"));
        assertEquals("u1", started.getStringExtra("uid"));
        assertEquals(31.5, started.getDoubleExtra("lat", 0), 0);
        assertEquals(121.5, started.getDoubleExtra("lng", 0), 0);

        main.pause();
        assertFalse(MainActivity.isVisible());
    }
}
