/*
 * Connects the app's player to the car's media-center service over binder. Dart pushes track data
 * through onNowPlaying, which fills CarNowPlaying and records a position baseline. register
 * obtains a token from the service, and a ticker started there sends the estimated position every
 * second. pushNowPlaying and restoreFocus reuse that token. Car controls come back through
 * onControl, which forwards next/previous to Dart unless focus was recently handed to another
 * source. All state lives in static volatile fields shared by the binder threads, the main looper
 * and a reconnect thread, and every step is logged through CarMediaCenterLog.
 */
package telrinor.famlife.top.mediacenter;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import telrinor.famlife.top.MainThreadReplyTask;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/**
 * 音乐中心桥。
 *
 * <p>向车机媒体中心注册本音源（{@link #register}），推送当前播放信息与进度（{@link #pushNowPlaying}），
 * 维护焦点（{@link #checkFocus} / {@link #restoreFocus}），并把车机下发的控制经 {@link #flutterChannel}
 * 转给 Dart（{@link #onControl}）。日志 → {@link CarMediaCenterLog}。</p>
 */
public final class CarMediaCenterBridge {

    /**
     * Holds the shared instance. register and onPlayStarted are instance methods, and register is
     * synchronized on this object, so overlapping register calls through INSTANCE run one at a
     * time.
     */
    public static final CarMediaCenterBridge INSTANCE = new CarMediaCenterBridge();

    private CarMediaCenterBridge() {}

    // ── 服务实例 ─────────────────────────────────────────────────

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 供 {@link #getAppPackage()} 取 package name。 */
    public static Context appContext;

    /** 本进程包名；未注入 {@link #appContext} 时退回默认包名。 */
    public static String getAppPackage() {
        Context c = appContext;
        if (c != null) {
            String p = c.getPackageName();
            if (p != null) return p;
        }
        // Used both as the package registered with the service and as the value compared against
        // the focus package.
        return "telrinor.famlife.top";
    }

    // ── Dart ↔ Android MethodChannel ─────────────────────────────

    /** 到 Dart 的 MethodChannel；未接线时为 null。 */
    public static MethodChannel flutterChannel;

    /** Dart 推来的当前播放信息：写入 {@link CarNowPlaying}，并记下进度基准用于推算实时进度。 */
    public static void onNowPlaying(Map map) {
        // readString never returns null, so these four are empty strings when the key is missing
        // or not a String.
        String title = readString("title", map);
        String artist = readString("artist", map);
        String album = readString("album", map);
        String artwork = readString("artwork", map);
        Object durationValue = map.get("durationMs");
        // Accepting any Number covers both Integer and Long values arriving from the Dart codec;
        // anything else means 0.
        long durationMs = durationValue instanceof Number ? ((Number) durationValue).longValue() : 0L;
        Object positionValue = map.get("positionMs");
        long positionMs = positionValue instanceof Number ? ((Number) positionValue).longValue() : 0L;
        Object playingValue = map.get("playing");
        // A missing or non-Boolean value counts as paused, which freezes the position estimate at
        // the baseline.
        boolean playing = playingValue instanceof Boolean ? (Boolean) playingValue : false;
        Object lyricValue = map.get("lyric");
        String lyric = lyricValue instanceof String ? (String) lyricValue : null;
        Object lyricLineValue = map.get("lyricLine");
        String lyricLine = lyricLineValue instanceof String ? (String) lyricLineValue : null;
        CarNowPlaying.title = title;
        CarNowPlaying.artist = artist;
        CarNowPlaying.album = album;
        // An empty artwork string is stored as null rather than as an empty URL.
        CarNowPlaying.coverUrl = artwork.length() == 0 ? null : artwork;
        CarNowPlaying.durationMs = durationMs;
        CarNowPlaying.playing = playing;
        // 歌词字段缺省时保留旧值
        if (lyric != null) CarNowPlaying.lyric = lyric;
        if (lyricLine != null) CarNowPlaying.lyricLine = lyricLine;
        Object speedValue = map.get("speed");
        float speed = speedValue instanceof Number ? ((Number) speedValue).floatValue() : 1.0F;
        // The baseline and its timestamp are written together so that currentPositionMs measures
        // elapsed time from this report; a speed of zero or below falls back to 1.0.
        basePositionMs = positionMs;
        positionStampMs = SystemClock.elapsedRealtime();
        playbackSpeed = speed > 0.0F ? speed : 1.0F;
    }

    /** 取 map 中的字符串值；缺失或类型不符时为空串。 */
    public static final String readString(String key, Map map) {
        // A missing key, a null value and a non-String value all give the same result.
        Object value = map.get(key);
        String s = value instanceof String ? (String) value : null;
        return s == null ? "" : s;
    }

    /** 按上报进度、经过时间与倍速推算的当前进度，不超过时长。 */
    public static long currentPositionMs() {
        // The result is the baseline plus scaled elapsed time. For example, baseline 10000 ms,
        // 2000 ms since the report and speed 1.5 give 13000. When paused, the baseline is returned
        // unchanged.
        long position = basePositionMs;
        if (CarNowPlaying.playing) {
            position += (long) ((SystemClock.elapsedRealtime() - positionStampMs) * playbackSpeed);
        }
        long duration = CarNowPlaying.durationMs;
        // The value is capped only when the duration is known: with a duration of 12000 the
        // example above returns 12000, and with a duration of 0 it is not capped.
        if (duration > 0L && position > duration) {
            return duration;
        }
        return position;
    }

    /** 查询媒体中心当前焦点（至多每 3 秒一次），变化时记日志。 */
    public static void checkFocus() {
        // The check runs only while the service binder is alive. The throttle uses wall-clock time
        // and is updated before the token check, so a call without a token still uses up the
        // 3-second slot.
        if (isServiceAlive()) {
            long now = System.currentTimeMillis();
            if (now - lastFocusCheckMs >= 3000L) {
                lastFocusCheckMs = now;
                if (mediaBinder != null) {
                    String focus;
                    try {
                        MediaCenterSvc svc = mediaService;
                        if (svc != null) {
                            IBinder token = mediaBinder;
                            Objects.requireNonNull(token);
                            // Transaction 42 with the token yields the focus package as a String.
                            // Any failure, or no service, is treated as an unknown focus (null).
                            focus = (String) svc.transact(42, new BinderWriter(token, 0), new ParcelReader(2));
                        } else {
                            focus = null;
                        }
                    } catch (Throwable e) {
                        focus = null;
                    }
                    String previous = focusPackage;
                    // The change test treats null as a distinct value. The new focus is stored
                    // even when null, but only a non-empty change is logged.
                    boolean changed = focus == null ? previous != null : !focus.equals(previous);
                    focusPackage = focus;
                    if (focus != null && focus.length() != 0 && changed) {
                        CarMediaCenterLog.append("[注册] 媒体中心当前焦点=" + focus
                                + "（本音源=" + getAppPackage() + "）");
                    }
                }
            }
        }
    }

    /**
     * Logs an action code the service reported, without acting on it.
     */
    public static void onServerCommand(int code, String what) {
        CarMediaCenterLog.append("[nmc] 服务端下发动作 code=" + code + " " + what);
    }

    /** 服务端取数据诊断：前 6 次全记，之后每 50 次记一次。 */
    public static void logServerFetch(String detail) {
        // With this filter, calls 1 to 6 are logged, 7 to 49 are skipped, and then calls 50, 100
        // and 150 are logged.
        fetchCount++;
        if (fetchCount > 6 && fetchCount % 50 != 0) {
            return;
        }
        CarMediaCenterLog.append("[nmc] 服务端取数据(" + fetchCount + "): " + detail);
    }

    public static volatile int fetchCount = 0;

    /** 车机控制转发给 Dart；焦点刚切给别的音源时拦下切歌。返回是否已下发。 */
    public static boolean onControl(String action, String source) {
        // Only skip commands are blocked during the handoff window; play, pause and other actions
        // always reach Dart when the channel is set.
        if (action.equals("next") || action.equals("previous")) {
            long now = SystemClock.elapsedRealtime();
            // A handoffStampMs of 0 means no handoff was recorded. Otherwise the window is 8000 ms
            // of elapsedRealtime, the same window restoreFocus uses.
            if (handoffStampMs > 0 && now - handoffStampMs < 8000) {
                CarMediaCenterLog.append("[nmc][拦截] 焦点已切给别的音源，忽略 " + source);
                return false;
            }
        }
        CarMediaCenterLog.append("[控制] " + source + " → " + action + " 下发 Dart");
        MethodChannel ch = flutterChannel;
        if (ch == null) {
            CarMediaCenterLog.append("[控制] Dart 通道未就绪，丢弃 " + action);
            return false;
        }
        // The channel is read once into a local so that a concurrent reset cannot null it between
        // the check and the post. A true return means the task was queued, not that Dart handled
        // it.
        mainHandler.post(new MainThreadReplyTask(ch, action, source, 6));
        return true;
    }

    // ── 注册 ─────────────────────────────────────────────────────

    /** 是否已注册到服务端。 */
    public static volatile boolean registered;
    /**
     * Set outside this class. When it is null, every transaction path falls back to null or false
     * results.
     */
    public static volatile MediaCenterSvc mediaService;
    public static volatile IBinder mediaBinder;       // registerInMusic 拿到的 token
    public static volatile MusicClientBinder musicClient; // 本机客户端 binder
    /**
     * Set here before the reconnect thread starts, so a second request that arrives in the
     * meantime is dropped.
     */
    public static volatile boolean recovering;        // 防并发重拉
    public static boolean autoReconnect;              // 服务不可用时 register 是否转后台重连
    /**
     * Guarantees at most one ticker loop per process, because the ticker reposts itself forever.
     */
    public static boolean tickerStarted;
    /**
     * Read by onControl and restoreFocus to suppress skips and focus requests for 8000 ms.
     */
    public static volatile long handoffStampMs;       // 焦点切给别的音源的时刻（elapsedRealtime）
    public static volatile boolean registeredOnce;
    public static volatile long lastFocusCheckMs;
    public static volatile String focusPackage;       // 最近一次查到的焦点包名
    public static volatile long lastStampMs;
    public static volatile long basePositionMs;       // Dart 上报的进度
    public static volatile long positionStampMs;      // 上报时刻（elapsedRealtime）
    /**
     * Always kept above zero by onNowPlaying.
     */
    public static volatile float playbackSpeed = 1.0F;
    public static volatile String lastPushedKey = "";  // 上次推送时的播放信息，用于去重日志

    /**
     * 媒体中心服务不可用时在后台线程重连（仅 EAS 已连接时；{@code recovering} 防重复）。
     *
     * @param reason 触发来源描述（仅日志用）
     */
    public static void scheduleReconnect(String reason) {
        // Single-flight guard: while a reconnect is running, or while EAS has not connected, further
        // requests are ignored.
        if (recovering || !EasTransport.connected) return;

        // The flag is raised before the thread starts. The thread name identifies the worker in
        // thread dumps.
        recovering = true;
        CarMediaCenterLog.append("[nfull] 媒体中心服务不可用（" + reason + "），后台重连");
        new Thread(new CarMediaInitTask(6), "telrinor-mediacenter-refresh").start();
    }

    /**
     * Checks that the service proxy exists and that the binder it wraps in remote is still alive.
     */
    public static boolean isServiceAlive() {
        MediaCenterSvc svc = mediaService;
        return svc != null && svc.remote.isBinderAlive();
    }

    /** 暂停后重新申请焦点；焦点刚切走或当前焦点不是本音源时不抢回。 */
    public static void restoreFocus() {
        // The registration and token are rechecked after pushNowPlaying, because the push runs
        // transactions while other threads may clear the registration.
        if (registered && mediaBinder != null) {
            pushNowPlaying();
            if (registered && mediaBinder != null) {
                long now = SystemClock.elapsedRealtime();
                if (handoffStampMs > 0L && now - handoffStampMs < 8000L) {
                    CarMediaCenterLog.append("[焦点] 焦点刚切给别的音源，不补焦");
                    return;
                }
                // Focus is assumed to be ours unless the service names a different, non-empty
                // package, so a failed or empty query still leads to requestPlay.
                boolean ours = true;
                if (registered && mediaBinder != null) {
                    String focus;
                    try {
                        MediaCenterSvc svc = mediaService;
                        if (svc != null) {
                            IBinder token = mediaBinder;
                            Objects.requireNonNull(token);
                            focus = (String) svc.transact(42, new BinderWriter(token, 0), new ParcelReader(2));
                        } else {
                            focus = null;
                        }
                    } catch (Throwable e) {
                        focus = null;
                    }
                    if (focus != null && focus.length() != 0) {
                        ours = focus.equals(getAppPackage());
                    }
                }
                if (!ours) {
                    CarMediaCenterLog.append("[焦点] 当前焦点不是本音源，不补焦（避免抢回用户切走的音源）");
                } else {
                    try {
                        MediaCenterSvc svc = mediaService;
                        boolean granted;
                        if (svc != null) {
                            IBinder token = mediaBinder;
                            Objects.requireNonNull(token);
                            // A null or false reply both count as not granted.
                            granted = Boolean.TRUE.equals(svc.requestPlay(token));
                        } else {
                            granted = false;
                        }
                        CarMediaCenterLog.append("[焦点] 暂停后重新 requestPlay=" + granted);
                    } catch (Throwable e) {
                        CarMediaCenterLog.append("[焦点] requestPlay 失败: " + e);
                    }
                }
            }
        }
    }

    /** 向服务端推送播放状态、进度和歌词；播放信息变化时记日志。 */
    public static void pushNowPlaying() {
        // Three preconditions are checked: registered, a live service and a token. The token is
        // then read once into a local, so all three transactions use the same one.
        if (registered && isServiceAlive() && mediaBinder != null) {
            IBinder token = mediaBinder;
            if (token != null) {
                try {
                    MediaCenterSvc svc = mediaService;
                    Boolean state;
                    if (svc != null) {
                        MusicClientBinder client = musicClient;
                        Objects.requireNonNull(client);
                        MusicClientBinder.InfoBinder info = client.infoBinder;
                        // Transaction 6 sends the token and the client's info binder. The Boolean
                        // it returns is used only in the log line below.
                        state = (Boolean) svc.transact(6, new BinderPayloadWriter(token, info, 0), new ParcelReader(3));
                    } else {
                        state = null;
                    }
                    MediaCenterSvc positionSvc = mediaService;
                    if (positionSvc != null) {
                        long position = currentPositionMs();
                        // Transaction 10 sends the same position estimate the ticker sends each
                        // second.
                        positionSvc.transact(10, new BinderLongWriter(token, position), null);
                    }
                    String lyric = CarNowPlaying.lyric;
                    // The lyric is sent only when non-empty, so a cleared lyric leaves the service
                    // with the last one sent.
                    if (lyric != null && lyric.length() != 0) {
                        MediaCenterSvc lyricSvc = mediaService;
                        if (lyricSvc != null) {
                            lyricSvc.transact(14, new ParcelWriter(token, lyric), null);
                        }
                    }
                    String key = CarNowPlaying.trackKey();
                    // trackKey is used only to limit logging. The transactions above run on every
                    // call.
                    if (!key.equals(lastPushedKey)) {
                        lastPushedKey = key;
                        String title = CarNowPlaying.title.length() == 0 ? "(空)" : CarNowPlaying.title;
                        CarMediaCenterLog.append("[push] 曲目=" + title + " 歌手=" + CarNowPlaying.artist + " 歌词="
                                + (lyric != null ? lyric.length() : 0) + "B state=" + state);
                    }
                } catch (Throwable e) {
                    CarMediaCenterLog.append("[push] 失败: " + e);
                }
            }
        }
    }

    /**
     * 播放开始时调用：服务可用则确保已注册、申请焦点并推送播放信息（稍后再补推两次）；
     * 服务不可用且 EAS 已连接时转后台重连。
     */
    public final void onPlayStarted() {
        // When the service is down and EasTransport.connected is true, this hands off to
        // scheduleReconnect and returns without playing.
        if (!isServiceAlive()) {
            // When the service is down and EAS has not connected, the call does nothing.
            if (EasTransport.connected) { scheduleReconnect("onPlayStarted"); return; }

        } else {
            // A half-set state (registered without a token, or the reverse) is cleared so that
            // register starts from scratch instead of returning early.
            if (!registered || mediaBinder == null) { registered = false;
                mediaBinder = null; register(); }
            IBinder token = mediaBinder;
            if (token != null) {
                try {
                    MediaCenterSvc svc = mediaService;
                    // Exceptions from requestPlay are swallowed here, so a failure leaves no log
                    // line, unlike restoreFocus.
                    boolean granted = svc != null ? Boolean.TRUE.equals(svc.requestPlay(token)) : false;
                    CarMediaCenterLog.append("[焦点] 开播 requestPlay=" + granted);
                } catch (Throwable ignored) {
                }
                pushNowPlaying();
                // Two delayed tasks, at 800 ms and 2500 ms, are queued on the main looper after
                // the immediate push.
                long[] delays = {800, 2500};
                for (long d : delays) mainHandler.postDelayed(new CarMediaInitTask(5), d);
            }
        }
    }

    public final synchronized void register() {
        // An existing registration makes this a no-op. A dead service only triggers a reconnect
        // when autoReconnect is set and nothing is registered yet.
        if (registered || !isServiceAlive()) { if (!registered && autoReconnect) scheduleReconnect("register"); return; }
        MediaCenterSvc svc = mediaService;
        if (svc == null) return;
        try {
            if (musicClient == null) musicClient = new MusicClientBinder();
            String pkg = getAppPackage();
            MusicClientBinder client = musicClient;
            Objects.requireNonNull(client);
            MusicClientBinder.ClientBinder clientBinder = client.clientBinder;
            // registerInMusic(19) 拿 token；包名为空时不注册
            IBinder token;
            // An empty package name skips transaction 19 and is then reported as a refused
            // registration.
            if (pkg.length() == 0) {
                token = null;
            } else {
                token = (IBinder) svc.transact(19, new ParcelWriter(pkg, clientBinder), new ParcelReader(0));
            }
            CarMediaCenterLog.append("[nfull] registerInMusic(19) token=" + token
                    + " pkg=" + getAppPackage());
            // A null token leaves registered false, so a later call retries from the start.
            if (token == null) { CarMediaCenterLog.append("[nfull] token 为空——服务端拒绝注册"); return; }
            // The token and flags are set before the follow-up calls. An exception after this
            // point therefore leaves the registration marked as done.
            mediaBinder = token;
            registered = true;
            registeredOnce = true;
            // 经 EAS 上报 zone 并登记 registerEx 回调
            Charset charset = StandardCharsets.UTF_8;
            // The zone id is sent as the UTF-8 bytes of the string "0". registerEx passes
            // ExCallbackBinder as the callback object.
            byte[] zoneId = "0".getBytes(charset);
            boolean zoneSent = EasTransport.callMediaCenter("updateZoneId", zoneId, token);
            byte[] pkgBytes = getAppPackage().getBytes(charset);
            CarMediaCenterLog.append("[nfull] updateZoneId(0)=" + zoneSent + " registerEx="
                    + EasTransport.callMediaCenter("registerEx", pkgBytes, ExCallbackBinder.INSTANCE));
            IBinder stateToken = mediaBinder;
            Objects.requireNonNull(stateToken);
            // Transactions 8 and 7 and setRecoveryCallback each reread mediaBinder, which was just
            // assigned above.
            svc.transact(8, new BinderWriter(stateToken, 2), null);
            IBinder recordToken = mediaBinder;
            Objects.requireNonNull(recordToken);
            int[] states = {6};
            svc.transact(7, new BinderPayloadWriter(recordToken, states, 1), null);
            IBinder callbackToken = mediaBinder;
            Objects.requireNonNull(callbackToken);
            svc.setRecoveryCallback(callbackToken, RecoveryListenerBinder.INSTANCE);
            // 每秒心跳：查焦点并推进度
            if (!tickerStarted) { tickerStarted = true; mainHandler.postDelayed(new CarMediaCenterTicker(), 1000); }
            pushNowPlaying();
            long[] delays = {800L, 2500L};
            // Here the delayed tasks are built with this instance rather than an int, unlike the
            // ones in onPlayStarted.
            for (long d : delays) mainHandler.postDelayed(new CarMediaInitTask(this), d);
        } catch (Throwable e) {
            // The catch covers every step from creating the client binder to the delayed posts.
            CarMediaCenterLog.append("[nfull] register 失败: " + e);
        }
    }

    /**
     * A local binder handed to the service through registerEx. It answers the interface query and
     * gives an empty reply to every other call.
     */
    public static final class ExCallbackBinder extends Binder {
        public static final ExCallbackBinder INSTANCE = new ExCallbackBinder();

        private ExCallbackBinder() {}

        @Override
        public final String getInterfaceDescriptor() {
            return "com.ecarx.eas.xsf.mediacenter.IExCallback";
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The descriptor query is answered only when a reply parcel exists. Without one,
            // control falls through to the final return.
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) {
                    reply.writeString("com.ecarx.eas.xsf.mediacenter.IExCallback");
                    return true;
                }
            } else {
                try {
                    // A descriptor mismatch is ignored, so calls are answered even when the
                    // interface token does not match.
                    data.enforceInterface("com.ecarx.eas.xsf.mediacenter.IExCallback");
                } catch (Throwable ignored) {
                }
                // 其余调用一律回空值
                if (reply != null) {
                    reply.writeNoException();
                    // Code 1 gets a null String reply and any other code gets an int 0, after the
                    // no-exception header.
                    if (code == 1) {
                        reply.writeString(null);
                    } else {
                        reply.writeInt(0);
                    }
                }
            }
            // Returning true for every code tells the binder framework that each transaction was
            // handled.
            return true;
        }
    }

    /**
     * A local binder registered through setRecoveryCallback. Only code 2 triggers work; other
     * codes are logged and acknowledged.
     */
    public static final class RecoveryListenerBinder extends Binder {
        public static final RecoveryListenerBinder INSTANCE = new RecoveryListenerBinder();

        private RecoveryListenerBinder() {}

        @Override
        public final String getInterfaceDescriptor() {
            return "ecarx.xsf.mediacenter.staterecover.IMusicRecoveryListener";
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) {
                    reply.writeString("ecarx.xsf.mediacenter.staterecover.IMusicRecoveryListener");
                    return true;
                }
            } else {
                try {
                    data.enforceInterface("ecarx.xsf.mediacenter.staterecover.IMusicRecoveryListener");
                } catch (Throwable ignored) {
                }
                if (code == 2) {
                    CarMediaCenterLog.append("[nfull] 车机请求恢复播放信息");
                    // The work is moved off the binder thread by posting to the main looper, where
                    // the other media-center tasks run.
                    mainHandler.post(new CarMediaInitTask(0));
                } else {
                    CarMediaCenterLog.append("[nfull] 车机恢复回调 code=" + code + "（忽略）");
                }
                if (reply != null) {
                    // Only the no-exception header is written, since the reply carries no value.
                    reply.writeNoException();
                }
            }
            return true;
        }
    }
}
