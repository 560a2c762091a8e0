// Stands in for the device's media extractor and audio decoder for WAV files: a 16-bit PCM WAV is
// read from its RIFF chunks and offered as one "audio/raw" track, which the decoder passes through.
package host;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class WavDecoder {
    public final int format;
    public final int channels;
    public final int sampleRate;
    public final int byteRate;
    public final int bitsPerSample;
    public final byte[] pcm;

    private WavDecoder(int format, int channels, int sampleRate, int byteRate, int bitsPerSample, byte[] pcm) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.byteRate = byteRate;
        this.bitsPerSample = bitsPerSample;
        this.pcm = pcm;
    }

    /** The fmt and data chunks of a .wav file; null when the file is none or lacks them. */
    public static WavDecoder read(File file) throws IOException {
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) {
            return null;
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.limit() < 12 || !id(bytes, 0).equals("RIFF") || !id(bytes, 8).equals("WAVE")) {
            return null;
        }
        ByteBuffer fmt = null;
        byte[] data = null;
        // Chunks follow one another, each padded to an even length.
        for (int at = 12; at + 8 <= bytes.limit(); ) {
            String id = id(bytes, at);
            int size = (int) Math.min(bytes.getInt(at + 4) & 0xffffffffL, bytes.limit() - at - 8);
            if (id.equals("fmt ") && size >= 16) {
                fmt = bytes.slice(at + 8, size).order(ByteOrder.LITTLE_ENDIAN);
            } else if (id.equals("data")) {
                data = Arrays.copyOfRange(bytes.array(), at + 8, at + 8 + size);
            }
            at += 8 + size + (size & 1);
        }
        if (fmt == null || data == null) {
            return null;
        }
        int format = fmt.getShort(0) & 0xffff;
        // WAVE_FORMAT_EXTENSIBLE keeps the real format in the first two bytes of its sub-format GUID.
        if (format == 0xfffe && fmt.limit() >= 26) {
            format = fmt.getShort(24) & 0xffff;
        }
        return new WavDecoder(format, fmt.getShort(2) & 0xffff, fmt.getInt(4), fmt.getInt(8), fmt.getShort(14) & 0xffff, data);
    }

    private static String id(ByteBuffer bytes, int at) {
        return new String(bytes.array(), at, 4, StandardCharsets.ISO_8859_1);
    }

    /** Play time of the data chunk, from the header's byte rate. */
    public long durationMs() {
        return byteRate > 0 ? pcm.length * 1000L / byteRate : 0;
    }

    /** Offers the PCM as the only track of source when it is 16-bit PCM, the one kind the decoder takes. */
    public void addTrack(String source) {
        // Android's WAV extractor also gives a track for 8-, 24- and 32-bit PCM, but here only
        // 16-bit PCM gets one and other WAVs have no track.
        if (format == 1 && bitsPerSample == 16 && channels >= 1) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createAudioFormat("audio/raw", sampleRate, channels), pcm);
        }
    }

    /** Raw PCM needs no decoding: each input buffer is copied to the output as it is. */
    public static void registerDecoder() {
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }
}
