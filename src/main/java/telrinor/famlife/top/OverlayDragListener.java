/*
 * Touch listener that moves the floating overlay window. The Ref cells are shared with the code
 * that built the listener and hold the window position and the raw touch point captured on
 * ACTION_DOWN. Later MOVE events offset the window from those start values, and a drag begins only
 * after more than 10 pixels of travel. On ACTION_UP the position is saved to lyrics_overlay_prefs.
 * The service flags touchDisabled and moveLocked disable either the whole listener or only
 * movement.
 */
package telrinor.famlife.top;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;

public final class OverlayDragListener implements View.OnTouchListener {
    public final BooleanRef dragging;
    public final View overlayView;
    public final WindowManager.LayoutParams params;
    public final IntRef startParamX;
    public final IntRef startParamY;
    public final FloatRef startTouchX;
    public final FloatRef startTouchY;
    public final LyricsOverlayService service;

    public OverlayDragListener(LyricsOverlayService service, IntRef startParamX, WindowManager.LayoutParams params, IntRef startParamY, FloatRef startTouchX, FloatRef startTouchY, BooleanRef dragging, View overlayView) {
        this.service = service;
        this.startParamX = startParamX;
        this.params = params;
        this.startParamY = startParamY;
        this.startTouchX = startTouchX;
        this.startTouchY = startTouchY;
        this.dragging = dragging;
        this.overlayView = overlayView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so it reaches the view's own handling.
        if (this.service.touchDisabled) {
            return false;
        }
        // getAction() is not masked, so pointer events fall through to the false branch.
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.startParamX.element = this.params.x;
            this.startParamY.element = this.params.y;
            this.startTouchX.element = motionEvent.getRawX();
            this.startTouchY.element = motionEvent.getRawY();
            // Returning true on DOWN is what keeps the MOVE and UP events of this gesture coming
            // to the listener.
            this.dragging.element = false;
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (this.dragging.element) {
                // The position is saved under pos_x and pos_y only after a real drag, so a plain
                // tap leaves the stored values untouched.
                this.service.getSharedPreferences("lyrics_overlay_prefs", Context.MODE_PRIVATE).edit().putInt("pos_x", this.params.x).putInt("pos_y", this.params.y).apply();
            }
            // After a tap this returns false, so the tap is not consumed here and can still act as
            // a click.
            return this.dragging.element;
        } else if (action != MotionEvent.ACTION_MOVE || this.service.moveLocked) {
            return false;
        } else {
            float rawX = motionEvent.getRawX() - this.startTouchX.element;
            float rawY = motionEvent.getRawY() - this.startTouchY.element;
            // Example: DOWN at raw (100, 200) and MOVE at (105, 215) gives offsets 5 and 15. Since
            // 15 > 10, dragging starts.
            if (!this.dragging.element && (Math.abs(rawX) > 10.0f || Math.abs(rawY) > 10.0f)) {
                this.dragging.element = true;
            }
            if (this.dragging.element) {
                // Offsets are added to the position recorded at DOWN rather than the last
                // position, so truncating to int never builds up error across events. Example:
                // start x 50 with rawX 30.7 gives x 80.
                this.params.x = this.startParamX.element + ((int) rawX);
                this.params.y = this.startParamY.element + ((int) rawY);
                // Errors from updateViewLayout are swallowed, and params keep the new position for
                // the next event or the save on UP.
                try {
                    ViewManager windowManager = this.service.windowManager;
                    if (windowManager != null) {
                        windowManager.updateViewLayout(this.overlayView, this.params);
                    }
                } catch (Exception unused) {
                }
            }
            return true;
        }
    }
}
