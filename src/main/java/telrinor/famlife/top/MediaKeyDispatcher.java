package telrinor.famlife.top;

import android.util.Log;
import android.view.KeyEvent;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import io.flutter.plugin.common.MethodChannel;
import core.KotlinResult;

import java.util.LinkedHashSet;

/**
 * Forwards car media key commands to Dart over a MethodChannel; commands are dropped with a log
 * line while the channel is null.
 */
public final class MediaKeyDispatcher {

    public static final MediaKeyDispatcher instance = new MediaKeyDispatcher();
    public static volatile MethodChannel channel;

    public static final LinkedHashSet unmappedKeyCodes = new LinkedHashSet();

    private MediaKeyDispatcher() {
    }

    public static final void dispatch(String command) {
        MethodChannel channel = MediaKeyDispatcher.channel;
        if (channel == null) {
            Log.i("CarMediaKey", "通道未就绪，丢弃播控指令: " + command);
            return;
        }
        Object outcome = Unit.INSTANCE;
        try {
            // The call is fire-and-forget: success is ignored and Dart errors or a missing handler
            // are only logged.
            channel.invokeMethod(command, null, new MethodChannel.Result() {
                final String action = command;

                public void success(Object result) {
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                    Log.w("CarMediaKey", "Dart 处理 " + action + " 失败: " + errorCode + " " + errorMessage);
                }

                public void notImplemented() {
                    Log.w("CarMediaKey", "Dart 未实现 " + action + "（媒体键通道未接线？）");
                }
            });
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        Throwable failure = KotlinResult.exceptionOrNull(outcome);
        if (failure != null) {
            Log.w("CarMediaKey", "invokeMethod(" + command + ") 异常: " + failure.getMessage());
        }
    }

    /**
     * Logs each unmapped key code once per process; the set only grows, and the lock covers just
     * the set update so logging happens outside it.
     */
    public static final void recordUnmappedKey(int keyCode, String source) {
        synchronized (unmappedKeyCodes) {
            if (!unmappedKeyCodes.add(keyCode)) {
                return;
            }
        }
        Log.i("CarMediaKey", "[" + source + "] 未映射按键 keyCode=" + keyCode + "（首次出现，已记录）");
    }

    /**
     * Maps Android key codes to Dart command names; returns null for anything unmapped.
     */
    public static final String keyCodeToAction(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            return "togglePlay";
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "togglePlay";
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "previous";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "pause";
            default:
                return null;
        }
    }
}
