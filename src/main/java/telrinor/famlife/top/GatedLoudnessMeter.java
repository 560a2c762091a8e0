/*
 * Measures gated integrated loudness of interleaved 16-bit little-endian PCM. processSamples runs
 * each sample through its channel's KWeightingFilter and keeps a per-channel ring of squared
 * outputs with running sums. At every hop it appends the mean energy of the latest block.
 * integratedLoudness then applies an absolute and a relative gate to those block energies and
 * converts the surviving mean to a decibel value. Callers feed buffers until processSamples
 * returns false or the input ends, then read the result.
 */
package telrinor.famlife.top;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class GatedLoudnessMeter {
    public final int blockHop;
    public final int blockSamples;
    /**
     * Holds the block energies as boxed Doubles in time order; each is the sum of the per-channel
     * mean squares over one block.
     */
    public final ArrayList blockEnergies = new ArrayList();
    public long frameCount;
    public final double[][] channelRing;
    public final double[] channelSums;
    public final int channelCount;
    public final ArrayList filters;
    public double energySum;
    public int ringIndex;
    public long sampleCount;
    public final long totalSamples;

    public GatedLoudnessMeter(int sampleRate, int channels, int durationMs) {
        if (channels < 1) throw new IllegalArgumentException("Failed requirement.");
        // At most two channels get a filter, a ring and a running sum.
        this.channelCount = Math.min(channels, 2);
        IntRange channelIndices = RangesKt.until(0, this.channelCount);
        ArrayList filterList = new ArrayList();
        Iterator iterator = channelIndices.iterator();
        while (iterator.hasNext()) {
            ((IntIterator) iterator).nextInt();
            filterList.add(new KWeightingFilter(sampleRate));
        }
        this.filters = filterList;
        // 400 ms blocks, evaluated every 100 ms
        int blockSamples = sampleRate * 400 / 1000;
        // At 48000 Hz this gives 19200 samples per block and a hop of 4800. The floor of 1 keeps
        // very low rates from producing a zero size, which the ring-index modulo and the hop test
        // would divide by.
        this.blockSamples = blockSamples < 1 ? 1 : blockSamples;
        int blockHop = sampleRate * 100 / 1000;
        this.blockHop = blockHop < 1 ? 1 : blockHop;
        double[][] rings = new double[this.channelCount][];
        for (int ch = 0; ch < this.channelCount; ch++) {
            rings[ch] = new double[this.blockSamples];
        }
        this.channelRing = rings;
        this.channelSums = new double[this.channelCount];
        // Only whole seconds count, because durationMs is divided by 1000 before scaling: 2500 ms
        // at 48000 Hz allows 2 × 48000 = 96000 frames.
        this.totalSamples = (((long) durationMs) / 1000) * ((long) sampleRate);
    }

    /**
     * Sets the buffer's byte order and reads frames from absolute index 0, ignoring the buffer's
     * position. A partial frame at the end of byteLen is skipped. Returns false as soon as the
     * frame limit set in the constructor is reached, and true when every whole frame was taken.
     */
    public final boolean processSamples(int byteLen, ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int channels = this.channelCount;
        int frameSize = channels * 2;
        for (int frame = 0; frame < byteLen / frameSize; frame++) {
            if (sampleCount >= totalSamples) {
                return false;
            }
            int frameOffset = frame * frameSize;
            double frameEnergy = 0.0;
            for (int ch = 0; ch < channels; ch++) {
                short sample = buffer.getShort(frameOffset + (ch * 2));
                KWeightingFilter filter = (KWeightingFilter) filters.get(ch);
                // Scales the sample to [-1, 1) and passes it through the shelf stage first, then
                // the high-pass stage.
                double filtered = filter.highPassStage.process(filter.shelfStage.process(((double) sample) / 32768.0));
                double energy = filtered * filtered;
                // Ring slots start at zero, so during the first blockSamples frames the running
                // sum only grows.
                double oldEnergy = channelRing[ch][ringIndex];
                // Sliding sum over the last blockSamples energies of this channel
                channelSums[ch] = energy - oldEnergy + channelSums[ch];
                channelRing[ch][ringIndex] = energy;
                frameEnergy += energy;
            }
            energySum += frameEnergy;
            frameCount++;
            // All channels share one ringIndex, since each channel advances by exactly one slot
            // per frame.
            ringIndex = (ringIndex + 1) % blockSamples;
            sampleCount++;
            // The first block is emitted when sampleCount reaches blockSamples and later ones
            // every blockHop frames. At 48000 Hz that is after 19200, 24000, 28800 … frames, so
            // consecutive blocks overlap by three quarters.
            if (sampleCount >= ((long) blockSamples) && (sampleCount - ((long) blockSamples)) % ((long) blockHop) == 0) {
                double blockEnergy = 0.0;
                for (int ch2 = 0; ch2 < channels; ch2++) {
                    blockEnergy += channelSums[ch2];
                }
                blockEnergies.add(Double.valueOf(blockEnergy / ((double) blockSamples)));
            }
        }
        return true;
    }

    /**
     * Returns NaN until at least one full block has been collected.
     */
    public final double integratedLoudness() {
        if (blockEnergies.isEmpty() || frameCount == 0) {
            return Double.NaN;
        }
        // Absolute gate at -70 LUFS
        double absoluteThreshold = Math.pow(10.0, -6.930899999999999d);
        int aboveAbsoluteCount = 0;
        double aboveAbsoluteEnergy = 0.0;
        for (Object item : blockEnergies) {
            double value = ((Number) item).doubleValue();
            if (value > absoluteThreshold) {
                aboveAbsoluteEnergy += value;
                aboveAbsoluteCount++;
            }
        }
        // When no block rises above −70, the ungated mean of per-frame energies, summed over
        // channels, is used instead.
        if (aboveAbsoluteCount == 0) {
            double avgEnergy = energySum / ((double) frameCount);
            // The 1e-12 floor bounds the result from below at 10 × log10(1e-12) − 0.691 =
            // −120.691.
            return (10.0 * Math.log10(avgEnergy < 1.0E-12d ? 1.0E-12d : avgEnergy)) + -0.691d;
        }
        double avgAboveAbsolute = aboveAbsoluteEnergy / ((double) aboveAbsoluteCount);
        // Relative gate 10 dB below the absolute-gated mean
        double relativeThreshold = avgAboveAbsolute * 0.1d;
        int gatedCount = 0;
        double gatedEnergy = 0.0;
        for (Object item : blockEnergies) {
            double value = ((Number) item).doubleValue();
            if (value > absoluteThreshold && value > relativeThreshold) {
                gatedEnergy += value;
                gatedCount++;
            }
        }
        // If no block passes both thresholds, the absolute-gated mean is kept instead.
        double gatedMean = gatedCount == 0 ? avgAboveAbsolute : gatedEnergy / ((double) gatedCount);
        return (10.0 * Math.log10(gatedMean < 1.0E-12d ? 1.0E-12d : gatedMean)) + -0.691d;
    }
}
