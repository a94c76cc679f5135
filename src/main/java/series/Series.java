package series;

import android.graphics.Canvas;

import hw.app.gview.GraphView;

/**
 * What WaveSeries and TickSeries share, so that GraphView can hold and draw both in one list.
 */
public abstract class Series<E extends SamplePoint> {
    public int color;
    public E[] points;

    public void resetData(E[] points) {
        // Keeps this very array, not a copy; changes made to it show on the next draw.
        this.points = points;
    }

    public abstract void draw(GraphView graph, Canvas canvas);
}
