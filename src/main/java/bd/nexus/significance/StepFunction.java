package bd.nexus.significance;

import genome.valregs.Region;
import genome.model.RegionList;
import app.nexus.ui.RegionSource;
import app.nexus.ui.ValueInterval;
import app.util.IntArrayList2;
import app.util.IntList;
import app.util.DoubleList;
import app.util.Numbers;

import java.util.Collections;

/**
 * A numeric function approximated using the zero-order-hold interpolation:
 * f(x) = y[i] for breakpoint[i] <= x < breakpoint[i+1].
 */
public class StepFunction implements RegionSource {
    
    /**
     * When non-empty, breakpoints has one more entry than values; piece i spans [breakpoints[i],
     * breakpoints[i+1]).
     */
    private IntArrayList2 breakpoints;
    private DoubleList values;
    
    /**
     * Construct the empty function.
     */
    public StepFunction() {
        // Unlike the other constructors, the empty function has no breakpoint at all.
        breakpoints = new IntList(0);
        values = new DoubleList(0);
    }
    
    /**
     * Dumb constructor with no checking. Do not pass anything
     * unsorted or if the arrays aren't parallel.
     */
    public StepFunction(IntArrayList2 ba, DoubleList v) {
        breakpoints = ba;
        values = v;
        breakpoints.trimToSize();
        values.trimToSize();
    }
    
    /**
     * Converts an interval set to a step function that has a constant segment
     * for the value of each input interval. Any gaps in the interval set
     * and any non-finite values will show up as zero.
     */
    public StepFunction(RegionList<Double> regions) {
        breakpoints = new IntList();
        values = new DoubleList();
        if (regions.size() > 0) {
            // Starts and ends are rounded to the nearest integer, so a start that rounds onto the
            // previous end creates no gap piece.
            breakpoints.append((int)Math.round(regions.get(0).getStart()));
            for (Region<Double> r : regions) {
                int start = (int)Math.round(r.getStart());
                // A gap between regions becomes a zero-valued piece. Regions [0,10) and [15,20)
                // give breakpoints 0,10,15,20 and values v1,0,v2.
                if (start != breakpoints.last()) {
                    values.appendValue(0.0);
                    breakpoints.append(start);
                }
                double value = r.getValue();
                if (Numbers.isFinite(value)) {
                    values.appendValue(value);
                }
                else {
                    values.appendValue(0.0);
                }
                breakpoints.append((int)Math.round(r.getEnd()));
            }
        }
        breakpoints.trimToSize();
        values.trimToSize();
    }
    
    /**
     * Direct access to the breakpoint array.
     */
    public IntArrayList2 getBreakpoints() {
        return breakpoints;
    }
    
    /**
     * Returns the index of the function piece containing x.
     */
    public int findIndex(int x) {
        // Requires breakpoints sorted ascending.
        int index = Collections.binarySearch(breakpoints, x);
        if (index >= 0) {
            return index;
        }
        else {
            // A miss returns -(insertion point)-1, so this yields the piece starting before x. For
            // breakpoints 0,10,20 and x=15, the search returns -3, giving 1. An x below the first
            // breakpoint gives -1.
            return -index - 2;
        }
    }
    
    /**
     * Direct access to the function values.
     */
    public DoubleList getValues() {
        return values;
    }
    
    /**
     * Returns the number of pieces in the step function.
     */
    @Override
    public int getCount() {
        return values.size();
    }
    
    /**
     * Returns the ith function value.
     */
    public double getValue(int index) {
        return values.getValue(index);
    }
    
    /**
     * Returns the ith breakpoint of the function.
     */
    public int getBreakpoint(int index) {
        return breakpoints.get(index);
    }
    
    /**
     * Returns the i+1th breakpoint of the function.
     */
    public int getNextBreakpoint(int index) {
        return breakpoints.get(index+1);
    }
    
    @Override
    public ValueInterval getItem(int index) {
        return new ValueInterval(
            getBreakpoint(index),
            getNextBreakpoint(index),
            getValue(index)
        );
    }
    
    /**
     * Returns an evaluator for non-decreasing arguments; it remembers the
     * last piece it visited.
     */
    public IndexedValue toFunction() {
        return new IndexedValue() {
            @Override
            public double valueAt(int x) {
                // The index only moves forward. A smaller x after a larger one is not looked up
                // backward and gets 0 if it lies before the current piece.
                while (index < values.size() && x >= getNextBreakpoint(index)) {
                    index += 1;
                }
                // Returns 0 past the last piece or before the first breakpoint.
                if (index >= values.size() || x < getBreakpoint(index)) {
                    return 0;
                }
                return values.get(index);
            }
            
            int index = 0;
        };
    }
    
    public double getMax() {
        // An empty function gives negative infinity here and positive infinity from getMin.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < values.size(); ++i) {
            max = Math.max(max, values.getValue(i));
        }
        return max;
    }
    
    public double getMin() {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < values.size(); ++i) {
            min = Math.min(min, values.getValue(i));
        }
        return min;
    }
    
    /**
     * Evaluates the given function at the start of each piece of this one.
     */
    public double[] sampleAt(StepFunction weights) {
        double[] y = new double[values.size()];
        IndexedValue f = weights.toFunction();
        for (int i = 0; i < y.length; ++i) {
            // Breakpoints ascend, which suits the forward-only evaluator.
            y[i] = f.valueAt(breakpoints.get(i));
        }
        return y;
    }
}
