package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import device.EcgDevice;

/**
 * Jni.medfilt as DeviceControlActivity calls it: rings of 750, 10 new samples a call, a median
 * window of 100, once the first 100 samples are in.
 */
public class JniTest {
    static final int LENGTH = 750;

    // Feeds count samples of signal (lead II, 125 a second) and returns the beats found
    static List<int[]> run(double[] signal, short[] out) {
        // A ring of 750: sample i lands at i % 750, as in the app.
        short[] in = new short[LENGTH];
        List<int[]> beats = new ArrayList<>();
        for (int count = 10; count <= signal.length; count += 10) {
            for (int i = count - 10; i < count; i++) {
                in[i % LENGTH] = (short) Math.round(signal[i]);
            }
            // The first call comes at count 110, once 100 samples are in and 10 more have come.
            if (count > 100) {
                int[] beat = new int[9];
                Jni.medfilt(in, out, count, 10, 100, true, beat);
                // beat[4] is the R sample index, and 0 means no beat was found in this call.
                if (beat[4] != 0) {
                    beats.add(beat);
                }
            }
        }
        return beats;
    }

    @Test
    public void removesTheOffsetAndFindsEachBeatOnceInOrder() {
        // 75 bpm: an R peak every 100 samples, at 40, 140, ..., on a 500-unit offset
        double[] signal = new double[2000];
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 500 + 1380 * EcgDevice.millivolts((i % 100 - 40) / 125.0);
        }
        short[] out = new short[LENGTH];
        List<int[]> beats = run(signal, out);
        // Peaks at 240, 340, ..., 1940 make 18; those at 40 and 140 are not reported.
        assertEquals(18, beats.size());
        for (int b = 0; b < beats.size(); b++) {
            int[] beat = beats.get(b);
            assertEquals(240 + 100 * b, beat[4]);
            for (int k = 1; k < 6; k++) {
                assertTrue(beat[k - 1] < beat[k]);
            }
            if (b > 0) {
                assertTrue(beats.get(b - 1)[5] < beat[6] && beat[6] < beat[7] && beat[7] < beat[8] && beat[8] < beat[0]);
            }
        }
        // The isoelectric line between T and P lies at zero, without the offset
        assertTrue(Math.abs(out[1990 % LENGTH]) < 30);
    }

    @Test
    public void aFlatSignalHasNoBeat() {
        double[] signal = new double[1000];
        java.util.Arrays.fill(signal, 700);
        assertTrue(run(signal, new short[LENGTH]).isEmpty());
    }
}
