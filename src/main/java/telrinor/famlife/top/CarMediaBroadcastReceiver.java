package telrinor.famlife.top;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Turns media-button broadcasts and music-service command broadcasts into dispatcher action names;
 * anything unrecognised is logged and dropped.
 */
public final class CarMediaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        String dispatchAction;
        action = intent.getAction();
        if (action != null) {
            // The hash switch only prefilters; equals still confirms the action, and any other
            // action falls through to the command mapping below.
            switch (action.hashCode()) {
                case 1997055314: 
                    if (action.equals("android.intent.action.MEDIA_BUTTON")) {
                        KeyEvent ke;
                        // From API 33 the key event is read with the typed getParcelableExtra;
                        // older releases use the untyped one.
                        if (Build.VERSION.SDK_INT >= 33) {
                            ke = intent.getParcelableExtra("android.intent.extra.KEY_EVENT", KeyEvent.class);
                        } else {
                            ke = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                        }
                        if (ke == null) {
                            Log.i("CarMediaKey", "[\u5e7f\u64ad] MEDIA_BUTTON \u65e0 KeyEvent extra\uff0c\u5ffd\u7565");
                            return;
                        }
                        // Key codes the dispatcher cannot map are recorded and never dispatched.
                        String mapped = MediaKeyDispatcher.keyCodeToAction(ke.getKeyCode());
                        if (mapped == null) {
                            MediaKeyDispatcher.recordUnmappedKey(ke.getKeyCode(), "\u5e7f\u64adMEDIA_BUTTON");
                            return;
                        }
                        // Only the first ACTION_DOWN (no repeat) triggers a dispatch
                        int isFirstDown = (ke.getAction() == 0 && ke.getRepeatCount() == 0) ? 1 : 0;
                        Log.i("CarMediaKey", "[\u5e7f\u64ad] MEDIA_BUTTON keyCode=" + ke.getKeyCode() + " action=" + ke.getAction() + " repeat=" + ke.getRepeatCount() + " " + (isFirstDown != 0 ? "\u2192 " + mapped : "\u2192 \u5ffd\u7565\uff08\u975e\u9996\u6b21\u6309\u4e0b\uff09"));
                        // Key-up and auto-repeat events are logged but not dispatched, so a held
                        // key fires only once.
                        if (isFirstDown != 0) {
                            MediaKeyDispatcher.dispatch(mapped);
                        }
                        // Returns so a MEDIA_BUTTON intent never reaches the command mapping
                        // below, even when it was ignored.
                        return;
                    }
                    break;
                default: 
            }
        }
        // A null action becomes empty so the string switch cannot throw a NullPointerException.
        action = intent.getAction();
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
        // The intent action takes priority; the "command" extra is read only when the action is
        // not one of the five known ones, so "stop" is reachable only through the extra.
        if (dispatchAction == null) {
            // Fall back to the "command" extra
            String cmd = intent.getStringExtra("command");
            if (cmd != null) {
                String action2 = null;
                switch (cmd.hashCode()) {
                    case 3443508: 
                        if (cmd.equals("play")) {
                            action2 = "play";
                        }
                        break;
                    case 106440182: 
                        if (cmd.equals("pause")) {
                            action2 = "pause";
                        }
                        break;
                    case -630366430: 
                        if (cmd.equals("togglepause")) {
                            action2 = "togglePlay";
                        }
                        break;
                    case 3377907: 
                        if (cmd.equals("next")) {
                            action2 = "next";
                        }
                        break;
                    case -1273775369: 
                        if (cmd.equals("previous")) {
                            action2 = "previous";
                        }
                        break;
                    case 3540994: 
                        if (cmd.equals("stop")) {
                            action2 = "stop";
                        }
                        break;
                    default: 
                        action2 = null;
                }
                dispatchAction = action2;
            }
        }
        // Neither the action nor the extra matched, so nothing is dispatched.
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
