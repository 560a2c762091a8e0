/*
 * Touch listener on a resize handle that changes the overlay window's width by dragging sideways.
 * Like the drag listener, it keeps the gesture's start width and raw X in shared Ref cells set on
 * ACTION_DOWN. Resizing begins only after more than 10 pixels of horizontal travel. On ACTION_UP
 * the width is stored both in service.windowWidth and in lyrics_overlay_prefs under window_width.
 */
package telrinor.famlife.top;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.ranges.RangesKt;

public final class OverlayResizeListener implements View.OnTouchListener {
    public final BooleanRef resizing;
    public final IntRef startWidth;
    public final FloatRef startX;
    public final WindowManager.LayoutParams wmLp;
    public final LyricsOverlayService service;

    public OverlayResizeListener(LyricsOverlayService service, IntRef startWidth, WindowManager.LayoutParams wmLp, FloatRef startX, BooleanRef resizing) {
        this.service = service;
        this.startWidth = startWidth;
        this.wmLp = wmLp;
        this.startX = startX;
        this.resizing = resizing;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.service.touchDisabled) {
            return false;
        }
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.startWidth.element = this.wmLp.width;
            this.startX.element = motionEvent.getRawX();
            this.resizing.element = false;
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (this.resizing.element) {
                // windowWidth and the stored preference change only after an actual resize, so a
                // tap on the handle changes neither.
                this.service.windowWidth = this.wmLp.width;
                this.service.getSharedPreferences("lyrics_overlay_prefs", Context.MODE_PRIVATE).edit().putInt("window_width", this.wmLp.width).apply();
            }
            return this.resizing.element;
        } else if (action != MotionEvent.ACTION_MOVE || this.service.moveLocked) {
            return false;
        } else {
            float rawX = motionEvent.getRawX() - this.startX.element;
            // Only horizontal travel counts; vertical movement neither starts nor changes a
            // resize.
            if (!this.resizing.element && Math.abs(rawX) > 10.0f) {
                this.resizing.element = true;
            }
            if (this.resizing.element) {
                // The width is clamped between 160 dp, converted to pixels for this display, and
                // 95% of the screen width. Example: on a 1080 px screen at density 2.0 the bounds
                // are 320 and 1026. A start width of 900 plus a 200 px move gives 1100, which is
                // clamped to 1026.
                this.wmLp.width = RangesKt.coerceIn(this.startWidth.element + ((int) rawX), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160.0f, this.service.getResources().getDisplayMetrics()), (int) (((float) this.service.getResources().getDisplayMetrics().widthPixels) * 0.95f));
                // Layout errors are swallowed, and wmLp keeps the clamped width so it can still be
                // saved on UP.
                try {
                    ViewManager windowManager = this.service.windowManager;
                    if (windowManager != null) {
                        // Updates service.rootView, not the touched view, since the handle is
                        // inside the overlay.
                        windowManager.updateViewLayout(this.service.rootView, this.wmLp);
                    }
                } catch (Exception unused) {
                }
            }
            return true;
        }
    }
}
