/*
 * Runs on the main looper once a second after the first registration. Each tick checks focus and,
 * while registered with a token, sends the estimated position to the service with transaction 10.
 * It reschedules itself whether or not the tick succeeded.
 */
package telrinor.famlife.top.mediacenter;

import android.os.IBinder;

import java.util.Objects;

public final class CarMediaCenterTicker implements Runnable {
    @Override
    public final void run() {
        try {
            CarMediaCenterBridge.checkFocus();
            if (CarMediaCenterBridge.registered && CarMediaCenterBridge.mediaBinder != null) {
                MediaCenterSvc svc = CarMediaCenterBridge.mediaService;
                if (svc != null) {
                    IBinder token = CarMediaCenterBridge.mediaBinder;
                    Objects.requireNonNull(token);
                    long position = CarMediaCenterBridge.currentPositionMs();
                    svc.transact(10, new BinderLongWriter(token, position), null);
                }
            }
        } catch (Throwable ignored) {
        }
        // The repost sits outside the try block, so even a failed tick schedules the next one;
        // nothing in this class stops the loop.
        CarMediaCenterBridge.mainHandler.postDelayed(this, 1000L);
    }
}
