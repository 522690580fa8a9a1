package cc.meltaza.dabashou;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 来电页：显示谁打来、语音还是视频，接听或挂断。
 * 通知上的「接听」「挂断」以 action accept / decline 打开它，不显示直接处理。
 */
public class IncomingCallActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        findViewById(R.id.accept).setOnClickListener(v -> end(getIntent(), true));
        findViewById(R.id.decline).setOnClickListener(v -> end(getIntent(), false));
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  // 按钮跟着最新这通
        handle(intent);
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        if ("accept".equals(action) || "decline".equals(action)) {
            end(intent, "accept".equals(action));
            return;
        }
        ((TextView) findViewById(R.id.from_name)).setText(intent.getStringExtra("from_name"));
        ((TextView) findViewById(R.id.call_mode)).setText(
                "video".equals(intent.getStringExtra("call_mode")) ? "视频通话" : "语音通话");
    }

    /** 接听或挂断：停铃、撤来电通知、告诉服务器；接听再打开这通电话的会话。 */
    private void end(Intent intent, boolean accept) {
        final String callId = intent.getStringExtra("call_id");
        final String base = intent.getStringExtra("base");
        final String token = getSharedPreferences("steward", MODE_PRIVATE).getString("token", "");
        CallRinger.stop();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(CallRinger.notificationId(callId));
        // 服务器把接过、挂过的电话从 /api/call/incoming 里拿掉，管家下一圈就收掉自己的状态
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(base.replaceAll("/+$", "")
                        + (accept ? "/api/call/accept" : "/api/call/decline")).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(new JSONObject().put("call_id", callId).toString().getBytes("UTF-8"));
                }
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }, "call-answer").start();
        if (accept) {
            Intent open = new Intent(this, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("open_path", "/chat/" + intent.getStringExtra("thread_id"));
            startActivity(open);
        }
        finish();
    }
}
