package bd.bratetix.process;

import bd.bratetix.operations.Corrector;

/** Returns a copy of the first array and ignores the second.
  */
public class CopyOperation implements Corrector
  {
    /**
     * The second array is never read. The result is a separate copy.
     */
    @Override
    public double[] correct(double[] signal, double[] ignored) { return signal.clone(); }

    @Override
    public boolean equals(Object other) { return other instanceof CopyOperation; }

    /**
     * All instances are equal, so one constant keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() { return -2; }
  }
