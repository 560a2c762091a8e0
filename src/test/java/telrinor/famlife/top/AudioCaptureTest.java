/*
 * Checks the audio-capture channel end to end on Robolectric. A source provider plays the
 * microphone: it hands out a fixed random byte stream up to a limit that the test raises, and
 * holds the capture thread at that limit. The test waits until the capture loop has taken each
 * step in full, then compares what "read" returns with slices of the stream. A second test drives
 * the permission request through fresh activities and the main looper.
 */
package telrinor.famlife.top;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import host.DartSide;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public final class AudioCaptureTest {
    private static final String CHANNEL = "telrinor_music/audio_capture";

    private MainActivity activity;
    private DartSide dart;
    /**
     * Random bytes the source provider serves in order: 10000 for the first step, then 243200
     * more.
     */
    private final byte[] fed = new byte[10000 + 243200];
    /**
     * How far into fed the microphone may serve; served counts bytes already handed out, and
     * waitingAt is the served count at which the capture thread last found nothing left.
     */
    private volatile int limit;
    private volatile int served;
    private volatile int waitingAt = -1;
    /**
     * The capture thread, recorded on its reads so the test can join it after stop.
     */
    private volatile Thread reader;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
        // The handler's buffer lives in statics that outlive a test in this JVM, so each test
        // starts with it empty.
        AudioCaptureHandler.chunks.clear();
        AudioCaptureHandler.totalBytes = 0;
    }

    @Test
    public void readGivesTheFedBytesInOrderWithinTheBound() throws InterruptedException {
        new Random(7).nextBytes(fed);
        // The microphone gives the next fed bytes up to limit, then waits; once the recorder is
        // stopped it keeps giving data, so only the stopped session can end the loop.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                reader = Thread.currentThread();
                // Polls every 1 ms instead of blocking for good, so a stop made while waiting is
                // seen within about a millisecond.
                while (served == limit) {
                    waitingAt = served;
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        return size;
                    }
                    LockSupport.parkNanos(1_000_000);
                }
                // Hands out at most the bytes left under limit; e.g. with size 3200 and 400 bytes
                // left, it copies and returns 400.
                int n = Math.min(size, limit - served);
                System.arraycopy(fed, served, data, offset, n);
                served += n;
                return n;
            }
        });
        limit = 10000;
        assertEquals(true, dart.call(CHANNEL, "start", null).value);
        awaitAllServed();
        assertArrayEquals(Arrays.copyOf(fed, 10000), (byte[]) dart.call(CHANNEL, "read", null).value);

        // 243200 more bytes in 3200-byte chunks: the oldest chunk goes, 240000 bytes stay.
        limit = fed.length;
        awaitAllServed();
        // 253200 bytes were fed in all and 240000 are kept, so the reply starts at offset 13200.
        assertArrayEquals(Arrays.copyOfRange(fed, 13200, fed.length), (byte[]) dart.call(CHANNEL, "read", null).value);

        assertEquals(true, dart.call(CHANNEL, "stop", null).value);
        // Stop must end the capture loop; join waits up to 10 s, and the thread must be dead by
        // then.
        reader.join(10000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void permissionRequestAnswersTheGrant() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, the request goes to the activity, and the reply follows the
        // user's answer.
        assertEquals(false, askPermission(PackageManager.PERMISSION_DENIED));
        assertEquals(true, askPermission(PackageManager.PERMISSION_GRANTED));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is held, the call answers true.
        assertEquals(true, dart.call(CHANNEL, "requestPermission", null).value);
    }

    /**
     * Asks as Dart does, then answers the request as the user would; each time in a new activity,
     * since an activity takes one permission request at a time.
     */
    private Object askPermission(int grant) {
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide.Reply reply = new DartSide.Reply();
        new DartSide(asking).messenger.send(CHANNEL, "requestPermission", null, reply);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Answers with the request code and permissions the activity actually asked with, as the
        // system would.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        // The reply goes through the main looper, so the looper is run before checking that Dart
        // got an answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply.done);
        return reply.value;
    }

    /** Waits until the loop has buffered every byte up to limit and asked for more. */
    private void awaitAllServed() {
        long deadline = System.currentTimeMillis() + 10000;
        // waitingAt equals limit only after every byte up to limit has been served and the loop
        // has come back for more; the 10 s deadline turns a hang into a failed assertion.
        while (waitingAt != limit && System.currentTimeMillis() < deadline) {
            LockSupport.parkNanos(1_000_000);
        }
        assertEquals(limit, waitingAt);
    }
}
