/*
 * Builds a two-stage filter for one audio channel from fixed coefficient tables. The shelf stage
 * is applied before the high-pass stage in GatedLoudnessMeter. Only two coefficient sets exist,
 * one for 44100 Hz and one for 48000 Hz, and the sample rate picks between them.
 */
package telrinor.famlife.top;

import kotlin.Pair;

public final class KWeightingFilter {
    public final Biquad highPassStage;
    public final Biquad shelfStage;
    /**
     * Each table supplies the five Biquad constructor arguments, passed in array order.
     */
    public static final double[] shelf48k = {1.53512485958697d, -2.69169618940638d, 1.19839281085285d, -1.69065929318241d, 0.73248077421585d};
    public static final double[] highPass48k = {1.0d, -2.0d, 1.0d, -1.99004745483398d, 0.99007225036653d};
    public static final double[] shelf44k = {1.53090959966746d, -2.65091438192596d, 1.16905317746076d, -1.66363706312434d, 0.71264612449092d};
    public static final double[] highPass44k = {1.0d, -2.0d, 1.0d, -1.9891755107317d, 0.98922153047043d};

    public KWeightingFilter(int sampleRate) {
        Pair coefficients44k = new Pair(shelf44k, highPass44k);
        Pair coefficients;
        // Rates below 46 kHz use the 44.1 kHz set, others the 48 kHz set
        if (sampleRate == 44100) {
            coefficients = coefficients44k;
        } else if (sampleRate == 48000) {
            coefficients = new Pair(shelf48k, highPass48k);
        } else {
            // For example, 32000 Hz gets the 44.1 kHz set and 96000 Hz the 48 kHz set; the
            // coefficients are not recomputed for the actual rate.
            coefficients = sampleRate < 46000 ? coefficients44k : new Pair(shelf48k, highPass48k);
        }
        double[] shelf = (double[]) coefficients.getFirst();
        double[] highPass = (double[]) coefficients.getSecond();
        // Every instance builds its own Biquad objects, so separate channels never share a stage
        // object.
        this.shelfStage = new Biquad(shelf[0], shelf[1], shelf[2], shelf[3], shelf[4]);
        this.highPassStage = new Biquad(highPass[0], highPass[1], highPass[2], highPass[3], highPass[4]);
    }

    public static final class Companion {
        private Companion() {}
    }
}
