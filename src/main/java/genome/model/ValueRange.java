/*
 * Holds a name, an array of doubles read as start-end pairs, an int array and a cursor index over
 * the doubles. toString prints each pair as rounded numbers, compareTo orders by the pair starts,
 * and reset, getPhase and current read the cursor. benchmark times the same update done in int and
 * in double arithmetic.
 */
package genome.model;

import app.ui.NumberFormats;

import java.util.Random;

public class ValueRange implements Comparable<ValueRange> {

    public final static int ZERO = 0;
    public final static int ONE = 1;
    public final static int MINUS_ONE = -1;

    public final String name;
    public final double[] values;
    private int index;
    public final int[] phases;

    public ValueRange(String name, double[] values, int[] phases) {
        this.name = name;
        this.values = values;
        this.phases = phases;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(name);
        buf.append(":");
        // Steps by two and reads values[i+1], so the array must have even length; name a with
        // {1.4, 9.6} prints a:1-10 with each rounded number passed through NumberFormats.FORMAT.
        for (int i = 0; i < values.length; i += 2) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(NumberFormats.FORMAT.format(Math.round(values[i])));
            buf.append("-");
            buf.append(NumberFormats.FORMAT.format(Math.round(values[i+1])));
        }
        return buf.toString();
    }

    @Override
    public int compareTo(ValueRange o) {
        // An empty array sorts after any non-empty one; two empty arrays return 1 both ways.
        if (values.length == 0) {
            return 1;
        }
        if (o.values.length == 0) {
            return -1;
        }
        // Only even indexes, the pair starts, are compared; when those match up to the shorter
        // length, the shorter array sorts after, so {1,5} against {1,5,8,9} returns 1 and the
        // reverse returns -2.
        for (int i = 0, n = Math.min(values.length, o.values.length); i< n; i+= 2) {
            int comp = Double.compare(values[i], o.values[i]);
            if (comp != 0) {
                return comp;
            }

        }
        return values.length == o.values.length
                ? 0
                : values.length < o.values.length ? 1 : -2;
    }

    public void reset() {
        index = 0;
    }

    /**
     * Gives 0 at even positions, 1 at odd ones and -1 once the cursor reaches values.length.
     */
    public int getPhase() {
        if (index >= values.length ) {
            return -1;
        }
        return index % 2;
    }

    /**
     * Past the end this throws IllegalStateException rather than returning a sentinel.
     */
    public double current() {
        if (index < values.length) {
            return values[index];
        }
        throw new IllegalStateException();
    }


    /**
     * Fills arrays with 60,000,000 values from a fixed seed, then times 3x + 10 over the int array
     * and over the double array and prints both times in milliseconds.
     */
    public static void benchmark(String[] args) {
        int N = 60000000;
        long sum = 0;
        int[] tInts = new int[N];
        double[] tFloats = new double[N];
        Random r = new Random(754);
        for (int i = 0; i < N; i++) {
            tFloats[i] = r.nextDouble()*10000;
            tInts[i] = (int) Math.round(tFloats[i]);
        }
        long start = System.currentTimeMillis();
        for (int i = 0; i < N; i++) {
            tFloats[i] = 3*tInts[i] + 10;
        }
        long intt = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        for (int i = 0; i < N; i++) {
            tFloats[i] = 3.0* tFloats[i] + 10.0;
        }
        long flop = System.currentTimeMillis() - start;

        System.out.println("doubles : " + flop);
        System.out.println("integer :" + intt);
    }
}
