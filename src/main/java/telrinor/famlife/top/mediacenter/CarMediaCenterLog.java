/*
 * Logs each media-center line to Logcat and stores it in a 200-slot ring that overwrites its
 * oldest line. New lines are also passed to an optional listener. Writes and snapshots lock on the
 * buffer array, so append can be called from binder, main and worker threads while snapshot copies
 * the lines in order.
 */
package telrinor.famlife.top.mediacenter;

import android.util.Log;

import java.util.ArrayList;

/**
 * 音乐中心桥的日志。
 * 只做两件事：① 打到 Logcat（tag {@code CarMediaCenter}）；② 同步追加到内存环，并转给 {@link #listener}。
 *
 * <p>环大小 200 行，最新在后（取快照时按时间序）。{@link #append} 可在任意线程调，{@link #snapshot} 取副本不影响写入。</p>
 */
public final class CarMediaCenterLog {

    public static final CarMediaCenterLog INSTANCE = new CarMediaCenterLog();

    private CarMediaCenterLog() {}

    private static final int CAPACITY = 200;
    // null = 空槽，未写的槽跳过不进快照。
    public static final String[] buffer = new String[CAPACITY];
    public static int writeCount;

    /** 日志实时监听器（null = 未绑）。 */
    public static volatile callbacks.IoConsumer listener;

    /** 追加一行日志。行缀为 {@code epochMs  message}。 */
    public static void append(String message) {
        try { Log.i("CarMediaCenter", message); } catch (Throwable ignored) { }
        // The epoch-millisecond prefix is added once, so the ring and the listener get identical
        // text, while Logcat gets the bare message.
        String line = System.currentTimeMillis() + "  " + message;
        synchronized (buffer) {
            // The slot is the total write count modulo 200, so write 200 overwrites slot 0, which
            // held write 0.
            buffer[writeCount % CAPACITY] = line;
            writeCount++;
        }
        try {
            // The listener is called outside the lock and its exceptions are swallowed, so a slow
            // or failing listener cannot block other writers.
            callbacks.IoConsumer current = listener;
            if (current != null) {
                current.accept(line);
            }
        } catch (Throwable ignored) { }
    }

    /** 当前环内全部行，按时间序（旧→新）的副本。 */
    public static ArrayList<String> snapshot() {
        ArrayList<String> out;
        synchronized (buffer) {
            int count = writeCount;
            // For example, with 205 writes the range 5..204 maps to slots 5..199 followed by 0..4,
            // oldest first. With 150 writes it covers 0..149.
            int start = count < CAPACITY ? 0 : count - CAPACITY;
            out = new ArrayList<>();
            for (int i = start; i < count; i++) {
                String line = buffer[i % CAPACITY];
                if (line != null) out.add(line);
            }
        }
        return out;
    }
}
