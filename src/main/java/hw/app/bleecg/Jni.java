package hw.app.bleecg;

import java.util.Arrays;

/**
 * The baseline filter and beat finder that DeviceControlActivity runs on each data packet. It is
 * plain Java: this build has no native library for a phone.
 */
public class Jni {
    // At 125 samples a second: a peak must be the highest within 15 samples (120 ms) either side,
    // beats are at least 38 samples (300 ms) apart, and the threshold looks 2 s back. The search
    // starts 1 s after the filter, when the threshold has seen an R wave at 60 bpm or more.
    static final int PEAK_RANGE = 15;
    static final int REFRACTORY = 38;
    static final int THRESHOLD_SPAN = 250;
    static final int WARM_UP = 125;
    // The beat finder's state between calls: where the last call ended, the last R peak and the
    // next sample still to be examined, all absolute sample positions. The first call starts anew.
    static int lastCount = Integer.MAX_VALUE;
    static int lastR;
    static int nextCandidate;

    /**
     * Filters the new samples count - newSamples .. count - 1 of the ring in into the ring out:
     * each becomes its input less the median of the last window inputs. With findBeats it then
     * looks for a new R peak on out and, when one is found, fills beat with the 9 absolute
     * positions P onset, P peak, P end, QRS onset, R peak, QRS end and, after the previous beat,
     * T onset, T peak, T end. beat[4] stays 0 when there is none.
     */
    public static void medfilt(short[] in, short[] out, int count, int newSamples, int window, boolean findBeats, int[] beat) {
        int length = in.length;
        short[] sorted = new short[window];
        // Each new sample's median reaches window - 1 inputs back; floorMod wraps those positions
        // into the ring, below zero too.
        for (int i = count - newSamples; i < count; i++) {
            for (int k = 0; k < window; k++) {
                sorted[k] = in[Math.floorMod(i - k, length)];
            }
            Arrays.sort(sorted);
            // For an odd window this is the median, for an even one the upper middle. The
            // difference is narrowed to short.
            out[i % length] = (short) (in[i % length] - sorted[window / 2]);
        }
        if (!findBeats) {
            return;
        }
        // The caller starts counting again after it reallocates its buffers
        if (count - newSamples < lastCount) {
            lastR = 0;
            // No peak is taken in the first WARM_UP samples after a restart.
            nextCandidate = count - newSamples + WARM_UP;
        }
        lastCount = count;
        // The last PEAK_RANGE samples of the previous call could not be judged before their right
        // neighbours arrived, so the search goes back to them unless nextCandidate lies later.
        int first = Math.max(nextCandidate, count - newSamples - PEAK_RANGE);
        // At most one beat per call: the loop returns at the first peak, and nextCandidate lets
        // the next call resume after it.
        for (int r = first; r < count - PEAK_RANGE; r++) {
            nextCandidate = r + 1;
            // Within REFRACTORY samples of the last R nothing counts: with lastR 100, positions
            // 101 to 137 are skipped.
            if (lastR != 0 && r - lastR < REFRACTORY || !isPeak(out, r, threshold(out, r))) {
                continue;
            }
            delineate(out, r, count, beat);
            lastR = r;
            return;
        }
    }

    private static int value(short[] out, int position) {
        // Positions are absolute; floorMod maps them into the ring, negative ones too.
        return out[Math.floorMod(position, out.length)];
    }

    // Half the highest value of the last 2 s; a flat signal gives 0, which no sample exceeds
    private static int threshold(short[] out, int position) {
        int max = 0;
        for (int k = 0; k < THRESHOLD_SPAN; k++) {
            max = Math.max(max, value(out, position - k));
        }
        return max / 2;
    }

    private static boolean isPeak(short[] out, int r, int threshold) {
        int peak = value(out, r);
        if (peak <= threshold) {
            return false;
        }
        for (int k = 1; k <= PEAK_RANGE; k++) {
            // Equal values on the left reject, on the right they pass, so a flat top is taken at
            // its first sample only.
            if (value(out, r - k) >= peak || value(out, r + k) > peak) {
                return false;
            }
        }
        return true;
    }

    private static void delineate(short[] out, int r, int count, int[] beat) {
        // The slope tolerance is 2 % of the R height, at least 1. Example: an R of 1000 gives 20.
        int small = Math.max(value(out, r) / 50, 1);
        // QRS onset: back down the R wave to the Q trough, then back up to where the trace is flat
        int onset = r;
        // Both walks stop PEAK_RANGE samples from r; the forward ones also stop at the newest
        // sample, count - 1.
        while (onset > r - PEAK_RANGE && value(out, onset - 1) < value(out, onset)) {
            onset--;
        }
        while (onset > r - PEAK_RANGE && value(out, onset - 1) > value(out, onset) + small) {
            onset--;
        }
        // QRS end: the same forward, through the S trough
        int end = r;
        while (end < count - 1 && end < r + PEAK_RANGE && value(out, end + 1) < value(out, end)) {
            end++;
        }
        while (end < count - 1 && end < r + PEAK_RANGE && value(out, end + 1) > value(out, end) + small) {
            end++;
        }
        // P: the highest point 240 ms to 16 ms before the QRS
        int pPeak = highest(out, onset - 30, onset - 2);
        // Each P edge is looked for at most 25 samples (200 ms) from the P peak.
        beat[0] = edge(out, pPeak, -1, 25);
        beat[1] = pPeak;
        beat[2] = edge(out, pPeak, 1, 25);
        beat[3] = onset;
        beat[4] = r;
        beat[5] = end;
        // T of the previous beat: the highest point 100 ms to 480 ms after its R, before this P
        if (lastR != 0 && r - lastR <= THRESHOLD_SPAN) {
            // When this P onset is not after lastR + 12, highest returns lastR + 12 itself.
            int tPeak = highest(out, lastR + 12, Math.min(lastR + 60, beat[0] - 1));
            beat[6] = edge(out, tPeak, -1, 40);
            beat[7] = tPeak;
            beat[8] = edge(out, tPeak, 1, 40);
        } else {
            // Zeros mean no T: on the first beat, or when the gap exceeds 2 s.
            beat[6] = 0;
            beat[7] = 0;
            beat[8] = 0;
        }
    }

    private static int highest(short[] out, int from, int to) {
        int best = from;
        for (int k = from + 1; k <= to; k++) {
            if (value(out, k) > value(out, best)) {
                best = k;
            }
        }
        return best;
    }

    // A wave's onset (step -1) or end (step 1): where it falls to a tenth of its peak
    private static int edge(short[] out, int peak, int step, int limit) {
        // The walk also stops after limit samples, even when the wave has not fallen that far.
        int level = value(out, peak) / 10;
        int position = peak;
        while (Math.abs(position - peak) < limit && value(out, position + step) > level) {
            position += step;
        }
        return position;
    }
}
