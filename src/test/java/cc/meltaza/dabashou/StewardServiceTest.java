package cc.meltaza.dabashou;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** 管家的几件事，对着测试里的本地服务器跑；没设答复的接口回 500。 */
@RunWith(RobolectricTestRunner.class)
public class StewardServiceTest {

    private final Map<String, String> answers = new ConcurrentHashMap<>();  // 路径 → JSON
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;
    private ServiceController<StewardService> steward;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("steward", Context.MODE_PRIVATE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            String body = answers.get(ex.getRequestURI().getPath());
            byte[] out = body == null ? new byte[0] : body.getBytes(UTF_8);
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @After public void tearDown() {
        server.stop(0);
        CallRinger.stop();
    }

    private Intent login() {
        return new Intent().putExtra("token", "tk")
                .putExtra("base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private StewardService start(Intent intent) throws InterruptedException {
        steward = Robolectric.buildService(StewardService.class, intent).create().startCommand(0, 1);
        settle();
        return steward.get();
    }

    /** 主线程时钟往前走，再等这期间起的轮询跑完。 */
    private void advance(long seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t.getName().matches("steward-poll|steward-chat-poll|call-poll");
            if (!busy) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("polls still running");
    }

    private Set<String> titles(String channel) {
        Set<String> titles = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (channel.equals(n.getChannelId())) titles.add(text(n, Notification.EXTRA_TITLE));
        return titles;
    }

    private Notification withTitle(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(text(n, Notification.EXTRA_TITLE))) return n;
        throw new AssertionError("no notification " + title);
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private boolean ringing() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String matches(boolean working, int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++)
            list.put(new JSONObject().put("demand_id", "d" + i).put("title", "活" + i));
        return new JSONObject().put("working", working).put("matches", list).toString();
    }

    private static JSONObject message(String id, String thread, String kind, String peer, String text)
            throws Exception {
        return new JSONObject().put("message_id", id).put("thread_id", thread).put("kind", kind)
                .put("peer_name", peer).put("sender_name", "阿花").put("text", text);
    }

    /** 打开主界面（在前台），网页停在 url 上。 */
    private static ActivityController<MainActivity> showApp(String url) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        return main;
    }

    @Test public void startSavesLoginPollsAndResumesFromSavedState() throws Exception {
        StewardService noLogin = start(new Intent());
        assertTrue(shadowOf(noLogin).isStoppedBySelf());

        StewardService service = start(login().putExtra("uid", "u1").putExtra("lat", 31.5).putExtra("lng", 121.5));
        assertEquals("tk", prefs.getString("token", ""));
        assertEquals("u1", prefs.getString("uid", ""));
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(asked.containsAll(List.of("/api/app/steward?lat=31.5&lng=121.5",
                "/api/app/notify/messages?limit=60", "/api/call/incoming")));
        // 服务器回 500：什么都不记
        assertFalse(prefs.contains("booted") || prefs.contains("msg_booted") || prefs.contains("seen"));

        // 进程被杀后系统以空 intent 重启：靠存下的登录态接着轮询
        steward.destroy();
        asked.clear();
        StewardService restarted = Robolectric.buildService(StewardService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        settle();
        assertEquals(1001, shadowOf(restarted).getLastForegroundNotificationId());
        assertTrue(asked.contains("/api/app/steward?lat=31.5&lng=121.5"));
    }

    @Test public void matchesGiveOneSummaryThenAtMostThreeNewOnes() throws Exception {
        answers.put("/api/app/steward", matches(false, 2));
        start(login());
        assertTrue(asked.contains("/api/app/steward"));  // 没坐标不带 lat/lng
        assertEquals(Set.of("有 2 个活适合你"), titles("steward_match"));

        answers.put("/api/app/steward", matches(false, 6));
        advance(45);
        assertEquals(Set.of("有 2 个活适合你", "活3", "活4", "活5"), titles("steward_match"));

        // 工作中只记不推；收工后只推这之后新出的
        answers.put("/api/app/steward", matches(true, 7));
        advance(45);
        assertEquals(4, titles("steward_match").size());
        answers.put("/api/app/steward", matches(false, 8));
        advance(45);
        assertEquals(Set.of("有 2 个活适合你", "活3", "活4", "活5", "活8"), titles("steward_match"));

        // 正看着 app 不推
        ActivityController<MainActivity> main = showApp("http://127.0.0.1/steward");
        answers.put("/api/app/steward", matches(false, 9));
        advance(45);
        main.pause();
        assertTrue(prefs.getString("seen", "").contains("d9"));
        assertEquals(5, titles("steward_match").size());
    }

    @Test public void messagesBaselineFirstThenOneNotificationPerThread() throws Exception {
        String path = "/api/app/notify/messages";
        JSONArray list = new JSONArray().put(message("m0", "t1", "chat", "老王", "在吗"));
        answers.put(path, new JSONObject().put("messages", list).toString());
        start(login());
        assertTrue(titles("chat_message").isEmpty());  // 首轮只记基线

        list.put(message("m1", "t1", "chat", "老王", "一")).put(message("m2", "t1", "chat", "老王", "二"));
        for (int i = 1; i <= 7; i++) list.put(message("g" + i, "g1", "group", "互助群", "第" + i + "条"));
        list.put(message("x1", "", "chat", "无会话", "丢"));
        list.put(message("o1", "t2", "chat", "正在看", "不弹"));
        answers.put(path, new JSONObject().put("messages", list).toString());
        ActivityController<MainActivity> main = showApp("http://127.0.0.1/chat/t2");
        advance(15);
        main.pause();

        assertEquals(Set.of("老王 · 2 条新消息", "互助群 · 7 条新消息"), titles("chat_message"));
        assertEquals("二", text(withTitle("老王 · 2 条新消息"), Notification.EXTRA_TEXT));
        Notification group = withTitle("互助群 · 7 条新消息");
        assertEquals("阿花：第7条", text(group, Notification.EXTRA_TEXT));
        assertEquals("阿花：第1条\n阿花：第2条\n阿花：第3条\n阿花：第4条\n阿花：第5条\n还有 2 条",
                text(group, Notification.EXTRA_BIG_TEXT));
    }

    @Test public void callRingsOnceAndAnEmptyListClearsIt() throws Exception {
        answers.put("/api/call/incoming", "{\"calls\":[{\"call_id\":\"c1\",\"thread_id\":\"t1\","
                + "\"from_name\":\"老王\",\"mode\":\"video\",\"from\":\"u9\",\"avatar_url\":\"a.png\"}]}");
        start(login());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("c1", screen.getStringExtra("call_id"));
        assertEquals("t1", screen.getStringExtra("thread_id"));
        assertEquals("video", screen.getStringExtra("call_mode"));
        assertEquals("u9", screen.getStringExtra("from_id"));
        Notification call = shadowOf(nm).getNotification(CallRinger.notificationId("c1"));
        assertEquals("老王 邀请你视频通话", text(call, Notification.EXTRA_TITLE));
        assertEquals("接听", call.actions[0].title);
        assertEquals("挂断", call.actions[1].title);
        assertNotNull(call.fullScreenIntent);
        assertTrue(prefs.getString("incoming_call", "").contains("\"c1\""));

        advance(5);  // 同一通再来：不重复拉起
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ringing());

        answers.put("/api/call/incoming", "{\"calls\":[]}");
        advance(5);
        assertNull(shadowOf(nm).getNotification(CallRinger.notificationId("c1")));
        assertFalse(ringing());
        assertFalse(prefs.contains("incoming_call"));
    }

    @Test public void destroyEndsTheLoopsAndTheRinging() throws Exception {
        answers.put("/api/call/incoming", "{\"calls\":[{\"call_id\":\"c1\"}]}");
        start(login());
        assertTrue(ringing());
        steward.destroy();
        asked.clear();
        advance(60);
        assertFalse(ringing());
        assertTrue(asked.isEmpty());
    }
}
