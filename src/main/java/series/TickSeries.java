package series;

import android.graphics.Canvas;
import android.graphics.Paint;

import hw.app.gview.GraphView;

/**
 * Vertical lines from the bottom of the graph up to each point: the time grid of the ECG paper.
 */
public class TickSeries<E extends SamplePoint> extends Series<E> {
    public boolean vertical;
    public double tickWidth = 1.0;
    public final Paint paint = new Paint();

    @Override
    public void draw(GraphView graph, Canvas canvas) {
        // Nothing is drawn unless vertical is set.
        if (points == null || !vertical) {
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth((float) tickWidth);
        // Lines start at the bottom edge of the visible window, whatever its y.
        float bottom = graph.toPixelY(graph.getViewport().currentViewport.bottom);
        for (E point : points) {
            // Null entries are skipped, so the array may be only partly filled.
            if (point != null) {
                float x = graph.toPixelX(point.x);
                canvas.drawLine(x, bottom, x, graph.toPixelY(point.y), paint);
            }
        }
    }
}
