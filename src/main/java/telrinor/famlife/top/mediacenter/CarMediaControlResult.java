/*
 * Receives Dart's answer to a forwarded control action. Success is ignored, and errors and a
 * missing handler are only logged, tagged with the action.
 */
package telrinor.famlife.top.mediacenter;

import io.flutter.plugin.common.MethodChannel;

public final class CarMediaControlResult implements MethodChannel.Result {
    public final String action;

    public CarMediaControlResult(String action) {
        this.action = action;
    }

    @Override
    public final void success(Object result) {
    }

    @Override
    public final void error(String code, String msg, Object details) {
        // Only the error code is logged; the message and details are dropped.
        CarMediaCenterLog.append("[控制] Dart 处理 " + this.action + " 失败: " + code);
    }

    @Override
    public final void notImplemented() {
        CarMediaCenterLog.append("[控制] Dart 未实现 onControl（通道未接线？）");
    }
}
