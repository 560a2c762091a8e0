// The start command: runs the app under Robolectric, which stands in for the device, with the
// car and media stand-ins registered, and plays the Dart side from a file of calls, one a line:
//   CHANNEL METHOD [JSON-ARGS]             a call to that channel's handler; its reply is printed
//   broadcast ACTION [key=value ...]       a broadcast; keycode=N action=down|up make MEDIA_BUTTON's KeyEvent
//   car CODE / car-info CODE               the car calls the app's client / playback-info binder
// Every call that the app makes to Dart is printed as it happens.
// mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dmusic=DIR]  (DIR: the songs' folder, by default FILE's)
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telrinor.famlife.top.MainActivity;
import telrinor.famlife.top.mediacenter.CarMediaCenterBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmbeddedPicture.class)
public final class AppStart {

    @Test
    public void start() throws Exception {
        File calls = new File(System.getProperty("calls", "calls.txt")).getAbsoluteFile();
        File music = new File(System.getProperty("music", calls.getParent()));
        Application app = RuntimeEnvironment.getApplication();
        MediaStandIns.install(app, music);
        StandInCar car = StandInCar.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        dart.echo = (channel, call, callback) -> System.out.println("  dart <- " + channel + " " + call.method + " " + show(call.arguments));
        // The car registers from a background thread once the EAS binding is delivered.
        long deadline = System.currentTimeMillis() + 5000;
        while (!CarMediaCenterBridge.registered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String line : Files.readAllLines(calls.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("broadcast")) {
                app.sendBroadcast(broadcast(line.split("\\s+")));
            } else if (words[0].equals("car")) {
                System.out.println("  car <- " + car.sendToClient(Integer.parseInt(words[1])));
            } else if (words[0].equals("car-info")) {
                System.out.println("  car <- " + car.readInfo(Integer.parseInt(words[1])));
            } else {
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                DartSide.Reply reply = dart.call(words[0], words[1], arguments);
                System.out.println("  " + (!reply.done ? "no reply"
                        : reply.notImplemented ? "notImplemented"
                        : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage
                        : "success " + show(reply.value)));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent broadcast(String[] words) {
        Intent intent = new Intent(words[1]);
        Map<String, String> extras = new LinkedHashMap<>();
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            int at = word.indexOf('=');
            extras.put(word.substring(0, at), word.substring(at + 1));
        }
        String keycode = extras.remove("keycode");
        String action = extras.remove("action");
        if (keycode != null) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent("up".equals(action) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, Integer.parseInt(keycode)));
        }
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder text = new StringBuilder(bytes.length + " bytes:");
            for (int i = 0; i < Math.min(bytes.length, 16); i++) {
                text.append(String.format(" %02x", bytes[i]));
            }
            return text.toString();
        }
        return String.valueOf(value);
    }
}
