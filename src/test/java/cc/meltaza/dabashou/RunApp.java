package cc.meltaza.dabashou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * 启动入口，不是测试：手机上由系统拉起主界面、起管家、显示通知，这里由 Robolectric 当宿主，
 * 只演宿主这一份，连本机的服务器替身 stubs/AppServer.java。
 * mvn -q test -Dtest=RunApp [-Drun.seconds=60] [-Dtoken=tok-li] [-Dlat=31.2304] [-Dlng=121.4737]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 1. 桌面图标拉起主界面
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // 2. 网页登录后调桥（uid 管家只存不用）
        WebView web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("DabashouApp")).startSteward(
                System.getProperty("token", "tok-li"), "u1",
                Double.parseDouble(System.getProperty("lat", "31.2304")),
                Double.parseDouble(System.getProperty("lng", "121.4737")));
        // 3. 系统照主界面发的 intent 起管家
        ServiceController<StewardService> steward = Robolectric.buildService(StewardService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 4. 用户离开 app
        main.pause().stop();
        // 5. 主线程照真实时间走，打印通知的增、换、删和拉起的页面
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> shown = new HashMap<>();
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Map<Integer, Notification> now = new HashMap<>();
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                now.put(s.getId(), s.getNotification());
                if (shown.get(s.getId()) != s.getNotification())
                    System.out.println((shown.containsKey(s.getId()) ? "replaced " : "posted ") + describe(s));
            }
            for (Integer id : shown.keySet())
                if (!now.containsKey(id)) System.out.println("removed " + id);
            shown = now;
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + (i.getComponent() != null
                        ? i.getComponent().getShortClassName() : i.getAction()) + " " + i.getExtras());
        }
        // 6. 时间到，停管家
        steward.destroy();
    }

    private static String describe(StatusBarNotification s) {
        Notification n = s.getNotification();
        StringBuilder out = new StringBuilder().append(s.getId()).append(" 「")
                .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("」 ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null)
            for (Notification.Action a : n.actions) out.append(" [").append(a.title).append("]");
        return out.toString();
    }
}
