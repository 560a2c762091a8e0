package telrinor.famlife.top;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.ranges.RangesKt;

/**
 * The floating lyrics window over other apps. MainActivity's overlay methods start it with the
 * method name as action and the Dart arguments as "args"; the tasks and listeners beside it read
 * and write its fields.
 */
public final class LyricsOverlayService extends Service {
    public boolean overlayActive;
    public boolean attached;
    public boolean locked;
    public boolean passthrough;
    public boolean moveLocked;
    public boolean touchDisabled;
    public int backgroundColor = 0xFF000000;
    public float backgroundAlpha = 0.5f;
    public float overlayOpacity = 1.0f;
    public int activeColor = 0xFF4FC3F7;
    public int baseColor = 0xFFFFFFFF;
    public float lyricTextSizeSp = 22.0f;
    public String lyricAlignment = "center";
    public boolean forceHidden;
    public float lyricProgress;
    public int windowWidth;
    public View rootView;
    public KaraokeTextView karaokeView;
    public TextView translationView;
    public TextView secondaryView;
    public ImageView dragHandle;
    public ImageView lockIcon;
    public ImageView settingsIcon;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    // The lyric state, which the close button resets.
    public String lyricText;
    public String subLyricText;
    public String lyricMeta;
    public boolean lyricsReady;
    public float progressOffset;
    public int lineIndex;
    public boolean lyricsDirty;
    public String sourceTag;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<?, ?> args = (Map<?, ?>) intent.getSerializableExtra("args");
        if (args == null) {
            args = new HashMap<>();
        }
        switch (String.valueOf(intent.getAction())) {
            case "showLyricsOverlay":
                // Dart numbers arrive as Integer, Long or Double; a colour above 0x7FFFFFFF is a Long.
                backgroundColor = number(args, "backgroundColor", backgroundColor).intValue();
                backgroundAlpha = number(args, "backgroundAlpha", backgroundAlpha).floatValue();
                overlayOpacity = number(args, "overlayOpacity", overlayOpacity).floatValue();
                activeColor = number(args, "activeColor", activeColor).intValue();
                baseColor = number(args, "baseColor", baseColor).intValue();
                lyricTextSizeSp = number(args, "lyricTextSizeSp", lyricTextSizeSp).floatValue();
                lyricAlignment = args.get("lyricAlignment") instanceof String ? (String) args.get("lyricAlignment") : lyricAlignment;
                forceHidden = flag(args, "forceHidden", forceHidden);
                locked = flag(args, "locked", locked);
                passthrough = flag(args, "passthrough", passthrough);
                moveLocked = flag(args, "moveLocked", moveLocked);
                touchDisabled = flag(args, "touchDisabled", touchDisabled);
                overlayActive = true;
                if (!attached) {
                    addOverlay();
                }
                new OverlayRefreshTask(this, 1).run();
                break;
            case "updateLyricsOverlay":
                // Kept so that refreshText can put them back into new views.
                lyricText = text(args, "lrc");
                subLyricText = text(args, "subtitle");
                new LyricsUpdateTask(this, lyricText, Boolean.TRUE.equals(args.get("reset")), subLyricText).run();
                break;
            case "setLyricsProgress":
                lyricProgress = number(args, "progress", lyricProgress).floatValue();
                new OverlayRefreshTask(this, 2).run();
                break;
            case "hideLyricsOverlay":
                overlayActive = false;
                removeOverlay(false);
                // Posted, so a show that comes before it runs keeps the service alive.
                mainHandler.post(new OverlayRefreshTask(this, 0));
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay(true);
        super.onDestroy();
    }

    /** Builds the window's views and adds the window at the saved position and width. */
    private void addOverlay() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        SharedPreferences prefs = getSharedPreferences("lyrics_overlay_prefs", MODE_PRIVATE);
        windowWidth = prefs.getInt("window_width", (int) (dm.widthPixels * 0.8f));
        // Passthrough adds FLAG_NOT_TOUCHABLE to the base flags.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | (passthrough ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0), PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = prefs.getInt("pos_x", (dm.widthPixels - windowWidth) / 2);
        lp.y = prefs.getInt("pos_y", dm.heightPixels / 4);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        root.setBackground(background);

        // Top bar: drag handle on the left; lock, settings and close on the right.
        LinearLayout bar = new LinearLayout(this);
        dragHandle = icon(0xFF9E9E9E);
        dragHandle.setOnTouchListener(new OverlayDragListener(this, new IntRef(), lp, new IntRef(), new FloatRef(), new FloatRef(), new BooleanRef(), root));
        bar.addView(dragHandle);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
        // The lock art is set by OverlayRefreshTask mode 1.
        lockIcon = icon(0);
        lockIcon.setOnClickListener(new OverlayClickListener(this, 1));
        bar.addView(lockIcon);
        settingsIcon = icon(0xFF42A5F5);
        bar.addView(settingsIcon);
        ImageView closeIcon = icon(0xFFE53935);
        closeIcon.setOnClickListener(new OverlayClickListener(this, 0));
        bar.addView(closeIcon);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        karaokeView = new KaraokeTextView(this);
        root.addView(karaokeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        translationView = new TextView(this);
        // One marquee line: LyricsUpdateTask selects it so that a long translation scrolls.
        translationView.setSingleLine(true);
        translationView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        root.addView(translationView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        secondaryView = new TextView(this);
        root.addView(secondaryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView resizeHandle = icon(0xFFFFCA28);
        ((LinearLayout.LayoutParams) resizeHandle.getLayoutParams()).gravity = Gravity.END;
        resizeHandle.setOnTouchListener(new OverlayResizeListener(this, new IntRef(), lp, new FloatRef(), new BooleanRef()));
        root.addView(resizeHandle);

        rootView = root;
        layoutParams = lp;
        windowManager.addView(root, lp);
        attached = true;
    }

    /** A square icon whose placeholder art is a solid dot in the given colour. */
    private ImageView icon(int color) {
        ImageView view = new ImageView(this);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        view.setImageDrawable(dot);
        view.setPadding(dp(6), dp(6), dp(6), dp(6));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
        return view;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static Number number(Map<?, ?> args, String key, Number fallback) {
        Object value = args.get(key);
        return value instanceof Number ? (Number) value : fallback;
    }

    private static boolean flag(Map<?, ?> args, String key, boolean fallback) {
        Object value = args.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private static String text(Map<?, ?> args, String key) {
        Object value = args.get(key);
        return value == null ? "" : value.toString();
    }

    /** Takes the window off the screen; immediately when the service is about to stop. */
    public final void removeOverlay(boolean immediate) {
        if (!attached) {
            return;
        }
        attached = false;
        if (immediate) {
            windowManager.removeViewImmediate(rootView);
        } else {
            windowManager.removeView(rootView);
        }
    }

    /** A locked overlay lets touches through to the app below; OverlayRefreshTask applies the flags. */
    public final void updateLockState() {
        passthrough = locked;
    }

    /** Puts the stored lyric, translation and meta texts into their views, as after a new window. */
    public final void refreshText() {
        if (karaokeView != null) {
            karaokeView.setText(lyricText == null || lyricText.length() == 0 ? "暂无歌词" : lyricText);
        }
        if (translationView != null) {
            translationView.setText(subLyricText);
        }
        if (secondaryView != null) {
            secondaryView.setText(lyricMeta);
            secondaryView.setVisibility(lyricMeta == null || lyricMeta.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** Lays the window out again after its lines changed, so its height follows them. */
    public final void refreshOverlay() {
        if (rootView != null) {
            rootView.requestLayout();
        }
    }

    /** The colour with its alpha byte set from alpha (0..1). */
    public static int colorWithAlpha(float alpha, int color) {
        return (RangesKt.coerceIn((int) (alpha * 255.0f), 0, 255) << 24) | (color & 0xFFFFFF);
    }
}
