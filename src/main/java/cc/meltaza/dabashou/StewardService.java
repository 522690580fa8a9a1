/*
 * Runs a foreground service with three polling loops against the server: one for work matches, one
 * for chat messages and one for incoming calls. It turns what they find into system notifications.
 * onStartCommand saves the token and base address in the "steward" preferences, then posts three
 * self-rescheduling runnables on a main-looper Handler. Each runnable starts a worker thread that
 * reads the token and base back from those preferences. Each loop has its own busy flag, so a slow
 * request causes the next tick to be skipped rather than stacked. Each loop also keeps state in
 * preferences (seen IDs and a bootstrap flag), and the call loop remembers the ringing call ID, so
 * results are not announced twice.
 */
package cc.meltaza.dabashou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管家后台前台服务：关掉页面也能在后台定时询问服务器有没有新活匹配你、新聊天消息和语音来电，
 * 有就发系统通知。匹配在服务器端算，这里只轮询。
 *
 *  - 工作中：把当前匹配静默记入「已见过」（不发通知）。
 *  - 未工作：首轮只发一条摘要并记基线，之后只报新增 demand_id。
 * 匹配 45 秒一圈，消息 15 秒一圈，来电 5 秒一圈。
 */
public class StewardService extends Service {

    private static final String CH_SERVICE = "steward_service";  // 常驻静默，告诉你"在帮你找"
    private static final String CH_MATCH = "steward_match";      // 有新活匹配你
    private static final int NOTIFY_SERVICE = 1001;

    /**
     * Period of the match loop only; the message loop uses a literal 15 seconds in msgTick and the
     * call loop uses CALL_INTERVAL_MS.
     */
    private static final long INTERVAL_MS = 45_000L;
    private static final long CALL_INTERVAL_MS = 5_000L;
    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Busy flags are volatile because the main thread sets them before starting a worker and the
     * worker clears them in its finally block, so both threads must see the latest value.
     */
    private volatile boolean polling = false;
    private volatile boolean pollingMessages = false;
    private volatile boolean pollingCalls = false;
    /**
     * ID of the call currently shown as ringing, or empty when none. It is written by the call
     * worker and by stopIncoming, and read on the main thread before showing, so it must stay
     * volatile.
     */
    private volatile String ringingCallId = "";
    private static final String CH_CHAT = "chat_message";       // 全局新消息（所有会话）
    private static final String CH_CALL = "incoming_call";      // 全局来电提醒
    /**
     * Each tick runs its poll and then reschedules itself. The poll only starts a thread, so the
     * delay is counted from the start of a round, not from when the request finishes.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            pollOnce();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
    private final Runnable msgTick = new Runnable() {
        @Override public void run() {
            pollMessages();
            handler.postDelayed(this, 15_000L);
        }
    };
    private final Runnable callTick = new Runnable() {
        @Override public void run() {
            pollCalls();
            handler.postDelayed(this, CALL_INTERVAL_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("steward", MODE_PRIVATE);
        createChannels();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // 启动/刷新时带上登录态（token 可能刷新过），存一份供轮询用
        String token = intent != null ? intent.getStringExtra("token") : null;
        String base = intent != null ? intent.getStringExtra("base") : null;
        String uid = intent != null ? intent.getStringExtra("uid") : null;
        double lat = intent != null ? intent.getDoubleExtra("lat", 0.0) : 0.0;
        double lng = intent != null ? intent.getDoubleExtra("lng", 0.0) : 0.0;
        // The extras are persisted only when both token and base arrived together. A start that
        // lacks either leaves the stored values, including lat/lng, unchanged.
        if (token != null && base != null) {
            prefs.edit().putString("token", token).putString("base", base)
                    .putString("uid", uid == null ? "" : uid)
                    .putFloat("lat", (float) lat).putFloat("lng", (float) lng)
                    .apply();
        } else {
            // A null intent (for example a sticky restart after the process was killed) lands
            // here, so the loops keep running on the last saved login state.
            token = prefs.getString("token", "");
            base = prefs.getString("base", "");
        }
        // With no usable login state the service stops instead of going foreground;
        // START_NOT_STICKY keeps the system from restarting it into the same empty state.
        if (token == null || token.isEmpty() || base == null || base.isEmpty()) {
            // 没登录态就没法轮询，自停
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFY_SERVICE, serviceNotification());
        // Removing pending callbacks before posting makes repeated start commands restart the
        // three loops instead of adding a second copy of each.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(msgTick);
        handler.removeCallbacks(callTick);
        handler.post(tick);      // 立刻跑一圈
        handler.post(msgTick);   // 消息同步
        handler.post(callTick);  // 来电同步
        return START_STICKY;     // 进程被杀后系统尝试重启
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(msgTick);
        handler.removeCallbacks(callTick);
        stopIncoming();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** 建渠道：服务静默（IMPORTANCE_LOW 不响不弹），匹配通知常规，聊天和来电高优先级。 */
    private void createChannels() {
        // Channels exist only from API 26; older devices use the priority set on each builder
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel svc = new NotificationChannel(CH_SERVICE, "管家后台盯活",
                NotificationManager.IMPORTANCE_LOW);
        svc.setDescription("低优先级常驻通知，表示管家正在后台帮你找活");
        NotificationChannel match = new NotificationChannel(CH_MATCH, "适合我的新活",
                NotificationManager.IMPORTANCE_DEFAULT);
        match.setDescription("别人发的活刚好匹配你的技能卡时提醒");
        NotificationChannel chat = new NotificationChannel(CH_CHAT, "聊天消息",
                NotificationManager.IMPORTANCE_HIGH);
        chat.setDescription("所有会话的新消息都提醒");
        NotificationChannel call = new NotificationChannel(CH_CALL, "语音来电",
                NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("有人打语音电话给你，锁屏也会亮屏提醒");
        // The call channel itself plays no sound and does not vibrate; ringing on this path is
        // left to CallRinger.start in showIncoming.
        call.setSound(null, null);
        call.enableVibration(false);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(svc);
        nm.createNotificationChannel(match);
        nm.createNotificationChannel(chat);
        nm.createNotificationChannel(call);
    }

    /**
     * Picks the channel-aware constructor on API 26+; on older versions the channel argument is
     * ignored.
     */
    private Notification.Builder builder(String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel) : new Notification.Builder(this);
    }

    /**
     * The path's hashCode is the request code, so each distinct path gets its own PendingIntent,
     * while FLAG_UPDATE_CURRENT refreshes the extras when the same path is reused. SINGLE_TOP with
     * CLEAR_TOP routes the tap to an existing MainActivity.
     */
    private PendingIntent openIntent(String path) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("open_path", path);
        return PendingIntent.getActivity(this, path.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification serviceNotification() {
        return builder(CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_steward)
                .setContentTitle("搭把手在后台守着消息和来电")
                .setContentText("有新活、新消息或语音来电都会提醒")
                .setContentIntent(openIntent("/steward"))
                .setOngoing(true).setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    /** 问一次服务器，按是否工作中和已见过集合推送。自带防重入。 */
    private void pollOnce() {
        // If the previous round's thread is still running, this tick does nothing. Every early
        // exit after this point must reset the flag, which is why the empty-login check clears it
        // before returning.
        if (polling) return;
        polling = true;
        final String token = prefs.getString("token", "");
        final String base = prefs.getString("base", "");
        final float lat = prefs.getFloat("lat", 0f), lng = prefs.getFloat("lng", 0f);
        if (token.isEmpty() || base.isEmpty()) { polling = false; return; }
        // Network and preference work happen off the main thread; the lambda captures the token,
        // base and coordinates read above.
        new Thread(() -> {
            try {
                // 有坐标就带上，没有就不带
                String url = base.replaceAll("/+$", "") + "/api/app/steward"
                        + ((lat != 0f || lng != 0f)
                                ? "?lat=" + URLEncoder.encode(String.valueOf(lat), "UTF-8")
                                  + "&lng=" + URLEncoder.encode(String.valueOf(lng), "UTF-8")
                                : "");
                // Trailing slashes are stripped from base before the path is appended. Coordinates
                // are added only when at least one is non-zero, so a position of exactly 0,0 is
                // treated as unknown.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // A non-200 response ends the round silently; the finally block still clears
                // polling, and the next tick retries.
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line; while ((line = r.readLine()) != null) sb.append(line);
                }
                JSONObject j = new JSONObject(sb.toString());
                JSONArray matches = j.optJSONArray("matches");
                // A response without a matches array leaves seen and booted untouched.
                if (matches == null) return;
                boolean working = j.optBoolean("working", false);

                // 已见过的 demand_id 集合，跨轮持久化
                String seenCsv = prefs.getString("seen", "");
                // seen is rebuilt from the comma-joined string on every round. Empty pieces, for
                // example from an empty stored string, are dropped.
                Set<String> seen = new LinkedHashSet<>();
                for (String s : seenCsv.split(",")) if (!s.isEmpty()) seen.add(s);
                boolean bootstrapped = prefs.getBoolean("booted", false);

                List<String> ids = new ArrayList<>();
                // While working, seen is overwritten with exactly the current match IDs and booted
                // is set. After work ends, only demands that appear later than the last working
                // round are reported.
                if (working) {
                    // 工作中：把当前匹配全记进「已见过」，不发通知
                    for (int i = 0; i < matches.length(); i++) {
                        String id = matches.getJSONObject(i).optString("demand_id", "");
                        if (!id.isEmpty()) ids.add(id);
                    }
                    prefs.edit().putBoolean("booted", true).putString("seen", String.join(",", ids)).apply();
                    return;
                } else {
                    // The first non-working round posts a single summary under the fixed key
                    // "summary" instead of one notification per match. For example, 5 matches give
                    // "有 5 个活适合你". booted is set even when there were no matches.
                    if (!bootstrapped) {
                        // 首轮只发一条摘要，下面把现有 ID 记作基线
                        if (matches.length() > 0)
                            notifyMatch("有 " + matches.length() + " 个活适合你",
                                    "按你的技能卡和干活半径筛出来的，点开看看", "summary");
                        prefs.edit().putBoolean("booted", true).apply();
                    } else {
                        // At most 3 unseen matches are notified per round. For example, with
                        // unseen IDs A, B, C and D, only A, B and C get notifications, but D is
                        // still recorded below, so it is never announced later.
                        int pushed = 0;
                        for (int i = 0; i < matches.length(); i++) {
                            JSONObject m = matches.getJSONObject(i);
                            String id = m.optString("demand_id", "");
                            if (id.isEmpty()) continue;
                            ids.add(id);
                            if (seen.contains(id)) continue;
                            if (pushed < 3) {
                                notifyMatch(m.optString("title", "有新活适合你"),
                                        m.optString("match_reason", "按你的技能卡挑出来的"), id);
                                pushed++;
                            }
                        }
                    }
                    // 把这轮出现过的全记进「见过」（无论推没推）
                    for (int i = 0; i < matches.length(); i++) {
                        // Whatever branch ran, every non-empty demand_id from this round is
                        // appended to ids, so the saved set is this round's IDs rather than a
                        // union with older ones.
                        String id = matches.getJSONObject(i).optString("demand_id", "");
                        if (!id.isEmpty()) ids.add(id);
                    }
                }
                // 限长，防 seen 无限涨
                if (ids.size() > 120) ids = ids.subList(ids.size() - 120, ids.size());
                // The trim just above keeps only the tail of the list: with 150 entries,
                // subList(30, 150) keeps the last 120. Note that notifyMatch returns early while
                // the app is visible, yet those IDs are still saved here as seen.
                prefs.edit().putString("seen", String.join(",", ids)).apply();
            } catch (Exception e) { /* 出错静默吞，下一圈再试 */ }
            finally { polling = false; }
        }, "steward-poll").start();
    }

    /** 消息总线同步：按 id 去重，新消息按 thread_id 合并成每个会话一条系统通知。 */
    private void pollMessages() {
        // Same busy-flag pattern as pollOnce, with its own flag, so a message round and a match
        // round can run at the same time.
        if (pollingMessages) return;
        pollingMessages = true;
        final String token = prefs.getString("token", "");
        final String base = prefs.getString("base", "");
        if (token.isEmpty() || base.isEmpty()) { pollingMessages = false; return; }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        base.replaceAll("/+$", "") + "/api/app/notify/messages?limit=60")
                        .openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
                JSONArray messages = new JSONObject(sb.toString()).optJSONArray("messages");
                if (messages == null) return;
                String seenCsv = prefs.getString("msg_seen", "");
                Set<String> seen = new LinkedHashSet<>();
                // Unlike the match loop, msg_seen is cumulative: new IDs are added to the stored
                // set, and joinSeen trims it when saving.
                for (String s : seenCsv.split(",")) if (!s.isEmpty()) seen.add(s);
                // On the first round every message ID is added to seen but none is grouped, so old
                // history becomes the baseline without producing notifications.
                boolean bootstrapped = prefs.getBoolean("msg_booted", false);
                // LinkedHashMap keeps threads in the order their first new message appears, so
                // notifications are posted in server order.
                Map<String, List<JSONObject>> byThread = new LinkedHashMap<>();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    String id = m.optString("message_id", "");
                    // Each ID is marked seen before the thread and visible-chat checks, so a
                    // message skipped for having no thread_id, or for belonging to the open chat,
                    // is never notified in a later round either.
                    if (id.isEmpty() || seen.contains(id)) continue;
                    seen.add(id);
                    if (!bootstrapped) continue; // 首轮只建立基线，不把历史消息全轰出来
                    String thread = m.optString("thread_id", "");
                    if (thread.isEmpty()) continue;
                    if (MainActivity.isVisible() && thread.equals(MainActivity.activeChat()))
                        continue; // 正在看这个会话，不重复弹条
                    List<JSONObject> bucket = byThread.get(thread);
                    if (bucket == null) { bucket = new ArrayList<>(); byThread.put(thread, bucket); }
                    bucket.add(m);
                }
                // The first-round branch saves the baseline and returns before notifyChat runs.
                if (!bootstrapped) {
                    prefs.edit().putBoolean("msg_booted", true)
                            .putString("msg_seen", joinSeen(seen)).apply();
                    return;
                }
                for (Map.Entry<String, List<JSONObject>> e : byThread.entrySet())
                    notifyChat(e.getKey(), e.getValue());
                prefs.edit().putString("msg_seen", joinSeen(seen)).apply();
            } catch (Exception ignored) {
            } finally {
                pollingMessages = false;
            }
        }, "steward-chat-poll").start();
    }

    /**
     * Keeps the newest 240 IDs by insertion order; stored IDs come first and this round's
     * additions last. For example, 250 IDs become subList(10, 250).
     */
    private String joinSeen(Set<String> seen) {
        List<String> arr = new ArrayList<>(seen);
        if (arr.size() > 240) arr = arr.subList(arr.size() - 240, arr.size());
        return String.join(",", arr);
    }

    /** 来电同步：有新来电就接管响铃/通知；记住当前响铃 ID，避免每 5 秒重复。 */
    private void pollCalls() {
        if (pollingCalls) return;
        pollingCalls = true;
        final String token = prefs.getString("token", "");
        final String base = prefs.getString("base", "");
        if (token.isEmpty() || base.isEmpty()) { pollingCalls = false; return; }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        base.replaceAll("/+$", "") + "/api/call/incoming").openConnection();
                // Call timeouts are shorter than the other loops' because this loop runs every 5
                // seconds.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
                JSONArray calls = new JSONObject(sb.toString()).optJSONArray("calls");
                // An empty or missing list means nothing is ringing any more, so any ring and call
                // notification from an earlier round is torn down.
                if (calls == null || calls.length() == 0) { stopIncoming(); return; }
                // Only the first listed call is handled; any others in the response are ignored
                // this round.
                JSONObject call = calls.getJSONObject(0);
                String callId = call.optString("call_id", "");
                if (callId.isEmpty()) return;
                // Repeated rounds for the same call return here, so the ring and notification are
                // started once per call ID.
                if (callId.equals(ringingCallId)) return; // 同一通已经在响
                // A different call replaces the previous one: the old ring and notification are
                // cleared, then the new ID is recorded before the UI work is posted.
                stopIncoming();
                ringingCallId = callId;
                handler.post(() -> {
                    // The ID is checked again on the main thread, because a stopIncoming that runs
                    // in between resets ringingCallId to empty and this call should then not be
                    // shown.
                    if (callId.equals(ringingCallId)) showIncoming(call);
                });
            } catch (Exception ignored) {
            } finally {
                pollingCalls = false;
            }
        }, "call-poll").start();
    }

    /**
     * Runs from the call worker thread and from onDestroy. The saved pending call and CallRinger
     * are always cleared, but the notification is cancelled only when a ringing ID is known,
     * because its notification ID is derived from that ID.
     */
    private void stopIncoming() {
        try {
            prefs.edit().remove("incoming_call").apply();
        } catch (Exception ignored) {}
        CallRinger.stop();
        if (ringingCallId.isEmpty()) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CallRinger.notificationId(ringingCallId));
        } catch (Exception ignored) {}
        ringingCallId = "";
    }

    /**
     * The request code keeps the tap, accept and decline PendingIntents apart, since
     * FLAG_UPDATE_CURRENT would otherwise make them overwrite each other. The action, when
     * non-null, tells the activity which button was pressed.
     */
    private PendingIntent callIntent(JSONObject call, String action, int requestCode) {
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) intent.setAction(action);
        intent.putExtra("call_id", call.optString("call_id", ""));
        intent.putExtra("thread_id", call.optString("thread_id", ""));
        intent.putExtra("from_name", call.optString("from_name", "搭把手用户"));
        intent.putExtra("call_mode", call.optString("mode", "voice"));
        intent.putExtra("from_id", call.optString("from", ""));
        intent.putExtra("avatar_url", call.optString("avatar_url", ""));
        intent.putExtra("base", prefs.getString("base", ""));
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showIncoming(JSONObject call) {
        String callId = call.optString("call_id", "");
        String fromName = call.optString("from_name", "搭把手用户");
        if (callId.isEmpty()) return;
        try {
            JSONObject pending = new JSONObject();
            pending.put("call_id", callId);
            pending.put("thread_id", call.optString("thread_id", ""));
            pending.put("from_name", fromName);
            pending.put("mode", call.optString("mode", "voice"));
            pending.put("from", call.optString("from", ""));
            pending.put("avatar_url", call.optString("avatar_url", ""));
            pending.put("base", prefs.getString("base", ""));
            // The pending call is also stored as JSON under "incoming_call", with the same fields
            // as the intent extras; stopIncoming removes it.
            prefs.edit().putString("incoming_call", pending.toString()).apply();
        } catch (Exception ignored) {}
        CallRinger.start(this);

        // reqBase is in 0..999. For example, a hashCode of -1234567 gives -567 after % 1000, then
        // 567, so the request codes become 4667 for tap, 4767 for accept and 4867 for decline.
        int reqBase = Math.abs(callId.hashCode() % 1000);
        PendingIntent fullIntent = callIntent(call, null, 4100 + reqBase);
        try {
            Intent open = new Intent(this, IncomingCallActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("call_id", callId);
            open.putExtra("thread_id", call.optString("thread_id", ""));
            open.putExtra("from_name", fromName);
            open.putExtra("call_mode", call.optString("mode", "voice"));
            open.putExtra("from_id", call.optString("from", ""));
            open.putExtra("avatar_url", call.optString("avatar_url", ""));
            open.putExtra("base", prefs.getString("base", ""));
            // Starting the activity from the service is wrapped in try/catch; when it fails or is
            // blocked, the notification below still carries fullIntent as its full-screen intent.
            startActivity(open); // 直接拉起来电页；被拦时由通知的全屏意图兜底
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b = builder(CH_CALL)
                .setSmallIcon(R.drawable.ic_stat_steward)
                .setContentTitle(fromName + " 邀请你" + ("video".equals(call.optString("mode", "voice")) ? "视频通话" : "语音通话"))
                .setContentText("点击接听 · 不录音")
                .setContentIntent(fullIntent)
                .setFullScreenIntent(fullIntent, true)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(new Notification.Action.Builder(R.drawable.ic_stat_steward, "接听",
                        callIntent(call, "accept", 4200 + reqBase)).build())
                .addAction(new Notification.Action.Builder(R.drawable.ic_stat_steward, "挂断",
                        callIntent(call, "decline", 4300 + reqBase)).build());
        // On API 26+ the call notification removes itself after 46 seconds, even if no later poll
        // clears it.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(46_000L);
        try { if (nm != null) nm.notify(CallRinger.notificationId(callId), b.build()); }
        catch (Exception ignored) {}
    }

    /** 把某个会话这轮的新消息合成一条系统通知（单条直接显示内容，多条走 BigText 摘要）。 */
    private void notifyChat(String threadId, List<JSONObject> messages) {
        // This is checked again here as well as in pollMessages, since the visible chat can change
        // between grouping and posting.
        if (MainActivity.isVisible() && threadId.equals(MainActivity.activeChat())) return;
        // Title, collapsed text and the tap route all come from the last message in the bucket, so
        // if kinds are mixed, the group/chat route follows that last message.
        JSONObject last = messages.get(messages.size() - 1);
        String peer = last.optString("peer_name", "搭把手");
        String text = last.optString("text", "有新消息");
        boolean isGroup = "group".equals(last.optString("kind", ""));
        String sender = last.optString("sender_name", "");
        if (isGroup && !sender.isEmpty()) text = sender + "：" + text;
        // One message shows the peer name alone; with 3 messages the title becomes peer + " · 3
        // 条新消息".
        String title = messages.size() == 1 ? peer : peer + " · " + messages.size() + " 条新消息";
        StringBuilder big = new StringBuilder();
        // The expanded text lists at most the first 5 messages, with group senders prefixed. With
        // 7 messages, 5 lines are shown and then "还有 2 条".
        for (int i = 0; i < messages.size() && i < 5; i++) {
            if (i > 0) big.append("\n");
            String t = messages.get(i).optString("text", "");
            String s = messages.get(i).optString("sender_name", "");
            if ("group".equals(messages.get(i).optString("kind", "")) && !s.isEmpty()) t = s + "：" + t;
            big.append(t);
        }
        if (messages.size() > 5) big.append("\n还有 ").append(messages.size() - 5).append(" 条");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 群聊点开走 group 路由，单聊走 chat 路由
        Notification n = builder(CH_CHAT)
                .setSmallIcon(R.drawable.ic_stat_steward)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(big.toString()))
                .setContentIntent(openIntent((isGroup ? "/group/" : "/chat/") + threadId))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // Notification IDs 3000..3999 are keyed by thread, so a newer round for the same thread
        // replaces its earlier notification instead of stacking.
        nm.notify(3000 + Math.abs(threadId.hashCode() % 1000), n);
    }

    private void notifyMatch(String title, String text, String demandId) {
        // 用户正看着 app 就不弹通知
        if (MainActivity.isVisible()) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = builder(CH_MATCH)
                .setSmallIcon(R.drawable.ic_stat_steward)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openIntent("/steward"))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
        // 用 demand_id 哈希做通知 ID，新活各弹一条，同活不叠
        nm.notify(2000 + Math.abs(demandId.hashCode() % 1000), n);
    }

}
