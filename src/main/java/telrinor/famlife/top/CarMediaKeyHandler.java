/*
 * Creates the Flutter method channel named "telrinor_music/media_key" on the engine's binary
 * messenger and publishes it through the static MediaKeyDispatcher.channel field.
 */
package telrinor.famlife.top;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public final class CarMediaKeyHandler {
    public final Activity activity;

    public CarMediaKeyHandler(Activity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "telrinor_music/media_key");
        // The field is static, so each new handler replaces the channel set by the one before it.
        MediaKeyDispatcher.channel = channel;
    }

    public static final class Companion {
        private Companion() {}
    }
}
