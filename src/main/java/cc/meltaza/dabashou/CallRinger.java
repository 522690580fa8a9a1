package cc.meltaza.dabashou;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** 来电响铃：系统默认铃声循环播放，外加反复震动；接听、挂断或来电结束时停。 */
final class CallRinger {

    private static final long[] PATTERN = {0, 1000, 1000};  // 震 1 秒停 1 秒
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private CallRinger() {}

    static synchronized void start(Context context) {
        stop();  // 再来一通就替换，不叠着响
        Context app = context.getApplicationContext();
        ringtone = RingtoneManager.getRingtone(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
            ringtone.play();
        }
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
        else vibrator.vibrate(PATTERN, 0);
    }

    /** 没在响也能调，任何线程都行（轮询线程会调）。 */
    static synchronized void stop() {
        if (ringtone != null) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
        ringtone = null;
        vibrator = null;
    }

    /** 来电通知 ID 落在 4000..4999，不撞常驻 1001、匹配 2000..2999、聊天 3000..3999。 */
    static int notificationId(String callId) {
        return 4000 + Math.abs(callId.hashCode() % 1000);
    }
}
