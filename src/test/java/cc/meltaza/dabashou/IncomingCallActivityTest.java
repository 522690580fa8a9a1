package cc.meltaza.dabashou;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    @Test public void hangUpFromTheNotificationAndAnswerFromTheButton() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();  // 路径、Authorization、正文
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("steward", Context.MODE_PRIVATE).edit().putString("token", "tk").commit();
        Intent call = new Intent().putExtra("call_id", "c1").putExtra("thread_id", "t1")
                .putExtra("from_name", "老王").putExtra("call_mode", "video")
                .putExtra("base", "http://127.0.0.1:" + server.getAddress().getPort());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(CallRinger.notificationId("c1"), new Notification.Builder(app, "incoming_call")
                .setSmallIcon(R.drawable.ic_stat_steward).build());
        CallRinger.start(app);

        IncomingCallActivity hangUp = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(call).setAction("decline")).create().get();
        assertEquals("POST /api/call/decline Bearer tk {\"call_id\":\"c1\"}", posts.poll(5, TimeUnit.SECONDS));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(shadowOf(nm).getNotification(CallRinger.notificationId("c1")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(hangUp.isFinishing());

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, call).setup().get();
        assertEquals("老王", ((TextView) screen.findViewById(R.id.from_name)).getText().toString());
        assertEquals("视频通话", ((TextView) screen.findViewById(R.id.call_mode)).getText().toString());
        screen.findViewById(R.id.accept).performClick();
        assertEquals("POST /api/call/accept Bearer tk {\"call_id\":\"c1\"}", posts.poll(5, TimeUnit.SECONDS));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/chat/t1", open.getStringExtra("open_path"));
        assertTrue(screen.isFinishing());
        server.stop(0);
    }
}
