package chart.ui.continuous;

/**
 * A LinearMapping is simply a 1D mapping y=mx+b, limited to a range of y values.
 */

public class LinearMapping {
    public static final int
          MODE_BY_SLOPE = 0; // keep the slope and intercept when changing the range
    public static final int
          MODE_BY_POINTS = 1; // refit the slope and intercept to the given endpoints

    // The mapping and limits of it:
    private double slope; // our slope
    private double intercept; // our y intercept
    private double start; // start of the range (mapped values)
    private double end; // end of the range (mapped values)

    /**
     * An inverted mapping needs a slope of zero or less, and a non-inverted one a slope of zero or
     * more; update rejects anything else.
     */
    private boolean inverted;

    /**
     * Creates a non-inverted identity mapping over [0, 1].
     */
    public LinearMapping() {
        this.start = 0.0;
        this.end = 1.0;
        this.slope = 1.0;
        this.intercept = 0.0;
        this.inverted = false;
    }

    /**
     * Inverted starts with slope -1, so the range [0, 1] corresponds to x from 0 down to -1.
     */
    public LinearMapping(final boolean inverted) {
        this.inverted = inverted;
        this.start = 0.0;
        this.end = 1.0;
        this.slope = inverted ? -1.0 : 1.0;
        this.intercept = 0.0;
    }

    /**
     * Sets the range (the mapped endpoints). Equal endpoints are widened slightly and reversed ones
     * are swapped. With <code>MODE_BY_SLOPE</code> the slope and intercept are kept; with
     * <code>MODE_BY_POINTS</code> they are refit so that the current x endpoints map onto the new
     * range.
     *
     * @param start one endpoint of the range.
     * @param end   the other endpoint of the range.
     * @param mode  <code>MODE_BY_SLOPE</code> or <code>MODE_BY_POINTS</code>.
     * @return true if the mapping changed
     * @throws IllegalArgumentException for an unknown mode, or if the slope's sign contradicts the
     *                                  inversion.
     */
    public boolean setRange(double start, double end, final int mode) {
        // Equal endpoints are widened by a relative 1e-8, or an absolute 1e-8 at zero, so the
        // range never has zero width. For example, 5,5 becomes 4.99999995 and 5.00000005.
        if (start == end) {
            final double eps = start == 0 ? 1.0E-8 : 1.0E-8 * Math.abs(start);
            start -= eps;
            end += eps;
        }

        if (start > end) {
            final double t = start;
            start = end;
            end = t;
        }
        switch (mode) {
        case MODE_BY_SLOPE:
            return update(start, end, this.slope, this.intercept);
        case MODE_BY_POINTS:
            final double x1 = getXAtStart();
            // The current x endpoints are kept and the line is refit through them. For y = 2x on
            // [0, 10] (x 0..5), the new range [0, 20] gives m = 20 / 5 = 4 and intercept 0.
            final double m = (end - start) / (getXAtEnd() - x1);
            return update(start, end, m, start - m * x1);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the mapping from two x coordinates, ordered according to the inversion. With
     * <code>MODE_BY_SLOPE</code> the range becomes their images under the current line; with
     * <code>MODE_BY_POINTS</code> the line is refit so that they map onto the current range.
     */
    public boolean setRangeChecked(double start, double end, final int mode) {
        if (start == end) {
            final double eps = start == 0 ? 1.0E-8 : 1.0E-8 * Math.abs(start);
            start -= eps;
            end += eps;
        }

        // Ordering the x values by the inversion gives the refit slope the sign update requires.
        // It also keeps the images below ascending.
        if ((inverted && start < end) || (!inverted && start > end)) {
            final double t = start;
            start = end;
            end = t;
        }

        switch (mode) {
        case MODE_BY_SLOPE:
            return update(getSlope() * start + getIntercept(),
                          getSlope() * end + getIntercept(),
                          getSlope(),
                          getIntercept());
        case MODE_BY_POINTS:
            final double m = (this.end - this.start) / (end - start);
            return update(this.start, this.end, m, this.start - m * start);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the mapping, treating two (x,y) pairs as two points on the line.
     *
     * @param x1 - The first x coordinate.
     * @param x2 - The second x coordinate.
     * @param y1 - The first y coordinate.
     * @param y2 - The second y coordinate.
     */
    public boolean setLine(final double x1, final double x2, double y1, double y2) {
        if (y1 == y2) {
            final double eps = y1 == 0 ? 1.0E-8 : 1.0E-8 * Math.abs(y1);
            y1 -= eps;
            y2 += eps;
        }

        if (y1 > y2) {
            final double t = y1;
            y1 = y2;
            y2 = t;
        }

        double start = x1;
        double end = x2;

        if (start == end) {
            final double eps = start == 0 ? 1.0E-8 : 1.0E-8 * Math.abs(start);
            start -= eps;
            end += eps;
        }

        if ((inverted && start < end) || (!inverted && start > end)) {
            final double t = start;
            start = end;
            end = t;
        }

        // Example: x 0..4 onto y 10..30 gives m = 5 and intercept 10 (not inverted).
        final double m = (y2 - y1) / (end - start);
        return update(y1, y2, m, y1 - m * start);
    }

    public boolean setSlopeIntercept(final double m, final double b) {
        return update(this.start, this.end, m, b);
    }

    private boolean update(final double start, final double end, final double m, final double int_y) {
        // A slope of zero passes in either orientation.
        if ((m > 0.0 && inverted) || (m < 0.0 && !inverted))
            throw new IllegalArgumentException();

        // Returns false and keeps the state when all four values agree to a relative 1e-15.
        if (differs(start, this.start) || differs(end, this.end) || differs(m, this.slope) || differs(int_y,
                                                                                                     this.intercept)) {
            this.start = start;
            this.end = end;
            this.slope = m;
            this.intercept = int_y;
            return true;
        }

        return false;
    }

    private boolean differs(final double t1, final double t0) {
        // The difference is relative to the mean magnitude. Two zeros give 0/0 = NaN, and NaN >
        // 1e-15 is false, so equal zeros do not differ.
        final double z = 0.5 * (Math.abs(t1) + Math.abs(t0));
        return Math.abs(t1 - t0) / z > 1.0E-15;
    }

    // Query methods

    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    /**
     * A flat line has no finite x; the range start counts as negative infinity and the end as
     * positive infinity.
     */
    public double getXAtStart() {
        // y = m*x + b
        // (y-b) = x*m
        // (y-b)/m = x
        return slope == 0.0 ? Double.NEGATIVE_INFINITY : (start - intercept) / slope;
    }

    public double getXAtEnd() {
        return slope == 0.0 ? Double.POSITIVE_INFINITY : (end - intercept) / slope;
    }
}
