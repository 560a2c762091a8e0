// Stands in for the device's microphone, which Robolectric lacks: through ShadowAudioRecord's source
// provider, each recorder hears a 16 kHz mono 16-bit PCM WAV, then silence, at the pace of real
// time (32 bytes a millisecond), or silence throughout without a file. A recorder's clock starts at
// its first read, which AudioCaptureHandler makes right after startRecording.
package host;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

public final class StandInMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final byte[] pcm;
    private final Map<AudioRecord, Recording> recordings = Collections.synchronizedMap(new WeakHashMap<>());

    private StandInMicrophone(byte[] pcm) {
        this.pcm = pcm;
    }

    /** Lets every recorder hear file, or silence when file is null. */
    public static void install(File file) throws IOException {
        WavDecoder wav = file == null ? null : WavDecoder.read(file);
        if (file != null && wav == null) {
            throw new IOException("not a WAV file: " + file);
        }
        ShadowAudioRecord.setSourceProvider(new StandInMicrophone(wav == null ? new byte[0] : wav.pcm));
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return recordings.computeIfAbsent(record, Recording::new);
    }

    /** What one recorder has heard so far. */
    private final class Recording implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private final long startMs = System.currentTimeMillis();
        private long heard;

        Recording(AudioRecord record) {
            this.record = record;
        }

        /**
         * isBlocking is ignored, so a non-blocking read also waits here, unlike AudioRecord, which
         * returns at once with what is available for READ_NON_BLOCKING.
         */
        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Blocks until real time has brought the bytes, as a microphone does; a stop ends the wait.
            while ((System.currentTimeMillis() - startMs) * 32 < heard + sizeInBytes) {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    return 0;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < sizeInBytes; i++, heard++) {
                audioData[offsetInBytes + i] = heard < pcm.length ? pcm[(int) heard] : 0;
            }
            return sizeInBytes;
        }
    }
}
