/*
 * Keeps a list of series and a viewport rectangle and paints them: onDraw has each series draw
 * itself through toPixelX and toPixelY, then adds the scale mark and the text rows from the public
 * fields, which callers set before the next redraw. Touches go to the gesture listener that the
 * caller places in the viewport, which edits currentViewport in place. GridLabels sets the text
 * size of every text row and of each series title.
 */
package hw.app.gview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import series.Series;

/**
 * Draws its series in graph units: currentViewport is mapped onto the view's pixels, y growing
 * upward. Beside the traces it shows the 1 mV scale mark, the user and filter settings and the
 * beat averages that the ECG screen hands it.
 */
public class GraphView extends View {
    public final List<Series<?>> seriesList = new ArrayList<>();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Graph y-units that make 1 mV; it sets the height of the scale mark and, in WaveSeries, how
     * high the heart rate text stands above lead I.
     */
    public int oneMilliVolt = 1380;
    public boolean filterAc;
    public boolean filterBase;
    public boolean filterMuscle;
    public String userName;
    public int userGender;
    public int userAge;
    // Averages of the last sweep's beats, in milliseconds: P wave, QRS, PR, QT and R-R
    public int ntbtAvgGradient;
    public int ntbtAvgMaxGradient;
    public int ttbpAvgGradient;
    public int ttbpAvgMaxGradient;
    public int ttbpTtbfGradient;
    public int electricityAxisAngle;
    /** Samples the device reported dropped during the last sweep. */
    public int nvNumber;
    private final Viewport viewport = new Viewport();
    private final LegendRenderer legendRenderer = new LegendRenderer();
    private final GridLabels gridLabels = new GridLabels(this);
    /**
     * Both detectors are built on the first touch that finds a gesture listener and are kept
     * afterwards, so a listener set later does not replace them.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public static class RectD {
        public double left;
        public double right;
        public double top;
        public double bottom;
    }

    public static class Viewport {
        public GestureDetector.SimpleOnGestureListener gestureListener;
        public final RectD currentViewport = new RectD();
        public boolean drawBorder = true;
        public boolean scalable;
        public boolean scrollable;
        public boolean scrollableY;
        public boolean xAxisBoundsManual;
        public boolean yAxisBoundsManual;
        public int xAxisBoundsStatus;
        public int yAxisBoundsStatus;

        /**
         * completeRange is not read: both bounds come from the current viewport, so they follow
         * every scroll and zoom.
         */
        public double getMinY(boolean completeRange) {
            return currentViewport.bottom;
        }

        public double getMaxY(boolean completeRange) {
            return currentViewport.top;
        }
    }

    public static class LegendRenderer {
        public boolean visible = true;
        public final Styles styles = new Styles();

        public static class Styles {
            public int align;
        }
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2);
        // textPaint is initialised before gridLabels, in declaration order, so reloadStyles can
        // already set its size here.
        gridLabels.reloadStyles();
    }

    public Viewport getViewport() {
        return viewport;
    }

    public LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    public GridLabels getGridLabelRenderer() {
        return gridLabels;
    }

    public void set1mVValues(int oneMilliVolt) {
        this.oneMilliVolt = oneMilliVolt;
    }

    public void addSeries(Series<?> series) {
        seriesList.add(series);
        invalidate();
    }

    public void refresh(boolean keepLabels) {
        invalidate();
    }

    /**
     * Linear map from graph x to pixels: with left 0, right 1000 and a 500 px wide view, x 250
     * lands at 125 px.
     */
    public float toPixelX(double x) {
        RectD r = viewport.currentViewport;
        return (float) ((x - r.left) / (r.right - r.left) * getWidth());
    }

    /**
     * Top maps to pixel 0 and bottom to the view's height: with bottom -2000, top 2000 and an 800
     * px view, y 0 lands at 800 - 2000 / 4000 * 800 = 400 px.
     */
    public float toPixelY(double y) {
        RectD r = viewport.currentViewport;
        return (float) (getHeight() - (y - r.bottom) / (r.top - r.bottom) * getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectD r = viewport.currentViewport;
        // An empty range would make both maps divide by zero.
        if (r.right == r.left || r.top == r.bottom) {
            return;
        }
        for (Series<?> series : seriesList) {
            series.draw(this, canvas);
        }
        // The 1 mV scale mark: a 0.2 s wide step, 1 mV high, at the left above the averages
        float line = textPaint.getTextSize() * 1.2f;
        // Positions come from the maps, so the mark follows zooming; its height is the pixel span
        // of oneMilliVolt above the bottom.
        float x0 = toPixelX(r.left + 5);
        float x1 = toPixelX(r.left + 30);
        float y0 = getHeight() - line * 3;
        float y1 = y0 - (toPixelY(r.bottom) - toPixelY(r.bottom + oneMilliVolt));
        canvas.drawLine(x0, y0, x0, y1, markPaint);
        canvas.drawLine(x0, y1, x1, y1, markPaint);
        canvas.drawLine(x1, y1, x1, y0, markPaint);
        canvas.drawText("1mV", x1 + 4, y1 + textPaint.getTextSize(), textPaint);

        // Text starts at the middle, since textPaint keeps the default left alignment; these two
        // rows stand at the top, one line height apart.
        float x = getWidth() / 2f;
        // 1 shows M, 0 shows F and any other value a dash.
        String gender = userGender == 1 ? "M" : userGender == 0 ? "F" : "-";
        canvas.drawText((userName == null ? "" : userName.trim()) + "  " + gender + "  " + userAge, x, line, textPaint);
        canvas.drawText("Base " + onOff(filterBase) + "  Muscle " + onOff(filterMuscle) + "  AC " + onOff(filterAc), x, line * 2, textPaint);
        canvas.drawText("P " + ntbtAvgGradient + "ms  QRS " + ntbtAvgMaxGradient + "ms  PR " + ttbpAvgGradient
                + "ms  QT " + ttbpAvgMaxGradient + "ms", 4, getHeight() - line * 2, textPaint);
        canvas.drawText("RR " + ttbpTtbfGradient + "ms  Axis " + electricityAxisAngle + "\u00b0  Lost " + nvNumber,
                4, getHeight() - line, textPaint);
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GestureDetector.SimpleOnGestureListener listener = viewport.gestureListener;
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), listener);
            if (listener instanceof ScaleGestureDetector.OnScaleGestureListener) {
                scaleDetector = new ScaleGestureDetector(getContext(), (ScaleGestureDetector.OnScaleGestureListener) listener);
            }
        }
        // The scale detector sees each event first; returning true keeps the whole gesture stream
        // coming, and the view redraws after every event.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }
}
