// The start command: runs the app under Robolectric, which stands in for the device, with the
// car and media stand-ins registered, and plays the Dart side from a file of calls, one a line:
//   CHANNEL METHOD [JSON-ARGS]             a call to that channel's handler; its reply is printed
//   broadcast ACTION [key=value ...]       a broadcast; keycode=N action=down|up make MEDIA_BUTTON's KeyEvent
//   car CODE / car-info CODE               the car calls the app's client / playback-info binder
//   permission grant|deny                  the user's answer on the system's permission dialog from then on
//   wait MS                                MS milliseconds of real time pass while the main looper runs
//   proxy URI                              what the default ProxySelector selects for URI
// Every call that the app makes to Dart is printed as it happens. After each line, the services that
// the app started are started as the system does, and the lyrics overlay's state is printed when
// the line reached it.
// mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dmusic=DIR] [-Dmic=WAV]
// (DIR: the songs' folder, by default FILE's; WAV: what the microphone hears, 16 kHz mono 16-bit)
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.net.ProxySelector;
import java.net.URI;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import telrinor.famlife.top.LyricsOverlayService;
import telrinor.famlife.top.MainActivity;
import telrinor.famlife.top.mediacenter.CarMediaCenterBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmbeddedPicture.class)
public final class AppStart {
    /** The app's running services by class name, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** The user's answer on the permission dialog, "grant" or "deny"; none leaves it open. */
    private String answer;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        File calls = new File(System.getProperty("calls", "calls.txt")).getAbsoluteFile();
        File music = new File(System.getProperty("music", calls.getParent()));
        Application app = RuntimeEnvironment.getApplication();
        MediaStandIns.install(app, music);
        String mic = System.getProperty("mic");
        StandInMicrophone.install(mic == null ? null : new File(mic));
        StandInCar car = StandInCar.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        dart.echo = (channel, call, callback) -> System.out.println("  dart <- " + channel + " " + call.method + " " + show(call.arguments));
        dart.waiting = () -> answerPermission(app, activity);
        // The car registers from a background thread once the EAS binding is delivered.
        DartSide.idleUntil(5000, () -> CarMediaCenterBridge.registered);
        for (String line : Files.readAllLines(calls.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The line is split into at most three words, so JSON arguments may contain spaces.
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("broadcast")) {
                // The line is split again in full, because a broadcast takes any number of
                // key=value words.
                app.sendBroadcast(broadcast(line.split("\\s+")));
            } else if (words[0].equals("car")) {
                System.out.println("  car <- " + car.sendToClient(Integer.parseInt(words[1])));
            } else if (words[0].equals("car-info")) {
                System.out.println("  car <- " + car.readInfo(Integer.parseInt(words[1])));
            } else if (words[0].equals("permission")) {
                answer = words[1];
            } else if (words[0].equals("wait")) {
                DartSide.idleUntil(Long.parseLong(words[1]), () -> false);
            } else if (words[0].equals("proxy")) {
                System.out.println("  " + ProxySelector.getDefault().select(URI.create(words[1])));
            } else {
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                DartSide.Reply reply = dart.call(words[0], words[1], arguments);
                System.out.println("  " + (!reply.done ? "no reply"
                        : reply.notImplemented ? "notImplemented"
                        : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage
                        : "success " + show(reply.value)));
            }
            // The first idle lets the line's posted work start services. The second runs what
            // those services post before self-stops are checked.
            shadowOf(Looper.getMainLooper()).idle();
            boolean overlay = startServices(app);
            shadowOf(Looper.getMainLooper()).idle();
            stopServices();
            if (overlay) {
                printOverlay();
            }
        }
    }

    /** Answers the activity's latest permission request, once, as the system does after its dialog. */
    private void answerPermission(Application app, MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request is answered only once; asking again creates a new request.
        if (answer == null || request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (answer.equals("grant")) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                // Granted entries stay 0, which is PERMISSION_GRANTED.
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // Through the activity's own dispatch, which also ends the pending request, so it can ask again.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Gives each intent that the app started for one of its own services to that service, creating
     * it on its first start; returns whether one went to the lyrics overlay.
     */
    private boolean startServices(Application app) throws ClassNotFoundException {
        boolean overlay = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            // Intents for other packages' services are dropped and never started.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                services.put(component.getClassName(), service);
            }
            // One startId counter serves all services. Android counts per service, so one
            // service's ids can skip numbers.
            service.withIntent(intent).startCommand(0, ++startId);
            overlay |= service.get() instanceof LyricsOverlayService;
        }
        return overlay;
    }

    /** Destroys the services that stopped themselves; their next start creates them again. */
    private void stopServices() {
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }

    /** The overlay's state, read from its views. */
    private void printOverlay() {
        ServiceController<? extends Service> controller = services.get(LyricsOverlayService.class.getName());
        LyricsOverlayService overlay = controller == null ? null : (LyricsOverlayService) controller.get();
        if (overlay == null || overlay.rootView == null
                || !((ShadowWindowManagerImpl) shadowOf(overlay.windowManager)).getViews().contains(overlay.rootView)) {
            System.out.println("  overlay: hidden");
            return;
        }
        System.out.println("  overlay: shown lyric=\"" + overlay.karaokeView.text + "\" progress=" + overlay.karaokeView.progress
                + " translation=\"" + overlay.translationView.getText() + "\"");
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
        // JSON null arrives as Java null.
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
