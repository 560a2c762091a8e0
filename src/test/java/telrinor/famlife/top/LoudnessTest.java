/*
 * Tests the loudness analysis. A helper writes 16-bit mono sine WAV files, which are passed by
 * path over the native channel; the reply's loudness, sample rate and analysed length are checked,
 * along with progress events and error codes. Other tests reach into GatedLoudnessMeter and
 * KWeightingFilter directly. They feed block energies to the gate, run an impulse through both
 * filter stages to compare coefficient tables by sample rate, and pass raw buffers to see where
 * the meter stops reading.
 */
package telrinor.famlife.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.DartSide;
import host.MediaStandIns;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class LoudnessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A mono 16-bit WAV of a 1 kHz sine at the given peak (1 = 0 dBFS). */
    static File wav(File file, int rate, int ms, double peak) throws IOException {
        // e.g. 48000 Hz for 3000 ms gives 144000 frames, 288000 data bytes and a 288044-byte file.
        int frames = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header: PCM format, one channel, byte rate rate * 2, block align 2 and 16
        // bits per sample, all little-endian.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // At peak 1 the positive crest would be 32768, which does not fit a short, so it is
            // clipped to 32767; the negative crest -32768 fits.
            b.putShort((short) Math.round(Math.min(32767, peak * 32768 * Math.sin(2 * Math.PI * 1000 * i / rate))));
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    private DartSide.Reply analyze(DartSide dart, File source, int limitMs, int progressMs) {
        Map<String, Object> args = new HashMap<>();
        args.put("source", source.getPath());
        args.put("limitMs", limitMs);
        args.put("progressMs", progressMs);
        return dart.call("telrinor_music/native", "analyzeLoudness", args);
    }

    @Test
    public void analyzesAWavThroughTheChannel() throws IOException {
        File sine = wav(tmp.newFile("sine.wav"), 48000, 3000, 1.0);
        File shortSine = wav(tmp.newFile("short.wav"), 48000, 300, 1.0);
        File notAudio = tmp.newFile("notes.mp3");
        Files.write(notAudio.toPath(), new byte[64]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaStandIns.install(activity, tmp.getRoot());
        DartSide dart = new DartSide(activity);

        Map<?, ?> value = (Map<?, ?>) analyze(dart, sine, 2000, 500).value;
        // A full-scale sine reads about -3 LUFS, and the 2000 ms limit stops the analysis after 2
        // of the 3 seconds.
        assertEquals(-3.0, ((Number) value.get("lufs")).doubleValue(), 0.1);
        assertEquals(48000, value.get("sampleRate"));
        assertEquals(2000, value.get("analyzedMs"));
        int progress = progressEvents(dart);
        assertTrue(progress > 0);
        // Without progressMs no progress is sent.
        assertEquals(3000, ((Map<?, ?>) analyze(dart, sine, 10000, 0).value).get("analyzedMs"));
        assertEquals(progress, progressEvents(dart));

        // A 300 ms sine and 64 zero bytes under an .mp3 name both fail with the same code.
        assertEquals("loudness_failed", analyze(dart, shortSine, 10000, 0).errorCode);
        assertEquals("loudness_failed", analyze(dart, notAudio, 10000, 0).errorCode);
    }

    private static int progressEvents(DartSide dart) {
        // Counts the progress calls that Dart has received on the native channel so far.
        return Collections.frequency(dart.methods("telrinor_music/native"), "onLoudnessProgress");
    }

    private static double energy(double lufs) {
        // Inverse of loudness = -0.691 + 10 log10(energy); e.g. -0.691 LUFS gives energy 1, and
        // -10.691 gives 0.1.
        return Math.pow(10, (lufs + 0.691) / 10);
    }

    private static double gated(double... blocks) {
        // Skips decoding: block energies go straight into the meter, and frameCount is set to the
        // number of blocks so integratedLoudness treats them as real input.
        GatedLoudnessMeter meter = new GatedLoudnessMeter(48000, 1, 1000);
        for (double lufs : blocks) {
            meter.blockEnergies.add(energy(lufs));
        }
        meter.frameCount = blocks.length;
        return meter.integratedLoudness();
    }

    /**
     * The second case in numbers: the mean energy of -20, -20 and -35 is about -21.7 LUFS, so the
     * relative gate sits near -31.7, and only -35 falls under it.
     */
    @Test
    public void gatesDropQuietBlocks() {
        // -73 is under the absolute gate (-70) though within 10 dB of -65.
        assertEquals(-65, gated(-65, -65, -73, -73), 1e-9);
        // -35 is over the absolute gate but 10 dB under the gated mean.
        assertEquals(-20, gated(-20, -20, -35), 1e-9);
    }

    /** The K-weighted response of a filter to a unit impulse. */
    private static double[] impulse(int rate) {
        KWeightingFilter filter = new KWeightingFilter(rate);
        double[] out = new double[8];
        for (int i = 0; i < out.length; i++) {
            // The shelf stage runs first and feeds the high-pass stage, in the same order for
            // every rate, so equal outputs mean equal coefficients.
            out[i] = filter.highPassStage.process(filter.shelfStage.process(i == 0 ? 1 : 0));
        }
        return out;
    }

    @Test
    public void ratesBelow46kHzUseThe44kHzTable() {
        // 46000 Hz is the switch point: 45999 matches 44100, and 46000 matches 48000.
        assertTrue(Arrays.equals(impulse(44100), impulse(45999)));
        assertTrue(Arrays.equals(impulse(48000), impulse(46000)));
        assertFalse(Arrays.equals(impulse(44100), impulse(48000)));
    }

    @Test
    public void framesStopAtWholeSecondsOfStereoAtMost() {
        // Six channels are read as stereo frames of four bytes.
        GatedLoudnessMeter meter = new GatedLoudnessMeter(48000, 6, 1999);
        // 160000 bytes are 40000 four-byte frames, under the cap, so the meter asks for more.
        assertTrue(meter.processSamples(40000 * 4, ByteBuffer.allocate(40000 * 4)));
        assertEquals(40000, meter.sampleCount);
        // The 1999 ms limit counts as one whole second, 48000 frames, so only 8000 of these frames
        // are taken, and the meter reports that it is done.
        assertFalse(meter.processSamples(40000 * 4, ByteBuffer.allocate(40000 * 4)));
        assertEquals(48000, meter.sampleCount);
    }
}
