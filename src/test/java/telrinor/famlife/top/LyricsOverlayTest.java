/*
 * Drives the floating lyrics window end to end. Each call goes through MainActivity's native
 * channel; the start intent it issues is taken from the shadow application and handed to
 * LyricsOverlayService through a reused service controller. The test then inspects the window
 * manager's views, the layout params, view state, the saved preferences and the broadcasts sent.
 * The same service instance serves every command until a test clears the controller. Touches and
 * clicks are dispatched straight to the overlay's views.
 */
package telrinor.famlife.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import host.DartSide;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public final class LyricsOverlayTest {
    private Application app;
    private DartSide dart;
    /**
     * Built by the first feed and kept, so later commands reach the same service instance.
     */
    private ServiceController<LyricsOverlayService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Calls an overlay method as Dart does; returns the intent that MainActivity started. */
    private Intent call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating keys and values; e.g. ("progress", 0.25) becomes
        // {progress=0.25}.
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        assertEquals(true, dart.call("telrinor_music/native", method, args).value);
        // Started-service intents queue up in the shadow application, so this also skips any that
        // earlier calls left behind.
        Intent intent = shadowOf(app).getNextStartedService();
        // MainActivity's car bridge asks for a service of its own too.
        while (!String.valueOf(intent.getComponent()).contains("LyricsOverlayService")) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private LyricsOverlayService send(String method, Object... keyValues) {
        return feed(call(method, keyValues));
    }

    /** Gives a start intent to the service, as the system does. */
    private LyricsOverlayService feed(Intent intent) {
        // The first intent creates the service; later ones are delivered to it as new start
        // commands, and startCommand runs the main looper afterwards.
        controller = controller == null ? Robolectric.buildService(LyricsOverlayService.class, intent).create() : controller.withIntent(intent);
        return controller.startCommand(0, 1).get();
    }

    private static List<View> windows(LyricsOverlayService service) {
        // The views the service has added through its window manager, that is, its open windows.
        return ((ShadowWindowManagerImpl) shadowOf(service.windowManager)).getViews();
    }

    private static boolean touch(View view, int action, float x, float y) {
        // Uses down and event time 0 and no meta state; the return value tells whether the view
        // took the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; these are the preferences in which the service keeps window
        // position and width.
        return app.getSharedPreferences("lyrics_overlay_prefs", 0);
    }

    @Test
    public void showUpdateAndProgressReachTheWindow() {
        // The saved position and width must be applied to the new window.
        prefs().edit().putInt("pos_x", 12).putInt("pos_y", 34).putInt("window_width", 200).apply();
        // A colour above 0x7FFFFFFF comes as a Long, sizes as Integer or Double.
        LyricsOverlayService s = send("showLyricsOverlay", "backgroundColor", 0xFF112233L, "activeColor", 0xFF00FF00L,
                "overlayOpacity", 0.5, "lyricTextSizeSp", 30, "lyricAlignment", "right");
        // The root view must be added exactly once.
        assertEquals(1, Collections.frequency(windows(s), s.rootView));
        WindowManager.LayoutParams lp = s.layoutParams;
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // 40 is FLAG_NOT_FOCUSABLE (8) plus FLAG_NOT_TOUCH_MODAL (32).
        assertEquals(40, lp.flags);
        assertEquals(12, lp.x);
        assertEquals(34, lp.y);
        assertEquals(200, lp.width);
        // An opacity of 0.5 scales the 0xFF alpha of the active colour to 127 (0x7F) and leaves
        // the RGB part as given.
        assertEquals(0x7F00FF00, s.karaokeView.activeColor);
        // "right" maps to 2 here, and "left" maps to 0 below.
        assertEquals(2, s.karaokeView.lyricAlignment);
        assertEquals(30.0f, s.lyricTextSizeSp, 0.0f);
        assertEquals(s.rootView, s.karaokeView.getParent());
        assertEquals(s.rootView, s.translationView.getParent());
        assertEquals(s.rootView, s.secondaryView.getParent());

        send("updateLyricsOverlay", "lrc", "line one", "subtitle", "first line", "reset", true);
        assertEquals("line one", s.karaokeView.text);
        assertEquals("first line", s.translationView.getText().toString());
        assertEquals(View.VISIBLE, s.translationView.getVisibility());
        send("setLyricsProgress", "progress", 0.25);
        assertEquals(0.25f, s.karaokeView.progress, 0.0f);
        // An empty lrc shows the service's fixed placeholder text, reset puts progress back to 0,
        // and an empty subtitle hides the translation line.
        send("updateLyricsOverlay", "lrc", "", "subtitle", "", "reset", true);
        assertEquals("暂无歌词", s.karaokeView.text);
        assertEquals(0.0f, s.karaokeView.progress, 0.0f);
        assertEquals(View.GONE, s.translationView.getVisibility());

        // A second show restyles the window that is there.
        View root = s.rootView;
        send("showLyricsOverlay", "lyricAlignment", "left");
        // Same root view, still one window, but the alignment changes.
        assertEquals(root, s.rootView);
        assertEquals(1, Collections.frequency(windows(s), root));
        assertEquals(0, s.karaokeView.lyricAlignment);
    }

    @Test
    public void lockTapFlipsLockIconsFlagsAndTellsTheApp() {
        LyricsOverlayService s = send("showLyricsOverlay");
        for (boolean locked : new boolean[]{true, false}) {
            // Each click toggles the lock, so the loop checks locking and then unlocking.
            s.lockIcon.performClick();
            // Runs whatever the click posted to the main looper before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(locked, s.locked);
            // Locking adds FLAG_NOT_TOUCHABLE (16) to 40, so touches pass through the window to
            // whatever lies under it.
            assertEquals(locked ? 56 : 40, s.layoutParams.flags);
            assertEquals(locked ? View.GONE : View.VISIBLE, s.dragHandle.getVisibility());
            assertEquals(locked ? View.GONE : View.VISIBLE, s.settingsIcon.getVisibility());
            assertEquals(locked ? 0.4f : 0.7f, s.lockIcon.getAlpha(), 0.0f);
            // The latest broadcast must be the settings change for this click.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent told = sent.get(sent.size() - 1);
            assertEquals("telrinor.famlife.top.LYRICS_SETTINGS_CHANGED", told.getAction());
            assertEquals(app.getPackageName(), told.getPackage());
            // The defaults are the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(locked, told.getBooleanExtra("locked", !locked));
            assertEquals(locked, told.getBooleanExtra("passthrough", !locked));
        }
    }

    @Test
    public void dragPastSlopMovesAndSavesAndResizeClampsAndSaves() {
        LyricsOverlayService s = send("showLyricsOverlay");
        WindowManager.LayoutParams lp = s.layoutParams;
        int x = lp.x;
        int y = lp.y;
        // Within the 10 px slop: no move, and the tap saves nothing.
        assertTrue(touch(s.dragHandle, MotionEvent.ACTION_DOWN, 100, 100));
        // A move of 6 px right and 5 px up stays inside the slop.
        touch(s.dragHandle, MotionEvent.ACTION_MOVE, 106, 95);
        // An up without a drag is not consumed and leaves the position unsaved.
        assertFalse(touch(s.dragHandle, MotionEvent.ACTION_UP, 106, 95));
        assertEquals(x, lp.x);
        assertFalse(prefs().contains("pos_x"));
        touch(s.dragHandle, MotionEvent.ACTION_DOWN, 100, 100);
        touch(s.dragHandle, MotionEvent.ACTION_MOVE, 130, 140);
        // A drag of 30 px right and 40 px down moves the window by that much and is saved on
        // release.
        assertTrue(touch(s.dragHandle, MotionEvent.ACTION_UP, 130, 140));
        assertEquals(x + 30, prefs().getInt("pos_x", 0));
        assertEquals(y + 40, prefs().getInt("pos_y", 0));

        ViewGroup root = (ViewGroup) s.rootView;
        // The resize handle is the root's last child.
        View resize = root.getChildAt(root.getChildCount() - 1);
        DisplayMetrics dm = s.getResources().getDisplayMetrics();
        int width = lp.width;
        touch(resize, MotionEvent.ACTION_DOWN, 100, 0);
        // A 5 px move is within the slop and leaves the width alone.
        touch(resize, MotionEvent.ACTION_MOVE, 95, 0);
        assertEquals(width, lp.width);
        touch(resize, MotionEvent.ACTION_MOVE, 5000, 0);
        // Width is clamped from above at 95% of the screen width, truncated to an int.
        assertEquals((int) (dm.widthPixels * 0.95f), lp.width);
        touch(resize, MotionEvent.ACTION_MOVE, -5000, 0);
        // It is clamped from below at 160 dp, converted to pixels.
        assertEquals((int) (160 * dm.density), lp.width);
        touch(resize, MotionEvent.ACTION_UP, -5000, 0);
        // On release, the clamped width is kept both in the service and in the preferences.
        assertEquals(lp.width, s.windowWidth);
        assertEquals(lp.width, prefs().getInt("window_width", 0));
    }

    @Test
    public void closeResetsAndStopsAndHideStopsOnlyWhenIdle() {
        LyricsOverlayService s = send("showLyricsOverlay");
        send("updateLyricsOverlay", "lrc", "line", "subtitle", "sub", "reset", false);
        View root = s.rootView;
        ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(4).performClick();
        // Closing clears the stored lyric and subtitle and marks the overlay inactive and
        // detached.
        assertEquals(null, s.lyricText);
        assertEquals(null, s.subLyricText);
        assertFalse(s.overlayActive || s.attached);
        assertFalse(windows(s).contains(root));
        // The service then stops itself.
        assertTrue(shadowOf(s).isStoppedBySelf());

        // Drops the stopped service, so the next show builds and creates a new instance.
        controller = null;
        s = send("showLyricsOverlay");
        root = s.rootView;
        // Hide and show both queued before the posted stop runs (startCommand would idle between).
        Intent hide = call("hideLyricsOverlay");
        Intent show = call("showLyricsOverlay");
        // Fed directly with start ids 2 and 3, so the main looper does not run between them.
        s.onStartCommand(hide, 0, 2);
        // Hide removes the window at once.
        assertFalse(windows(s).contains(root));
        s.onStartCommand(show, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the show that came later keeps the service running with its
        // window attached.
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertTrue(windows(s).contains(s.rootView));
        send("hideLyricsOverlay");
        // A hide with nothing after it does stop the service.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
