/*
 * Turns incoming media broadcasts into short action names and passes them to
 * MediaKeyDispatcher.dispatch. A MEDIA_BUTTON intent takes its own path. Its KeyEvent extra is
 * mapped through MediaKeyDispatcher.keyCodeToAction, unmapped codes are recorded, and only a first
 * key press is dispatched. Any other intent is matched first against the musicservicecommand
 * action names and then, if none fits, against the "command" string extra. Input that matches
 * neither is logged and dropped.
 */
package telrinor.famlife.top;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

public final class CarMediaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        String dispatchAction;
        action = intent.getAction();
        if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
            KeyEvent ke;
            // From API 33 the key event is read with the typed getParcelableExtra;
            // older releases use the untyped one.
            if (Build.VERSION.SDK_INT >= 33) {
                ke = intent.getParcelableExtra("android.intent.extra.KEY_EVENT", KeyEvent.class);
            } else {
                ke = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            }
            // A MEDIA_BUTTON intent without a KeyEvent is logged and dropped here; it never falls
            // through to the command matching further down.
            if (ke == null) {
                Log.i("CarMediaKey", "[\u5e7f\u64ad] MEDIA_BUTTON \u65e0 KeyEvent extra\uff0c\u5ffd\u7565");
                return;
            }
            String mapped = MediaKeyDispatcher.keyCodeToAction(ke.getKeyCode());
            // A null mapping means the key code has no action, so the code is recorded together
            // with a source label instead of being dispatched.
            if (mapped == null) {
                MediaKeyDispatcher.recordUnmappedKey(ke.getKeyCode(), "\u5e7f\u64adMEDIA_BUTTON");
                return;
            }
            // Only the first ACTION_DOWN (no repeat) triggers a dispatch
            boolean isFirstDown = ke.getAction() == KeyEvent.ACTION_DOWN && ke.getRepeatCount() == 0;
            Log.i("CarMediaKey", "[\u5e7f\u64ad] MEDIA_BUTTON keyCode=" + ke.getKeyCode() + " action=" + ke.getAction() + " repeat=" + ke.getRepeatCount() + " " + (isFirstDown ? "\u2192 " + mapped : "\u2192 \u5ffd\u7565\uff08\u975e\u9996\u6b21\u6309\u4e0b\uff09"));
            if (isFirstDown) {
                MediaKeyDispatcher.dispatch(mapped);
            }
            return;
        }
        // A switch on a null String throws NullPointerException. A missing action is therefore
        // replaced with the empty string, which matches no case and leads on to the extra
        // fallback.
        if (action == null) {
            action = "";
        }
        switch (action) {
            case "com.android.music.musicservicecommand.play": 
                dispatchAction = "play";
                break;
            case "com.android.music.musicservicecommand.pause": 
                dispatchAction = "pause";
                break;
            case "com.android.music.musicservicecommand.togglepause": 
                // The togglepause command is renamed to togglePlay, the name passed to dispatch;
                // the extra path below does the same.
                dispatchAction = "togglePlay";
                break;
            case "com.android.music.musicservicecommand.next": 
                dispatchAction = "next";
                break;
            case "com.android.music.musicservicecommand.previous": 
                dispatchAction = "previous";
                break;
            default: 
                dispatchAction = null;
        }
        if (dispatchAction == null) {
            // Fall back to the "command" extra
            String cmd = intent.getStringExtra("command");
            if (cmd != null) {
                switch (cmd) {
                    case "play":
                        dispatchAction = "play";
                        break;
                    case "pause":
                        dispatchAction = "pause";
                        break;
                    case "togglepause":
                        dispatchAction = "togglePlay";
                        break;
                    case "next":
                        dispatchAction = "next";
                        break;
                    case "previous":
                        dispatchAction = "previous";
                        break;
                    // stop can only be reached through the extra, because the action switch above
                    // has no stop name.
                    case "stop":
                        dispatchAction = "stop";
                        break;
                    default:
                        dispatchAction = null;
                }
            }
        }
        // Reached when neither the action nor the extra matched, including when the extra is
        // absent.
        if (dispatchAction == null) {
            Log.i("CarMediaKey", "[\u5e7f\u64ad] musicservicecommand \u65e0\u6cd5\u8bc6\u522b action=" + action + " command=" + intent.getStringExtra("command") + "\uff08\u5ffd\u7565\uff09");
            return;
        }
        Log.i("CarMediaKey", "[\u5e7f\u64ad] musicservicecommand action=" + action + " \u2192 " + dispatchAction);
        MediaKeyDispatcher.dispatch(dispatchAction);
    }

    public static final class Companion {
        private Companion() {}
    }
}
