package ecg;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import hw.app.bleecg.DeviceControlActivity;
import hw.app.gview.GraphView;

/**
 * Moves the ECG graph's viewport with a drag and zooms it with a pinch, as far as the viewport
 * allows scrolling and scaling.
 */
public class GraphGestureListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    public final DeviceControlActivity activity;

    public GraphGestureListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        GraphView graph = activity.mRealtimeGraphView;
        GraphView.Viewport viewport = graph.getViewport();
        GraphView.RectD r = viewport.currentViewport;
        // The content follows the finger; y grows upward while pixels grow downward
        if (viewport.scrollable) {
            // distanceX is the previous minus the current pixel position, scaled to graph units by
            // span over width. Example: 500 units on 1000 px, a 10 px drag moves the window 5
            // units.
            double dx = distanceX * (r.right - r.left) / graph.getWidth();
            r.left += dx;
            r.right += dx;
        }
        if (viewport.scrollableY) {
            // r.top - r.bottom is positive, so dy keeps distanceY's sign; a finger moving down
            // makes it negative and raises the window, so the trace moves down with the finger.
            double dy = distanceY * (r.top - r.bottom) / graph.getHeight();
            r.top -= dy;
            r.bottom -= dy;
        }
        graph.invalidate();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        GraphView graph = activity.mRealtimeGraphView;
        GraphView.Viewport viewport = graph.getViewport();
        if (!viewport.scalable) {
            return false;
        }
        // Both axes zoom by the same factor about the focus, so the paper keeps its squares
        GraphView.RectD r = viewport.currentViewport;
        double factor = detector.getScaleFactor();
        // The focus in graph units: pixel x as a fraction of the width from left, pixel y counted
        // from the top and so taken down from r.top.
        double focusX = r.left + detector.getFocusX() / graph.getWidth() * (r.right - r.left);
        double focusY = r.top - detector.getFocusY() / graph.getHeight() * (r.top - r.bottom);
        // Each edge keeps its distance to the focus divided by the factor, so the point under the
        // fingers stays put. Example: factor 2 turns a span of 100 into 50.
        r.left = focusX - (focusX - r.left) / factor;
        r.right = focusX + (r.right - focusX) / factor;
        r.top = focusY + (r.top - focusY) / factor;
        r.bottom = focusY - (focusY - r.bottom) / factor;
        graph.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false means the detector delivers no onScale for this gesture.
        return activity.mRealtimeGraphView.getViewport().scalable;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
