package series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Locale;

import hw.app.gview.GraphView;

/**
 * One lead's trace: a polyline of its points raised by baseline, its title beside it, and the
 * beats found on it. Each beat row holds 9 sample positions: P onset, P peak, P end, QRS onset,
 * R peak, QRS end, T onset, T peak, T end.
 */
public class WaveSeries<E extends SamplePoint> extends Series<E> {
    public final Style style = new Style();
    public String title;
    /**
     * Added to every y, so several leads can sit one above another in one viewport.
     */
    public int baseline;
    public int[][] beats;
    /**
     * Only the first beatCount rows of beats are read.
     */
    public int beatCount;
    public boolean drawPeak;
    public boolean isLeadI;
    public boolean isLeadII;
    public boolean showBpm;
    public boolean showMs;
    public boolean showSeconds;
    /** Beats are drawn only below this x, 0 for no limit. */
    public int windowSize;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        markPaint.setColor(Color.BLUE);
        markPaint.setStrokeWidth(2);
    }

    public static class Style {
        public int thickness = 1;
    }

    @Override
    public void draw(GraphView graph, Canvas canvas) {
        if (title != null) {
            canvas.drawText(title, 4, graph.toPixelY(baseline) - 4, graph.textPaint);
        }
        if (points == null || points.length == 0) {
            return;
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.thickness);
        Path path = new Path();
        // Points must run one sample apart in x from points[0].x, as valueAt indexes by x -
        // points[0].x.
        for (int k = 0; k < points.length; k++) {
            float x = graph.toPixelX(points[k].x);
            float y = graph.toPixelY(points[k].y + baseline);
            if (k == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
        if (beats == null) {
            return;
        }
        // -1 until an R on screen has been passed, so the first one shown gets no rate.
        int previousR = -1;
        for (int b = 0; b < beatCount; b++) {
            int r = beats[b][4];
            if (!isShown(r)) {
                continue;
            }
            if (drawPeak) {
                drawMarks(graph, canvas, beats[b]);
            }
            // The heart rate of each R-R gap stands above lead I, between the two R peaks
            if (isLeadI && previousR >= 0) {
                // The rate stands 1.3 mV above this lead's baseline.
                float y = graph.toPixelY(baseline + graph.oneMilliVolt * 1.3);
                canvas.drawText(heartRate(r - previousR), graph.toPixelX((previousR + r) / 2.0), y, graph.textPaint);
            }
            previousR = r;
        }
    }

    /** The R-R gap in samples at 125 per second, as the bpm, ms and s settings ask. */
    public String heartRate(int gap) {
        StringBuilder text = new StringBuilder();
        if (showBpm) {
            // 7500 is 60 s times 125 samples: a gap of 125 gives 60 bpm, and each sample is 8 ms.
            text.append(Math.round(7500.0 / gap)).append("bpm ");
        }
        if (showMs) {
            text.append(gap * 8).append("ms ");
        }
        if (showSeconds) {
            // Locale.US keeps the decimal point whatever the phone's language.
            text.append(String.format(Locale.US, "%.2fs", gap / 125.0));
        }
        return text.toString().trim();
    }

    private boolean isShown(int x) {
        // A beat is drawn only when its position lies within the points and below windowSize when
        // that is set.
        return x >= points[0].x && x <= points[points.length - 1].x && (windowSize == 0 || x < windowSize);
    }

    private double valueAt(int x) {
        return points[(int) (x - points[0].x)].y + baseline;
    }

    // The R peak gets a dot on every lead; lead II, where the beats were found, also gets a tick
    // at each P, QRS and T onset, peak and end.
    private void drawMarks(GraphView graph, Canvas canvas, int[] beat) {
        canvas.drawCircle(graph.toPixelX(beat[4]), graph.toPixelY(valueAt(beat[4])), 4, markPaint);
        if (!isLeadII) {
            return;
        }
        for (int k = 0; k < 9; k++) {
            if (k != 4 && isShown(beat[k])) {
                float x = graph.toPixelX(beat[k]);
                float y = graph.toPixelY(valueAt(beat[k]));
                canvas.drawLine(x, y - 6, x, y + 6, markPaint);
            }
        }
    }
}
