/*
 * Implements two Binder endpoints that a car media-center service talks to through raw transaction
 * codes. InfoBinder answers read-only queries about the current track by reading the static fields
 * of CarNowPlaying. ClientBinder receives control commands and data requests, forwards them to
 * CarMediaCenterBridge, and hands out the InfoBinder instance through code 10, so the peer reaches
 * InfoBinder through ClientBinder. Each handled two-way call writes the standard no-exception
 * header first and then at most one value. Both binders belong to one MusicClientBinder instance
 * and share its playbackStatus field.
 */
package telrinor.famlife.top.mediacenter;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.Result.Failure;
import kotlin.ResultKt;

/**
 * Holds one instance of each stub, created with the outer object, so every reference handed to the
 * peer points at the same two binders.
 */
public final class MusicClientBinder {
    /**
     * Last playback status sent to the peer, as 1 or 0, and -1 until the first status query, so
     * that first query always logs; volatile because binder transactions arrive on binder pool
     * threads.
     */
    public volatile int playbackStatus = -1;
    /**
     * The same object is written back on every ClientBinder code 10 request, so the peer always
     * receives an identical binder.
     */
    public final InfoBinder infoBinder = new InfoBinder();
    public final ClientBinder clientBinder = new ClientBinder();

    /**
     * IMusicPlaybackInfo 接口：向媒体中心回报当前播放信息。
     */
    public final class InfoBinder extends Binder {
        /**
         * Also used as the reply to INTERFACE_TRANSACTION, so the probe answer and the enforced
         * token always match.
         */
        @Override
        public final String getInterfaceDescriptor() {
            return "ecarx.xsf.mediacenter.IMusicPlaybackInfo";
        }

        /**
         * Dispatches on the transaction code; codes not listed in the switch are logged and return
         * false, which the Binder framework reports to the caller as an unknown transaction.
         */
        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // IBinder.INTERFACE_TRANSACTION is answered with the descriptor
            // before any interface check, so callers can probe the interface without a token
            // header.
            if (code == INTERFACE_TRANSACTION) {
                // A null reply means the caller expects no answer, so there is nowhere to write
                // the descriptor.
                if (reply == null) return true;
                reply.writeString(getInterfaceDescriptor());
                return true;
            }
            // Reads the interface token that the caller writes at the head of the parcel.
            try {
                data.enforceInterface("ecarx.xsf.mediacenter.IMusicPlaybackInfo");
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            // Every InfoBinder code only produces a reply, so without a reply parcel the call is
            // acknowledged with no work and no logging, even for unknown codes.
            if (reply == null) return true;

            switch (code) {
                // Both codes return the content intent as a nullable parcelable: 0 for null,
                // otherwise 1 followed by its contents.
                case 1: case 33:
                    reply.writeNoException();
                    writeTyped(reply, CarNowPlaying.contentIntent);
                    break;
                case 2:
                    reply.writeNoException();
                    reply.writeString(CarNowPlaying.title);
                    break;
                case 3:
                    reply.writeNoException();
                    reply.writeString(CarNowPlaying.artist);
                    break;
                case 4:
                    reply.writeNoException();
                    reply.writeString(CarNowPlaying.album);
                    break;
                // An empty string is written rather than null, so a peer reading a String receives
                // "" for these fields.
                case 5: case 6:
                    reply.writeNoException();
                    reply.writeString("");
                    break;
                case 7:
                    reply.writeNoException();
                    reply.writeLong(CarNowPlaying.lastUpdated);
                    break;
                // Reports source type 6, the same value ClientBinder returns for the source type
                // list and current source type, so both interfaces agree.
                case 9:
                    reply.writeNoException();
                    reply.writeInt(6);
                    break;
                // Fixed zero answers; nothing in this class changes them.
                case 10: case 13: case 15: case 17:
                    reply.writeNoException();
                    reply.writeInt(0);
                    break;
                case 11: {
                    reply.writeNoException();
                    // Collapses the playing flag to 1 for playing and 0 for anything else.
                    int built = CarNowPlaying.playing ? 1 : 0;
                    // 状态变化时才记日志
                    if (built != playbackStatus) {
                        // The field is updated before logging, so repeated polls returning 1, 1, 0
                        // produce two log lines: the first 1 (different from -1) and the 0.
                        playbackStatus = built;
                        String msg = "[状态上行] getPlaybackStatus → " + built + (built == 1 ? " (PLAYING)" : " (PAUSED)");
                        CarMediaCenterLog.INSTANCE.append(msg);
                    }
                    reply.writeInt(built);
                    break;
                }
                case 12:
                    reply.writeNoException();
                    // A null package is sent as "" so the peer never receives a null string here.
                    String src = CarNowPlaying.sourcePackage;
                    reply.writeString(src != null ? src : "");
                    break;
                case 14:
                    reply.writeNoException();
                    String appName = CarNowPlaying.appName;
                    reply.writeString(appName != null ? appName : "");
                    break;
                case 16: {
                    reply.writeNoException();
                    // The source name is sent as a parcelable Uri rather than as a string.
                    String suri = CarNowPlaying.sourceName;
                    // 解析为 Uri，解析失败按 null 回传
                    Uri uri = null;
                    // Null or empty names skip parsing and leave uri null, which writeTyped
                    // encodes as a single 0.
                    if (suri != null && suri.length() != 0) {
                        Object r;
                        try {
                            r = Uri.parse(suri);
                        } catch (Throwable th) {
                            r = ResultKt.createFailure(th);
                        }
                        // createFailure wraps the exception in a Result.Failure, so the instanceof
                        // check separates a parsed Uri from a failed parse.
                        if (!(r instanceof Failure)) uri = (Uri) r;
                    }
                    writeTyped(reply, uri);
                    break;
                }
                case 24:
                    reply.writeNoException();
                    // The key comes from CarNowPlaying.trackKey(), so its format is decided there.
                    reply.writeString(CarNowPlaying.INSTANCE.trackKey());
                    break;
                case 25:
                    reply.writeNoException();
                    reply.writeString("时音");
                    break;
                case 26:
                    reply.writeNoException();
                    String cov = CarNowPlaying.coverUrl;
                    reply.writeString(cov != null ? cov : "");
                    break;
                case 27:
                    reply.writeNoException();
                    reply.writeString(CarMediaCenterBridge.getAppPackage());
                    break;
                // Fixed zero answers, like the other constant-integer codes.
                case 8: case 19: case 31: case 32:
                    reply.writeNoException();
                    reply.writeInt(0);
                    break;
                // Fixed zero answers; code 18 is grouped with these only by position in the
                // switch.
                case 18:
                case 20: case 21: case 22: case 23: case 28: case 29:
                    reply.writeNoException();
                    reply.writeInt(0);
                    break;
                case 30:
                    reply.writeNoException();
                    reply.writeString("");
                    break;
                // Unknown codes return false after logging, unlike the null-reply path above,
                // which accepts anything.
                default:
                    CarMediaCenterLog.INSTANCE.append("[nmc] 未知 playback code=" + code);
                    return false;
            }
            return true;
        }

        /** null 写 0；否则写 1 后跟 Parcelable 内容。 */
        private void writeTyped(Parcel reply, Parcelable p) {
            if (p == null) reply.writeInt(0);
            else {
                reply.writeInt(1);
                p.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }
    }

    /** 对端 callback。 */
    public final class ClientBinder extends Binder {
        @Override
        public final String getInterfaceDescriptor() {
            return "ecarx.xsf.mediacenter.IMusicClient";
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Same descriptor probe as InfoBinder, answered before the token check.
            if (code == INTERFACE_TRANSACTION) {
                if (reply == null) return true;
                reply.writeString(getInterfaceDescriptor());
                return true;
            }
            try {
                // Token check precedes the argument reads in the cases below, which assume the
                // header has been consumed.
                data.enforceInterface("ecarx.xsf.mediacenter.IMusicClient");
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            if (reply == null) {
                // oneway 调用无回包，只执行播控
                if (code == 1)  CarMediaCenterBridge.INSTANCE.onControl("play", "onPlay(oneway)");
                else if (code == 2) CarMediaCenterBridge.INSTANCE.onControl("pause", "onPause(oneway)");
                else if (code == 3) CarMediaCenterBridge.INSTANCE.onControl("next", "onNext(oneway)");
                else if (code == 4) CarMediaCenterBridge.INSTANCE.onControl("previous", "onPrevious(oneway)");
                // Returns true for every code when no reply is expected, so one-way calls other
                // than 1 to 4 are accepted and silently dropped.
                return true;
            }

            // Data requests are logged through logServerFetch; commands are logged through
            // onServerCommand, then usually forwarded to onControl.
            switch (code) {
                case 10:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getMusicPlaybackInfo");
                    reply.writeNoException();
                    // Hands out the playback-info stub; the peer then queries track details by
                    // calling InfoBinder directly.
                    reply.writeStrongBinder(infoBinder);
                    break;
                case 11:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getMediaSourceTypeList");
                    reply.writeNoException();
                    // A one-element list containing source type 6, consistent with code 12.
                    reply.writeIntArray(new int[]{6});
                    break;
                case 12:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getCurrentSourceType");
                    reply.writeNoException();
                    reply.writeInt(6);
                    break;
                case 13:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getCurrentProgress");
                    reply.writeNoException();
                    // Position in milliseconds, as computed by the bridge.
                    reply.writeLong(CarMediaCenterBridge.INSTANCE.currentPositionMs());
                    break;
                case 14:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getPlaylist");
                    reply.writeNoException();
                    // An empty typed list is written as a count of 0, so the peer sees an empty
                    // playlist rather than null.
                    reply.writeTypedList(new ArrayList<>());
                    break;
                case 28:
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getContentList");
                    reply.writeNoException();
                    reply.writeTypedList(new ArrayList<>());
                    break;
                case 1: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onPlay");
                    CarMediaCenterBridge.INSTANCE.onControl("play", "onPlay");
                    // Play and pause always answer 1 regardless of what onControl did; next and
                    // previous below report its result instead.
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 2: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onPause");
                    CarMediaCenterBridge.INSTANCE.onControl("pause", "onPause");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 18: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onReplay");
                    CarMediaCenterBridge.INSTANCE.onControl("play", "onReplay");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 3: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onNext");
                    boolean ok = CarMediaCenterBridge.INSTANCE.onControl("next", "onNext");
                    // onControl's boolean is returned as 1 or 0.
                    reply.writeNoException(); reply.writeInt(ok ? 1 : 0);
                    break;
                }
                case 4: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onPrevious");
                    boolean ok = CarMediaCenterBridge.INSTANCE.onControl("previous", "onPrevious");
                    reply.writeNoException(); reply.writeInt(ok ? 1 : 0);
                    break;
                }
                case 5:
                // Forward and rewind are mapped to next and previous track, not to a seek within
                // the track.
                case 22: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onForward");
                    boolean ok = CarMediaCenterBridge.INSTANCE.onControl("next", "onForward");
                    reply.writeNoException(); reply.writeInt(ok ? 1 : 0);
                    break;
                }
                case 6:
                case 23: {
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onRewind");
                    boolean ok = CarMediaCenterBridge.INSTANCE.onControl("previous", "onRewind");
                    reply.writeNoException(); reply.writeInt(ok ? 1 : 0);
                    break;
                }
                case 17: {
                    // If reading the arguments throws, type stays -1 and id stays null; both
                    // values are used only in the log text.
                    int t = -1; String id = null;
                    try { t = data.readInt(); id = data.readString(); } catch (Throwable t2) { ResultKt.createFailure(t2); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onSourceChanged type=" + t + " id=" + id);
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 8: {
                    int t = -1;
                    // If the type cannot be read it stays -1 and appears as type=-1 in the logs.
                    try { t = data.readInt(); } catch (Throwable e) { ResultKt.createFailure(e); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onSourceSelected type=" + t);
                    CarMediaCenterLog.INSTANCE.append("[音源] 用户选中本音源 type=" + t + " -> 完整恢复");
                    String reason = "用户选择本音源 type=" + t;
                    // With the service not alive, registration is left to the reconnect path; play
                    // is still requested further down.
                    if (!CarMediaCenterBridge.INSTANCE.isServiceAlive()) {
                        CarMediaCenterBridge.INSTANCE.scheduleReconnect("recoverRegistration");
                    } else {
                        // 800ms 内不重复注册
                        synchronized (CarMediaCenterBridge.INSTANCE) {
                            // Wall-clock throttle shared through lastStampMs: a selection 500 ms
                            // after the last re-registration is skipped, one 900 ms after
                            // proceeds; the lock keeps two binder threads from both passing the
                            // check.
                            long now = System.currentTimeMillis();
                            if (now - CarMediaCenterBridge.lastStampMs >= 800L) {
                                CarMediaCenterBridge.lastStampMs = now;
                                CarMediaCenterLog.INSTANCE.append("[注册] " + reason
                                        + " -> 重新注册 " + CarMediaCenterBridge.getAppPackage());
                                // Registration state is cleared before register() so the check
                                // below only passes if register() set both fields again, or if a
                                // throttled call left earlier values in place.
                                CarMediaCenterBridge.registered = false;
                                CarMediaCenterBridge.mediaBinder = null;
                                CarMediaCenterBridge.INSTANCE.register();
                            }
                        }
                        if (CarMediaCenterBridge.registered && CarMediaCenterBridge.mediaBinder != null) {
                            try {
                                MediaCenterSvc service = CarMediaCenterBridge.mediaService;
                                boolean played;
                                if (service != null) {
                                    IBinder token = CarMediaCenterBridge.mediaBinder;
                                    Objects.requireNonNull(token);
                                    // Boolean.TRUE.equals turns a null result into false instead
                                    // of throwing on unboxing.
                                    played = Boolean.TRUE.equals(service.requestPlay(token));
                                } else {
                                    played = false;
                                }
                                // Any exception from the play request is wrapped and dropped, so
                                // the now-playing push below still runs.
                                CarMediaCenterLog.INSTANCE.append("[注册] 恢复后 requestPlay=" + played);
                            } catch (Throwable e) {
                                ResultKt.createFailure(e);
                            }
                            // One push happens immediately; the delayed tasks below repeat the
                            // work later.
                            CarMediaCenterBridge.INSTANCE.pushNowPlaying();
                            // 分几次延迟补发
                            long[] delays = {600L, 1600L, 3200L, 6000L};
                            for (long delay : delays) {
                                // Each delay is measured from now, not from the previous task, so
                                // the four tasks run about 0.6, 1.6, 3.2 and 6 seconds after this
                                // call.
                                CarMediaCenterBridge.mainHandler.postDelayed(new CarMediaInitTask(3), delay);
                            }
                        }
                    }
                    // Play is requested on every path, whether the service was alive or not and
                    // whether or not re-registration was throttled.
                    CarMediaCenterBridge.INSTANCE.onControl("play", "onSourceSelected");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 21: {
                    // The arguments are read only to consume them; their values are discarded.
                    try { data.readInt(); data.readString(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onMediaSelectedPlay");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 26:
                    // Exit is logged but changes no registration state, and the reply is 0.
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onExit（忽略，不注销）");
                    reply.writeNoException(); reply.writeInt(0);
                    break;
                case 7: case 24: {
                    // Consumes the single int argument without using it.
                    try { data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "int 参数回调（不影响播控）");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 29: {
                    // The array argument is consumed and discarded; the reply is a fixed 0.
                    try { data.createIntArray();
                    } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.logServerFetch("getMultiMediaList");
                    reply.writeNoException(); reply.writeInt(0);
                    break;
                }
                case 9: case 19: case 20: {
                    // No arguments are read for these codes; the reply is 0.
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "旧式媒体对象回调（未解析）");
                    reply.writeNoException(); reply.writeInt(0);
                    break;
                }
                case 15: case 16: {
                    // Consumes two int arguments and answers 0.
                    try { data.readInt(); data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onCollect/onDownload（未声明能力）");
                    reply.writeNoException(); reply.writeInt(0);
                    break;
                }
                case 27: {
                    // Consumes the arguments and answers 1 without starting playback.
                    try { data.readInt(); data.readInt(); data.readString(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "selectListMediaPlay");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                }
                case 32: {
                    try { data.readInt(); data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "ctrlCollect（未声明能力）");
                    // This code alone answers -1.
                    reply.writeNoException(); reply.writeInt(-1);
                    break;
                }
                case 34: {
                    try { data.readInt(); data.readString(); data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "ctrlCollectByUuid（未声明能力）");
                    // Only the no-exception header is written, with no result value.
                    reply.writeNoException();
                    break;
                }
                case 30:
                    try { data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "ctrlPlayMediaList");
                    // Forwarded as a plain play command; the int argument is ignored.
                    CarMediaCenterBridge.INSTANCE.onControl("play", "ctrlPlayMediaList");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                case 31:
                    try { data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "ctrlPauseMediaList");
                    // Forwarded as a plain pause command; the int argument is ignored.
                    CarMediaCenterBridge.INSTANCE.onControl("pause", "ctrlPauseMediaList");
                    reply.writeNoException(); reply.writeInt(1);
                    break;
                case 33:
                    try { data.readInt(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "operationType");
                    // Only the header is written; the int argument is read and ignored.
                    reply.writeNoException();
                    break;
                case 25: {
                    String pkg = null;
                    // A failed read leaves pkg null, which takes the other-package branch below.
                    try { pkg = data.readString(); } catch (Throwable t) { ResultKt.createFailure(t); }
                    CarMediaCenterBridge.INSTANCE.onServerCommand(code, "onMediaCenterFocusChanged " + pkg);
                    CarMediaCenterLog.INSTANCE.append("[焦点] 媒体中心焦点变化: " + pkg + " ready=" + CarMediaCenterBridge.registered);
                    // The registeredOnce flag is consumed once: the first focus callback naming this
                    // package after it was set is treated as caused by our own registration and
                    // skipped. Later ones are only logged.
                    if (pkg != null && pkg.equals(CarMediaCenterBridge.getAppPackage())) {
                        if (CarMediaCenterBridge.registeredOnce) {
                            CarMediaCenterBridge.registeredOnce = false;
                            CarMediaCenterLog.INSTANCE.append("[焦点] 注册自身触发的回调，跳过");
                        } else {
                            CarMediaCenterLog.INSTANCE.append("[焦点] 指向本音源，仅记录");
                        }
                    } else {
                        // Focus moved to another package. Recording the handoff time and zeroing
                        // lastFocusCheckMs makes the following checkFocus treat the state as stale.
                        CarMediaCenterBridge.handoffStampMs = SystemClock.elapsedRealtime();
                        CarMediaCenterBridge.lastFocusCheckMs = 0L;
                        // checkFocus runs synchronously on this binder thread before the reply is
                        // written.
                        CarMediaCenterBridge.INSTANCE.checkFocus();
                    }
                    // The reply carries only the no-exception header.
                    reply.writeNoException();
                    break;
                }
                default:
                    // Unknown two-way codes are logged and rejected with false.
                    CarMediaCenterLog.INSTANCE.append("[nmc] 未知 transaction code=" + code);
                    return false;
            }
            return true;
        }
    }
}
