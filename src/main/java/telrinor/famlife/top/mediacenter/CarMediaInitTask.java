/*
 * Wraps one of several media-bridge steps as a Runnable chosen by taskId, so each step can be
 * posted to a handler. Steps 2 and 6 fetch the main binder from EasTransport, store a
 * MediaCenterSvc built from it, log, and then post a register step to
 * CarMediaCenterBridge.mainHandler. Steps 0, 1 and 4 push or register directly. Steps 3 and 5, and
 * any unlisted id, push only when the bridge is registered and has a mediaBinder.
 */
package telrinor.famlife.top.mediacenter;

import android.os.IBinder;

/** Runs one step of the media center bridge, chosen by the task id. */
public final class CarMediaInitTask implements Runnable {

    public final int taskId;

    public CarMediaInitTask(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Always uses id 7, which runs the default branch: a push guarded by the registered flag and
     * mediaBinder.
     */
    public CarMediaInitTask(CarMediaCenterBridge bridge) {
        this.taskId = 7;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                CarMediaCenterBridge.pushNowPlaying();
                return;
            case 1:
                CarMediaCenterBridge.INSTANCE.register();
                return;
            case 2:
                IBinder binder = EasTransport.getMainBinder();
                // With no binder, the step only logs; mediaService keeps its previous value and no
                // register step is posted.
                if (binder == null) {
                    CarMediaCenterLog.append("[nfull] 拿不到 IMediaCenterSvc（非 ECARX 车机属预期）");
                } else {
                    CarMediaCenterBridge.mediaService = new MediaCenterSvc(binder);
                    // Reads the field back before logging, so the log shows the stored service's
                    // binder liveness.
                    MediaCenterSvc svc = CarMediaCenterBridge.mediaService;
                    CarMediaCenterLog.append("[nfull] 已就绪 svcAlive="
                            + (svc != null ? Boolean.valueOf(svc.remote.isBinderAlive()) : null));
                    // Registration runs later on the main handler's thread, not inline in this
                    // run.
                    CarMediaCenterBridge.mainHandler.post(new CarMediaInitTask(4));
                }
                return;
            case 3:
                // Skips the push silently when either condition fails, for example when registered
                // is true but mediaBinder is still null.
                if (CarMediaCenterBridge.registered && CarMediaCenterBridge.mediaBinder != null) {
                    CarMediaCenterBridge.pushNowPlaying();
                    return;
                }
                return;
            case 4:
                CarMediaCenterBridge.INSTANCE.register();
                return;
            case 5:
                if (CarMediaCenterBridge.registered && CarMediaCenterBridge.mediaBinder != null) {
                    CarMediaCenterBridge.pushNowPlaying();
                    return;
                }
                return;
            case 6:
                IBinder recoverBinder = EasTransport.getMainBinder();
                // The recovering flag is cleared before the outcome is known, so it is false after
                // both failure and success.
                CarMediaCenterBridge.recovering = false;
                if (recoverBinder == null) {
                    CarMediaCenterLog.append("[nfull] 重连失败，等待下次播放/切源触发再试");
                } else {
                    CarMediaCenterBridge.mediaService = new MediaCenterSvc(recoverBinder);
                    MediaCenterSvc svc = CarMediaCenterBridge.mediaService;
                    CarMediaCenterLog.append("[nfull] 重连成功 svcAlive="
                            + (svc != null ? Boolean.valueOf(svc.remote.isBinderAlive()) : null));
                    // Posts id 1, which registers just as id 4 does.
                    CarMediaCenterBridge.mainHandler.post(new CarMediaInitTask(1));
                }
                return;
            default:
                if (CarMediaCenterBridge.registered && CarMediaCenterBridge.mediaBinder != null) {
                    CarMediaCenterBridge.pushNowPlaying();
                    return;
                }
                return;
        }
    }
}
