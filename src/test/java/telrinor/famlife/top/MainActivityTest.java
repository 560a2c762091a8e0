/*
 * Checks MainActivity's wiring: that each method channel it sets up answers, that media-button and
 * music-command broadcasts reach Dart as the manifest receiver maps them, and that the proxy
 * selector it installs sends loopback hosts direct while passing every other host to the previous
 * default.
 */
package telrinor.famlife.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import host.DartSide;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
        // The set of unmapped key codes is static, so it is cleared to keep keys from earlier
        // tests out of the count.
        MediaKeyDispatcher.unmappedKeyCodes.clear();
    }

    @Test
    public void everyChannelHasItsHandler() {
        // One call per channel; each must reach a handler and give that handler's kind of reply.
        assertEquals(true, dart.call("telrinor_music/native", "hideLyricsOverlay", new HashMap<>()).value);
        assertTrue(dart.call("telrinor_music/audio_capture", "read", null).value instanceof byte[]);
        assertTrue(((Map<?, ?>) dart.call("telrinor_music/car_media_center", "getDiagnostics", null).value).containsKey("ready"));
        // Media keys also go the other way: dispatch sends them to Dart on the media_key channel.
        MediaKeyDispatcher.dispatch("play");
        assertEquals(Arrays.asList("play"), dart.methods("telrinor_music/media_key"));
    }

    @Test
    public void broadcastsReachDartAsTheReceiverMapsThem() {
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        // A repeat of a held key and a key-up are not passed on; only the first down of NEXT
        // becomes "next".
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // An unmapped key is recorded, and pressed twice it is still recorded once.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // A media-button broadcast with no key event sends nothing.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
        broadcast(new Intent("com.android.music.musicservicecommand.togglepause"));
        // The extra is read only for an action the receiver does not map.
        broadcast(new Intent("com.android.music.musicservicecommand")
                .setClass(activity, CarMediaBroadcastReceiver.class).putExtra("command", "stop"));
        // "next" from the first press, "togglePlay" from the togglepause action and "stop" from
        // the command extra; nothing else reached Dart.
        assertEquals(Arrays.asList("next", "togglePlay", "stop"), dart.methods("telrinor_music/media_key"));
        assertEquals(Collections.singleton(KeyEvent.KEYCODE_A), MediaKeyDispatcher.unmappedKeyCodes);
    }

    @Test
    public void loopbackTargetsBypassTheProxy() {
        // The default selector is JVM-wide state, so it is saved here and restored in the finally
        // block.
        ProxySelector before = ProxySelector.getDefault();
        List<Proxy> viaProxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)));
        // A new previous default, so that what is delegated can be told from what goes direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return viaProxy;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException failure) {
            }
        });
        try {
            // Building MainActivity installs its selector over the one just set.
            Robolectric.buildActivity(MainActivity.class).setup();
            ProxySelector selector = ProxySelector.getDefault();
            // localhost, a single label under it, any 127.x.y.z address and the IPv6 loopback all
            // go direct.
            for (String host : new String[] {"localhost", "a.localhost", "127.1.2.3", "[::1]"}) {
                assertEquals(host, Collections.singletonList(Proxy.NO_PROXY), selector.select(URI.create("http://" + host + ":8080/")));
            }
            // These must be delegated, with the same list instance coming back: an octet with a
            // leading zero, an octet over 255 and a name two labels under localhost do not count
            // as loopback.
            for (String host : new String[] {"example.com", "127.01.0.1", "256.0.0.1", "a.b.localhost"}) {
                assertSame(host, viaProxy, selector.select(URI.create("http://" + host + ":8080/")));
            }
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    private void pressKey(int action, int keyCode, int repeat) {
        // The key event has down time and event time 0, and repeat is its repeat count.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, keyCode, repeat)));
    }

    /** Sent with the application context, so the receiver declared in the manifest gets it. */
    private void broadcast(Intent intent) {
        activity.getApplicationContext().sendBroadcast(intent);
        // Runs the main looper so the receiver has handled the intent by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
