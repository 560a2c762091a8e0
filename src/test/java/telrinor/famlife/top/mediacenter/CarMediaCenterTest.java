/*
 * Tests the car media-center bridge against a car that StandInCar.install puts into the
 * application. MainActivity's start registers the app over the EAS binding. After that, tests push
 * playback state from Dart and read it back through the car, send car commands and count the
 * onControl calls that reach Dart, read diagnostics and the log ring, and check reconnecting and
 * EAS reply codes. The bridge's state sits in statics that are reset before each test. Tests wait
 * by idling the main looper, which delivers the binding callbacks and runs the bridge's delayed
 * tasks.
 */
package telrinor.famlife.top.mediacenter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DartSide;
import host.StandInCar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import telrinor.famlife.top.MainActivity;

@RunWith(RobolectricTestRunner.class)
public final class CarMediaCenterTest {
    private static final String CHANNEL = "telrinor_music/car_media_center";
    /**
     * The app's package, which registration and diagnostics must report.
     */
    private static final String PKG = "telrinor.famlife.top";

    private StandInCar car;
    private DartSide dart;

    @Before
    public void freshProcess() {
        // The bridge keeps its state in statics, which outlive a test in this JVM.
        EasTransport.binder = null;
        EasTransport.binding = false;
        EasTransport.connected = false;
        EasTransport.descriptor = null;
        EasTransport.transactCode = 0;
        CarMediaCenterBridge.registered = false;
        CarMediaCenterBridge.mediaService = null;
        CarMediaCenterBridge.mediaBinder = null;
        CarMediaCenterBridge.musicClient = null;
        CarMediaCenterBridge.recovering = false;
        CarMediaCenterBridge.tickerStarted = false;
        CarMediaCenterBridge.handoffStampMs = 0L;
        CarMediaCenterBridge.lastFocusCheckMs = 0L;
        CarNowPlaying.playing = false;
        CarNowPlaying.lyric = null;
        // The log buffer and its write count are reset together under the buffer's lock.
        synchronized (CarMediaCenterLog.buffer) {
            Arrays.fill(CarMediaCenterLog.buffer, null);
            CarMediaCenterLog.writeCount = 0;
        }
        // A new car for each test, which records what the bridge sends it.
        car = StandInCar.install(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity; its init thread waits for the EAS binding, which the main looper delivers. */
    private void start() throws InterruptedException {
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Registration is awaited by idling the main looper every 20 ms for up to 15 s.
        long deadline = System.currentTimeMillis() + 15000L;
        while (!CarMediaCenterBridge.registered && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20L);
        }
        assertTrue("registered", CarMediaCenterBridge.registered);
    }

    private int count(int code) {
        // car.codes is read under the list's own lock.
        synchronized (car.codes) {
            return (int) car.codes.stream().filter(c -> c == code).count();
        }
    }

    private int controls(String action) {
        int n = 0;
        // Each entry of dart.invoked is channel, method and arguments, in that order; only
        // onControl calls on this channel with a matching action count.
        for (Object[] call : dart.invoked) {
            if (CHANNEL.equals(call[0]) && "onControl".equals(call[1]) && action.equals(((Map<?, ?>) call[2]).get("action"))) n++;
        }
        return n;
    }

    @Test
    public void startRegistersAndPushes() throws Exception {
        start();
        MusicClientBinder client = CarMediaCenterBridge.musicClient;
        // Registration gives the car the package name, the client and info binders and the
        // recovery listener, and the bridge keeps the car's token as its media binder.
        assertEquals(PKG, car.clientPackage);
        assertSame(client.clientBinder, car.client);
        assertSame(car.token, CarMediaCenterBridge.mediaBinder);
        assertSame(CarMediaCenterBridge.RecoveryListenerBinder.INSTANCE, car.recoveryListener);
        assertSame(client.infoBinder, car.info);
        // State 6 is pushed once at registration.
        assertEquals(6, car.state);
        assertArrayEquals(new int[] {6}, car.states);
        // Two more pushes follow at 800 ms and 2500 ms.
        int pushes = count(6);
        // 2500 ms covers both delayed pushes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(pushes + 2, count(6));
    }

    @Test
    public void pushStateIsReadBackAndPositionAdvances() throws Exception {
        start();
        Map<String, Object> state = new HashMap<>();
        state.put("title", "Song");
        state.put("artist", "Singer");
        state.put("album", "Album");
        state.put("durationMs", 10000);
        state.put("positionMs", 1000);
        state.put("playing", true);
        state.put("speed", 2.0);
        state.put("lyric", "[00:01.00]la");
        assertEquals(true, dart.call(CHANNEL, "pushState", state).value);
        assertEquals("Song", car.readInfo(2));
        assertEquals("Singer", car.readInfo(3));
        assertEquals("Album", car.readInfo(4));
        // After this push, info field 11 reads "1".
        assertEquals("1", car.readInfo(11));
        assertEquals("[00:01.00]la", car.lyric);
        // Code 13 returns, as text, the position the bridge reports.
        long before = Long.parseLong(car.sendToClient(13));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At speed 2.0, 2 s of looper time moves the position 4000 ms on.
        assertEquals(before + 4000L, Long.parseLong(car.sendToClient(13)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The position stops at the 10000 ms duration, though 12 s at speed 2 would carry it far
        // past that.
        assertEquals("10000", car.sendToClient(13));
        assertEquals(10000L, car.position);
    }

    @Test
    public void carNextReachesDartUntilFocusMoves() throws Exception {
        start();
        // Code 3 is accepted with "1", and the onControl "next" reaches Dart once the looper runs.
        assertEquals("1", car.sendToClient(3));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, controls("next"));
        // Focus handed to another source: next is refused for 8 s.
        car.sendToClient(25);
        assertEquals("0", car.sendToClient(3));
        // At 7900 ms the refusal still holds, and Dart has had no second "next".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals("0", car.sendToClient(3));
        assertEquals(1, controls("next"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // Past 8000 ms (8100 here), the command is accepted again.
        assertEquals("1", car.sendToClient(3));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, controls("next"));
    }

    @Test
    public void diagnosticsAndLogRing() throws Exception {
        start();
        Map<?, ?> diagnostics = (Map<?, ?>) dart.call(CHANNEL, "getDiagnostics", null).value;
        assertEquals(true, diagnostics.get("ready"));
        assertEquals(true, diagnostics.get("easBound"));
        assertEquals(PKG, diagnostics.get("pkg"));
        // Registration is written to the log, which the diagnostics return.
        assertTrue(((List<?>) diagnostics.get("logs")).stream().anyMatch(l -> l.toString().contains("registerInMusic(19)")));
        // Unknown methods answer "not implemented".
        assertTrue(dart.call(CHANNEL, "noSuchMethod", null).notImplemented);
        // 250 lines go into a ring of 200, so the first 50 are overwritten.
        for (int i = 0; i < 250; i++) CarMediaCenterLog.append("line " + i);
        List<String> logs = CarMediaCenterLog.snapshot();
        assertEquals(200, logs.size());
        for (int i = 0; i < 200; i++) assertTrue(logs.get(i), logs.get(i).endsWith("  line " + (50 + i)));
    }

    private boolean logged(String text) {
        // Tells whether any log line in the diagnostics reply contains the text.
        return ((List<?>) ((Map<?, ?>) dart.call(CHANNEL, "getDiagnostics", null).value).get("logs")).stream().anyMatch(l -> l.toString().contains(text));
    }

    @Test
    public void playStartTriesNoReconnectWhileEasHasNeverConnected() {
        // The EAS framework action cannot be bound, so the EAS link never connects.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.ecarx.easframework.intent.action.EASFRAMEWORK");
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        // With no EAS link ever made, play start answers false and logs no reconnect attempt.
        assertEquals(false, dart.call(CHANNEL, "notifyPlayStarted", null).value);
        assertFalse(logged("后台重连"));
    }

    @Test
    public void playStartReconnectsADeadMediaCenter() throws Exception {
        start();
        // Clearing mediaService makes the media center look dead.
        CarMediaCenterBridge.mediaService = null;
        dart.call(CHANNEL, "notifyPlayStarted", null);
        assertTrue(logged("（onPlayStarted），后台重连"));
        // The reconnect runs in the background, so this polls for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000L;
        while (CarMediaCenterBridge.mediaService == null && System.currentTimeMillis() < deadline) Thread.sleep(20L);
        assertTrue(CarMediaCenterBridge.isServiceAlive());
    }

    @Test
    public void easStatusAndCodeProbe() throws Exception {
        // The car answers on code 9, and registration must find that code and keep it.
        car.easCode = 9;
        start();
        assertEquals(9, EasTransport.transactCode);
        byte[] noParam = "NoParam".getBytes(StandardCharsets.UTF_8);
        // With the default status codes, a transact returns a reply.
        assertNotNull(EasTransport.transact(9, "MediaCenterAPI", "getMainBinder", noParam, new byte[0], null));
        car.topCode = 500;
        // A failing top-level code gives null.
        assertNull(EasTransport.transact(9, "MediaCenterAPI", "getMainBinder", noParam, new byte[0], null));
        car.topCode = 200;
        car.subCode = 404;
        // A failing inner code also gives null, even with top-level code 200.
        assertNull(EasTransport.transact(9, "MediaCenterAPI", "getMainBinder", noParam, new byte[0], null));
    }
}
