package telrinor.famlife.top;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

    public OverlayRefreshTask(LyricsOverlayService lyricsOverlayService, int i) {
        mode = i;
        service = lyricsOverlayService;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LyricsOverlayService service = this.service;

                // The service stops only when neither attached nor active, so a pending stop does
                // not end a live overlay.
                if (!service.attached && !service.overlayActive) {
                    service.stopSelf();
                    return;
                }
                return;
            case 1:
                LyricsOverlayService service2 = this.service;

                View view = service2.rootView;
                // Only GradientDrawable backgrounds take the color; every background gets the
                // alpha, scaled from 0..1 to 0..255 and clamped.
                if (view != null && view.getBackground() != null) {
                    boolean z = view.getBackground() instanceof GradientDrawable;
                    Drawable background = view.getBackground();
                    if (z) {
                        ((GradientDrawable) background).setColor(service2.backgroundColor);
                    }
                    view.getBackground().setAlpha(
                            RangesKt.coerceIn((int) (service2.backgroundAlpha * 255.0f), 0, 255));
                }
                KaraokeTextView karaokeTextView = service2.karaokeView;
                if (karaokeTextView != null) {
                    karaokeTextView.setActiveColor(LyricsOverlayService.colorWithAlpha(service2.overlayOpacity, service2.activeColor));
                }
                KaraokeTextView karaokeTextView2 = service2.karaokeView;
                if (karaokeTextView2 != null) {
                    karaokeTextView2.setBaseColor(LyricsOverlayService.colorWithAlpha(service2.overlayOpacity, service2.baseColor));
                }
                KaraokeTextView karaokeTextView3 = service2.karaokeView;
                if (karaokeTextView3 != null) {
                    karaokeTextView3.setTextSizeSp(service2.lyricTextSizeSp);
                }
                KaraokeTextView karaokeTextView4 = service2.karaokeView;
                if (karaokeTextView4 != null) {
                    // Alignment codes: center 1, right 2, anything else 0.
                    karaokeTextView4.setLyricAlignment(Intrinsics.areEqual(service2.lyricAlignment, "center") ? 1 : Intrinsics.areEqual(service2.lyricAlignment, "right") ? 2 : 0);
                }
                // Gravity values: 1 centers, 8388613 is end and 8388611 is start.
                int alignGravity = Intrinsics.areEqual(service2.lyricAlignment, "center") ? 1 : Intrinsics.areEqual(service2.lyricAlignment, "right") ? 8388613 : 8388611;
                TextView textView = service2.translationView;
                if (textView != null) {
                    textView.setGravity(alignGravity);
                }
                TextView textView2 = service2.translationView;
                if (textView2 != null) {
                    textView2.setTextColor(LyricsOverlayService.colorWithAlpha(service2.overlayOpacity * 0.65f, service2.baseColor));
                }
                TextView textView3 = service2.translationView;
                if (textView3 != null) {
                    textView3.setTextSize(2, service2.lyricTextSizeSp * 0.85f);
                }
                TextView textView4 = service2.secondaryView;
                if (textView4 != null) {
                    textView4.setGravity(alignGravity);
                }
                TextView textView5 = service2.secondaryView;
                if (textView5 != null) {
                    textView5.setTextColor(LyricsOverlayService.colorWithAlpha(service2.overlayOpacity * 0.65f, service2.baseColor));
                }
                TextView textView6 = service2.secondaryView;
                if (textView6 != null) {
                    textView6.setTextSize(2, service2.lyricTextSizeSp * 0.62f);
                }
                // Text is refreshed before the empty check, so visibility reflects the new
                // translation.
                service2.refreshText();
                TextView textView7 = service2.translationView;
                CharSequence text = textView7 != null ? textView7.getText() : null;
                boolean isEmpty = text == null || text.toString().length() == 0;
                TextView textView8 = service2.translationView;
                if (textView8 != null) {
                    // 8 is GONE and 0 is VISIBLE; an empty translation or forceHidden hides the
                    // line.
                    textView8.setVisibility((isEmpty || service2.forceHidden) ? 8 : 0);
                }
                // Locked hides the drag handle and settings and dims the lock icon to 0.4;
                // unlocked shows them with the icon at 0.7.
                if (service2.locked) {
                    ImageView imageView = service2.dragHandle;
                    if (imageView != null) {
                        imageView.setVisibility(8);
                    }
                    ImageView imageView2 = service2.lockIcon;
                    if (imageView2 != null) {
                        imageView2.setVisibility(0);
                    }
                    ImageView imageView3 = service2.lockIcon;
                    if (imageView3 != null) {
                        imageView3.setImageResource(android.R.drawable.ic_lock_idle_lock);
                    }
                    ImageView imageView4 = service2.lockIcon;
                    if (imageView4 != null) {
                        imageView4.setAlpha(0.4f);
                    }
                    ImageView imageView5 = service2.settingsIcon;
                    if (imageView5 != null) {
                        imageView5.setVisibility(8);
                    }
                } else {
                    ImageView imageView6 = service2.dragHandle;
                    if (imageView6 != null) {
                        imageView6.setVisibility(0);
                    }
                    ImageView imageView7 = service2.lockIcon;
                    if (imageView7 != null) {
                        imageView7.setVisibility(0);
                    }
                    ImageView imageView8 = service2.lockIcon;
                    if (imageView8 != null) {
                        imageView8.setImageResource(android.R.drawable.ic_lock_lock);
                    }
                    ImageView imageView9 = service2.lockIcon;
                    if (imageView9 != null) {
                        imageView9.setAlpha(0.7f);
                    }
                    ImageView imageView10 = service2.settingsIcon;
                    if (imageView10 != null) {
                        imageView10.setVisibility(0);
                    }
                }
                if (service2.attached) {
                    WindowManager.LayoutParams lp = service2.layoutParams;
                    if (lp != null) {
                        // Passthrough adds 16 to the base 40 flags, giving 56.
                        lp.flags = service2.passthrough ? 56 : 40;
                        // Layout update failures are ignored, so a view removed from the window
                        // does not crash the refresh.
                        try {
                            ViewManager viewManager = service2.windowManager;
                            if (viewManager != null) {
                                viewManager.updateViewLayout(service2.rootView, lp);
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                return;
            default:
                LyricsOverlayService service4 = this.service;

                KaraokeTextView karaokeTextView5 = service4.karaokeView;
                if (karaokeTextView5 != null) {
                    karaokeTextView5.setProgress(service4.lyricProgress);
                    return;
                }
                return;
        }
    }
}
