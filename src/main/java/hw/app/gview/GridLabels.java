package hw.app.gview;

/**
 * Styles of the grid and its axis labels. The ECG screen switches the grid and the labels off and
 * draws its own paper, so only the text size takes effect, on the graph's text, through
 * reloadStyles().
 */
public class GridLabels {
    public final GraphView graph;
    public final Styles styles = new Styles();
    public Integer labelHeight;
    public boolean labelHeightFixed;
    public float textSize = 12;

    public static class Styles {
        public boolean horizontalLabelsVisible = true;
        public int horizontalLabelsAngle;
        public int verticalLabelsAlign;
        public boolean highlightZeroLines = true;
        public boolean gridVisible = true;
        public int gridColor;
    }

    public GridLabels(GraphView graph) {
        this.graph = graph;
    }

    /**
     * textSize takes effect only through this call; a later change needs it again. scaledDensity
     * follows the user's font size setting: 12 at 2.0 gives 24 px.
     */
    public void reloadStyles() {
        graph.textPaint.setTextSize(textSize * graph.getResources().getDisplayMetrics().scaledDensity);
        graph.invalidate();
    }
}
