package telrinor.famlife.top;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * mode 0 stops an idle service, mode 1 reapplies styling and window flags, any other mode pushes
 * lyric progress to the karaoke view.
 */
public final class OverlayRefreshTask
        implements Runnable {

    public final int mode;
    public final LyricsOverlayService service;

    public OverlayRefreshTask(LyricsOverlayService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        LyricsOverlayService service = this.service;
        switch (mode) {
            case 0:
                // The service stops only when neither attached nor active, so a pending stop does
                // not end a live overlay.
                if (!service.attached && !service.overlayActive) {
                    service.stopSelf();
                    return;
                }
                return;
            case 1:
                View view = service.rootView;
                // Only GradientDrawable backgrounds take the color; every background gets the
                // alpha, scaled from 0..1 to 0..255 and clamped.
                if (view != null && view.getBackground() != null) {
                    Drawable background = view.getBackground();
                    if (background instanceof GradientDrawable) {
                        ((GradientDrawable) background).setColor(service.backgroundColor);
                    }
                    view.getBackground().setAlpha(
                            RangesKt.coerceIn((int) (service.backgroundAlpha * 255.0f), 0, 255));
                }
                KaraokeTextView karaokeTextView = service.karaokeView;
                if (karaokeTextView != null) {
                    karaokeTextView.setActiveColor(LyricsOverlayService.colorWithAlpha(service.overlayOpacity, service.activeColor));
                    karaokeTextView.setBaseColor(LyricsOverlayService.colorWithAlpha(service.overlayOpacity, service.baseColor));
                    karaokeTextView.setTextSizeSp(service.lyricTextSizeSp);
                    // Alignment codes: center 1, right 2, anything else 0.
                    karaokeTextView.setLyricAlignment(Intrinsics.areEqual(service.lyricAlignment, "center") ? 1 : Intrinsics.areEqual(service.lyricAlignment, "right") ? 2 : 0);
                }
                int alignGravity = Intrinsics.areEqual(service.lyricAlignment, "center") ? Gravity.CENTER_HORIZONTAL : Intrinsics.areEqual(service.lyricAlignment, "right") ? Gravity.END : Gravity.START;
                TextView translationView = service.translationView;
                if (translationView != null) {
                    translationView.setGravity(alignGravity);
                    translationView.setTextColor(LyricsOverlayService.colorWithAlpha(service.overlayOpacity * 0.65f, service.baseColor));
                    translationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, service.lyricTextSizeSp * 0.85f);
                }
                TextView secondaryView = service.secondaryView;
                if (secondaryView != null) {
                    secondaryView.setGravity(alignGravity);
                    secondaryView.setTextColor(LyricsOverlayService.colorWithAlpha(service.overlayOpacity * 0.65f, service.baseColor));
                    secondaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, service.lyricTextSizeSp * 0.62f);
                }
                // Text is refreshed before the empty check, so visibility reflects the new
                // translation.
                service.refreshText();
                CharSequence text = translationView != null ? translationView.getText() : null;
                boolean isEmpty = text == null || text.toString().length() == 0;
                if (translationView != null) {
                    // An empty translation or forceHidden hides the
                    // line.
                    translationView.setVisibility((isEmpty || service.forceHidden) ? View.GONE : View.VISIBLE);
                }
                // Locked hides the drag handle and settings and dims the lock icon to 0.4;
                // unlocked shows them with the icon at 0.7.
                ImageView dragHandle = service.dragHandle;
                ImageView lockIcon = service.lockIcon;
                ImageView settingsIcon = service.settingsIcon;
                if (service.locked) {
                    if (dragHandle != null) {
                        dragHandle.setVisibility(View.GONE);
                    }
                    if (lockIcon != null) {
                        lockIcon.setVisibility(View.VISIBLE);
                        lockIcon.setImageResource(android.R.drawable.ic_lock_idle_lock);
                        lockIcon.setAlpha(0.4f);
                    }
                    if (settingsIcon != null) {
                        settingsIcon.setVisibility(View.GONE);
                    }
                } else {
                    if (dragHandle != null) {
                        dragHandle.setVisibility(View.VISIBLE);
                    }
                    if (lockIcon != null) {
                        lockIcon.setVisibility(View.VISIBLE);
                        lockIcon.setImageResource(android.R.drawable.ic_lock_lock);
                        lockIcon.setAlpha(0.7f);
                    }
                    if (settingsIcon != null) {
                        settingsIcon.setVisibility(View.VISIBLE);
                    }
                }
                if (service.attached) {
                    WindowManager.LayoutParams lp = service.layoutParams;
                    if (lp != null) {
                        // Passthrough adds FLAG_NOT_TOUCHABLE to the base flags.
                        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | (service.passthrough ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0);
                        // Layout update failures are ignored, so a view removed from the window
                        // does not crash the refresh.
                        try {
                            ViewManager viewManager = service.windowManager;
                            if (viewManager != null) {
                                viewManager.updateViewLayout(service.rootView, lp);
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                return;
            default:
                KaraokeTextView karaokeView = service.karaokeView;
                if (karaokeView != null) {
                    karaokeView.setProgress(service.lyricProgress);
                    return;
                }
                return;
        }
    }
}
