package series;

/**
 * One point of a series in graph units: x is the sample position, y the value in ADC units.
 */
public class SamplePoint {
    /**
     * Immutable: a changed point needs a new object.
     */
    public final double x;
    public final double y;

    public SamplePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
