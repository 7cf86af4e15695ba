package app.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Array helpers.
 */
public final class ArrayUtils {

  private ArrayUtils() {
  }

  /** Returns a String representation of this array. */
  public static String arrayToString(Object a) {
    StringBuffer ret = new StringBuffer("[ ");
    // Array.get boxes primitives, and every element gets a trailing ", ". Example: [1,2] gives "[
    // 1, 2, ]". A null element throws.
    for (int i = 0, len = Array.getLength(a); i < len; i++)
      ret.append(Array.get(a, i).toString() + ", ");
    ret.append("]");
    return ret.toString();
  }

  /**
   * Copies the contents of array src into array dest, starting at index 0. dest must already be at least as long as src.
   */
  public static final void copyArray(Object src, Object dest) {
    // The element types of src and dest must match, since System.arraycopy does not convert
    // between primitive types.
    System.arraycopy(src, 0, dest, 0, Array.getLength(src));
  }

  /** Returns the index of the maximum value in an array of ints. */
  public static final int argMaxInt(int[] vals) {
    int maxI = 0;
    // The strict comparison keeps the first index on ties. An empty array returns 0, so the
    // min/max value methods throw when they index vals[0].
    for (int i = 0; i < vals.length; i++) if (vals[i] > vals[maxI]) maxI = i;
    return maxI;
  }

  /** Returns the index of the maximum value in an array of doubles. */
  public static final int argMaxDouble(double[] vals) {
    int maxI = 0;
    // Comparisons with NaN are always false, so a NaN never replaces the current candidate.
    for (int i = 0; i < vals.length; i++) if (vals[i] > vals[maxI]) maxI = i;
    return maxI;
  }

  public static final int argMaxFloat(float[] vals) {
    int maxI = 0;
    for (int i = 0; i < vals.length; i++) if (vals[i] > vals[maxI]) maxI = i;
    return maxI;
  }

  /** Returns the index of the maximum finite value in an array of floats. */
  public static final int argMaxFloatIgnoringNaN(float[] vals) {
    int max = 0;
    for (int i = 0; i < vals.length; i++) if (Numbers.isFinite(vals[i]) && (vals[i] > vals[max] || !Numbers.isFinite(vals[max]))) max = i;
    return max;
  }

  /** Returns the index of the maximum value in an array of unsigned 8-bit ints (range 0-255). */
  public static final int argMaxUnsignedByte(byte[] vals) {
    int maxI = 0;
    // Masking with 0xFF makes the byte -1 compare as 255, not below 0.
    for (int i = 0; i < vals.length; i++) if ((0xFF & vals[i]) > (0xFF & vals[maxI])) maxI = i;
    return maxI;
  }

  /** Returns the index of the maximum value in an array of unsigned 16-bit ints (range 0-65535). */
  public static final int argMaxUnsignedShort(short[] vals) {
    int maxI = 0;
    for (int i = 0; i < vals.length; i++) if ((0xFFFF & vals[i]) > (0xFFFF & vals[maxI])) maxI = i;
    return maxI;
  }

  /** Returns the index of the minimum value in an array of ints. */
  public static final int argMinInt(int[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if (vals[i] < vals[minI]) minI = i;
    return minI;
  }

  /** Returns the index of the minimum value in an array of floats. */
  public static final int argMinFloat(float[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if (vals[i] < vals[minI]) minI = i;
    return minI;
  }

  /** Returns the index of the minimum finite value in an array of floats. */
  public static final int argMinFloatIgnoringNaN(float[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if (Numbers.isFinite(vals[i]) && (vals[i] < vals[minI] || !Numbers.isFinite(vals[minI]))) minI = i;
    return minI;
  }

  /** Returns the index of the minimum value in an array of unsigned 8-bit ints (range 0-255). */
  public static final int argMinUnsignedByte(byte[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if ((0xFF & vals[i]) < (0xFF & vals[minI])) minI = i;
    return minI;
  }

  /** Returns the index of the minimum value in an array of unsigned 16-bit ints (range 0-65535). */
  public static final int argMinUnsignedShort(short[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if ((0xFFFF & vals[i]) < (0xFFFF & vals[minI])) minI = i;
    return minI;
  }

  /** Returns the index of the minimum value in an array of doubles. */
  public static final int argMinDouble(double[] vals) {
    int minI = 0;
    for (int i = 0; i < vals.length; i++) if (vals[i] < vals[minI]) minI = i;
    return minI;
  }

  /** Returns the minimum value in an array of doubles. */
  public static final double minDouble(double[] vals) {
    return vals[argMinDouble(vals)];
  }

  /** Returns the maximum value in an array of doubles. */
  public static final double maxDouble(double[] vals) {
    return vals[argMaxDouble(vals)];
  }

  public static final float minFloat(float[] vals) {
    return vals[argMinFloat(vals)];
  }

  public static final float maxFloat(float[] vals) {
    return vals[argMaxFloat(vals)];
  }

  /** Returns the minimum value in an array of ints. */
  public static final int minInt(int[] vals) {
    return vals[argMinInt(vals)];
  }

  /** Returns the maximum value in an array of ints. */
  public static final int maxInt(int[] vals) {
    return vals[argMaxInt(vals)];
  }

  /**
   * Returns a permutation that is the inverse of {@code indices}. This permutation is the result of mapping indices[i] -> i, indices[j] -> j, etc. This method can be
   * used to find, for example, the permutation that undoes the results of sorting.
   */
  public static int[] inversePermutation(int[] indices) {
    int[] ret = new int[indices.length];
    // indices must hold each of 0..n-1 exactly once for the result to be a permutation. Example:
    // [2,0,1] gives [1,2,0].
    for (int i = 0; i < indices.length; i++) ret[indices[i]] = i;
    return ret;
  }

  public static int[] takeInts(int[] arr, int[] indices) {
    int[] ret = new int[indices.length];
    for (int i = 0; i < indices.length; i++) ret[i] = arr[indices[i]];
    return ret;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] takeObjects(T[] arr, int[] indices) {
    // The result uses arr's runtime component type, so a String[] input yields a String[] that
    // callers can cast back.
    T[] ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), indices.length);
    for (int i = 0; i < indices.length; i++) ret[i] = arr[indices[i]];
    return ret;
  }

  /** Reorder the values in an array according to the list of positive integer indices provided. */
  public static double[] takeDoubles(double[] arr, int[] indices) {
    double[] ret = new double[indices.length];
    for (int i = 0; i < indices.length; i++) ret[i] = arr[indices[i]];
    return ret;
  }

  public static double[] scatterDoubles(double[] arr, int[] indices) {
    double[] ret = new double[indices.length];
    // Output length is indices.length, so every index must lie below it. Any slot no index points
    // to stays 0.
    for (int i = 0; i < indices.length; i++) ret[indices[i]] = arr[i];
    return ret;
  }

  /** Reorder the values in an array according to the list of positive integer indices provided. */
  public static float[] takeFloats(float[] arr, final int[] idxs) {
    final float[] t = new float[idxs.length];
    for (int i = 0; i < idxs.length; i++) t[i] = arr[idxs[i]];
    return t;
  }

  public static void takeFloatsInto(float[] arr, int[] idxs, float[] into) {
    // into is caller-owned and must be at least idxs.length long. Writing into it avoids a new
    // allocation.
    for (int i = 0; i < idxs.length; i++) into[i] = arr[idxs[i]];
  }

  public static boolean[] takeBooleans(boolean[] arr, int[] indices) {
    boolean[] ret = new boolean[indices.length];
    for (int i = 0; i < indices.length; i++) ret[i] = arr[indices[i]];
    return ret;
  }

  public static byte[] takeBytes(byte[] arr, int[] indices) {
    byte[] ret = new byte[indices.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[indices[i]];
    return ret;
  }

  public static Object takeElements(Object arr, int[] indices) {
    // Dispatches on the PrimitiveTypes.typeCode of the array. Types without a case throw Error, not an
    // exception.
    switch (PrimitiveTypes.typeCode(arr)) {
      case PrimitiveTypes.BOOLEAN_CODE:
        return takeBooleans((boolean[]) arr, indices);
      case PrimitiveTypes.BYTE_CODE:
        return takeBytes((byte[]) arr, indices);
      case PrimitiveTypes.DOUBLE_CODE:
        return takeDoubles((double[]) arr, indices);
      case PrimitiveTypes.INT_CODE:
        return takeInts((int[]) arr, indices);
      case PrimitiveTypes.OBJECT_CODE:
        return takeObjects((Object[]) arr, indices);
      default:
        throw new Error("Unsupported type. Add the type to Array.apply(Object,int[])");
    }
  }

  /**
   * Converts an array of 16-bit shorts into an array of ints, treating each value as unsigned (range 0-65535).
   */
  public static int[] shortsToInts(short[] shorts) {
    final int[] ret = new int[shorts.length];
    for (int i = 0; i < ret.length; i++) ret[i] = 0xFFFF & shorts[i];
    return ret;
  }

  /**
   * Converts an array of bytes into an array of ints, treating each value as unsigned (range 0-255).
   */
  public static int[] unsignedBytesToInts(byte[] arr) {
    final int[] t = new int[arr.length];
    for (int i = 0; i < t.length; i++) t[i] = 0xFF & arr[i];
    return t;
  }

  public static byte[] intsToBytes(int[] arr) {
    final byte[] ret = new byte[arr.length];
    // The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0. This inverts
    // unsignedBytesToInts only for inputs in 0..255.
    for (int i = 0; i < ret.length; i++) ret[i] = (byte) arr[i];
    return ret;
  }

  /** Sums the numbers in an array of ints. */
  public static long sumInts(int[] arr) {
    // Summing into a long keeps totals beyond the int range from wrapping.
    long ret = 0;
    for (int i = 0; i < arr.length; i++) ret += arr[i];
    return ret;
  }

  /** Sums the numbers in an array of doubles. */
  public static double sumDoubles(double[] arr) {
    double ret = 0;
    for (int i = 0; i < arr.length; i++) ret += arr[i];
    return ret;
  }

  public static double sumSquares(double[] arr) {
    double ret = 0;
    for (int i = 0; i < arr.length; i++) ret += arr[i] * arr[i];
    return ret;
  }

  public static float sumFloats(float[] arr) {
    float ret = 0;
    for (int i = 0; i < arr.length; i++) ret += arr[i];
    return ret;
  }

  /**
   * Returns an unsigned byte histogram for the values in {@code arr}. Values are assumed to be unsigned bytes (range: 0-255).
   */
  public static int[] byteHistogram(byte[] arr) {
    int[] hist = new int[256];
    int val;
    for (int i = 0; i < arr.length; i++) {
      // Masking maps negative bytes to bins 128..255 instead of a negative index.
      val = 0xFF & ((int) arr[i]);
      hist[val]++;
    }
    return hist;
  }

  public static int[] shortHistogram(short[] arr) {
    // One bin for each unsigned 16-bit value.
    int[] hist = new int[65536];
    int val;
    for (int i = 0; i < arr.length; i++) {
      val = 0xFFFF & ((int) arr[i]);
      hist[val]++;
    }
    return hist;
  }

  public static void reverseInPlace(int[] arr) {
    // The loop stops at the midpoint so pairs are not swapped back. The middle element of an
    // odd-length array stays in place.
    for (int i = 0, j = arr.length - 1; i < arr.length / 2; i++, j--) {
      int tmp = arr[j];
      arr[j] = arr[i];
      arr[i] = tmp;
    }
  }

  public static int[] reversedCopy(int[] arr) {
    final int[] ret = new int[arr.length];
    for (int i = 0, j = arr.length - 1; i < arr.length; i++, j--) ret[i] = arr[j];
    return ret;
  }

  public static void scatterObjects2D(Object[][] arr, int[] rows, int[] cols, Object[] vals) {
    for (int i = 0; i < rows.length; i++) arr[rows[i]][cols[i]] = vals[i];
  }

  public static void scatterDoubles2D(double[][] arr, int[] rows, int[] cols, double[] vals) {
    for (int i = 0; i < rows.length; i++) arr[rows[i]][cols[i]] = vals[i];
  }

  public static void scatterInts2D(int[][] arr, int[] rows, int[] cols, int[] vals) {
    for (int i = 0; i < rows.length; i++) arr[rows[i]][cols[i]] = vals[i];
  }

  /**
   * Puts the elements of a 1d array into specific locations within a 2d array. Locations are specified by parallel arrays of row indices and column indices.
   */
  public static void scatter2D(Object[] arr2d, int[] rows, int[] cols, Object arr1d) {
    switch (PrimitiveTypes.typeCode(arr1d)) {
      case PrimitiveTypes.DOUBLE_CODE:
        scatterDoubles2D((double[][]) arr2d, rows, cols, (double[]) arr1d);
        break;
      case PrimitiveTypes.INT_CODE:
        scatterInts2D((int[][]) arr2d, rows, cols, (int[]) arr1d);
        break;
      case PrimitiveTypes.OBJECT_CODE:
        scatterObjects2D((Object[][]) arr2d, rows, cols, (Object[]) arr1d);
        break;
      default:
        throw new Error("Unsupported type");
    }
  }

  /** Retuns an array of integers starting at zero and increasing by one each time. */
  public static int[] range(int n) {
    int[] ret = new int[n];
    for (int i = 0; i < n; i++) ret[i] = i;
    return ret;
  }

  /**
   * Finds elements of values within targets, returning the index of they found they element, or -1 if not found. Runs in time O(n*log(n)), where n is
   * {@code targets.length}.
   */
  public static int[] indexOfObjects(Object[] values, Object[] targets) {
    int[] ret = new int[values.length];
    // Targets are sorted once and each value is binary searched, so the cost is one sort plus log
    // n per value. The reassignment is local, so the caller's targets array keeps its order.
    int[] sortIdxs = Sorting.argsort(targets);
    targets = takeObjects(targets, sortIdxs);
    int idx;
    for (int i = 0; i < values.length; i++) {
      idx = Arrays.binarySearch(targets, values[i]);
      // sortIdxs maps a position in the sorted copy back to the original index. When targets holds
      // duplicates, binarySearch may land on any of them.
      ret[i] = idx >= 0 ? sortIdxs[idx] : -1;
    }
    return ret;
  }

  /**
   * Finds elements of values within targets, returning the index of they found they element, or -1 if not found. Runs in time O(n*log(n)), where n is
   * {@code targets.length}.
   */
  public static int[] indexOfDoubles(double[] values, double[] targets) {
    int[] ret = new int[values.length];
    int[] sortIdxs = Sorting.argsort(targets);
    targets = takeDoubles(targets, sortIdxs);
    int idx;
    for (int i = 0; i < values.length; i++) {
      idx = Arrays.binarySearch(targets, values[i]);
      ret[i] = idx >= 0 ? sortIdxs[idx] : -1;
    }
    return ret;
  }

  /**
   * Finds elements of values within targets, returning the index of they found they element, or -1 if not found. Runs in time O(n*log(n)), where n is
   * {@code targets.length}.
   */
  public static int[] indexOfInts(int[] values, int[] targets) {
    int[] ret = new int[values.length];
    int[] sortIdxs = Sorting.argsort(targets);
    targets = takeInts(targets, sortIdxs);
    int idx;
    for (int i = 0; i < values.length; i++) {
      idx = Arrays.binarySearch(targets, values[i]);
      ret[i] = idx >= 0 ? sortIdxs[idx] : -1;
    }
    return ret;
  }

  public static int[] indexOfElements(Object values, Object targets) {
    switch (PrimitiveTypes.typeCode(values)) {
      case PrimitiveTypes.DOUBLE_CODE:
        return indexOfDoubles((double[]) values, (double[]) targets);
      case PrimitiveTypes.INT_CODE:
        return indexOfInts((int[]) values, (int[]) targets);
      case PrimitiveTypes.OBJECT_CODE:
        return indexOfObjects((Object[]) values, (Object[]) targets);
      default:
        throw new Error("Unsupported type");
    }
  }

  public static Object concatenateArrays(Object[] arrays) {
    int sumLen = 0;
    for (int i = 0; i < arrays.length; i++) sumLen += Array.getLength(arrays[i]);
    // The result type comes from the first array, so arrays must be non-empty. A later array of an
    // incompatible type makes System.arraycopy throw.
    Object ret = Array.newInstance(arrays[0].getClass().getComponentType(), sumLen);
    int offset = 0;
    int len;
    for (int i = 0; i < arrays.length; i++) {
      len = Array.getLength(arrays[i]);
      System.arraycopy(arrays[i], 0, ret, offset, len);
      offset += len;
    }
    return ret;
  }

  public static double[] sliceDoubles(double[] arr, int offset, int len) {
    final double[] ret = new double[len];
    for (int i = 0; i < len; i++) ret[i] = arr[offset + i];
    return ret;
  }

  public static int[] sliceInts(int[] arr, int offset, int len) {
    final int[] ret = new int[len];
    for (int i = 0; i < len; i++) ret[i] = arr[offset + i];
    return ret;
  }

  public static boolean[] sliceBooleans(boolean[] arr, int offset, int len) {
    final boolean[] ret = new boolean[len];
    for (int i = 0; i < len; i++) ret[i] = arr[offset + i];
    return ret;
  }

  public static int[] uniqueIndices(Object arr) {
    if (Array.getLength(arr) == 0) return new int[0];
    if (PrimitiveTypes.typeCode(arr) == PrimitiveTypes.OBJECT_CODE) {
      final Object[] o = (Object[]) arr;
      // The capacity is only a sizing hint; the set grows as needed.
      final Set<Object> set = new HashSet<Object>(o.length / 3);
      for (int i = 0; i < o.length; i++) set.add(o[i]);
      final int[] ret = new int[set.size()];
      int j = 0;
      // set.remove returns true only the first time each distinct value is met, so ret keeps the
      // index of each value's first occurrence, in original order. Example: [a,b,a,c] gives
      // [0,1,3]. The loop stops early once every distinct value has been claimed.
      for (int i = 0; i < o.length && !set.isEmpty(); i++)
        if (set.remove(o[i])) ret[j++] = i;
      return ret;
    }
    int[] idxs = Sorting.argsort(arr);
    // Starts at 1 because the empty case has already returned and index 0 always begins a run.
    // Each change between neighbours in sorted order starts a new run of equal values. This needs
    // argsort and comparatorFor to agree on ordering.
    int nUnique = 1;
    final Sorting.IndexComparator cmp = Sorting.comparatorFor(arr);
    for (int i = 1; i < idxs.length; i++) if (cmp.compare(idxs[i - 1], idxs[i]) != 0) nUnique++;
    int[] uniqIdxs = new int[nUnique];
    uniqIdxs[0] = idxs[0];
    int nxt = 1;
    // Keeps the first index of each run in sorted order, so here the result is ordered by value,
    // not by position.
    for (int i = 1; i < idxs.length; i++) if (cmp.compare(idxs[i - 1], idxs[i]) != 0) uniqIdxs[nxt++] = idxs[i];
    return uniqIdxs;
  }

  public static double[] divideElementwise(double[] arr, double[] divisors) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] / divisors[i];
    return ret;
  }

  public static double[] multiplyElementwise(double[] arr, double[] factors) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] * factors[i];
    return ret;
  }

  public static double[] addElementwise(double[] arr, double[] addends) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] + addends[i];
    return ret;
  }

  public static void addInPlace(double[] arr, double[] addends) {
    for (int i = 0; i < arr.length; i++) arr[i] += addends[i];
  }

  public static double[] subtractElementwise(double[] arr, double[] subtrahends) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] - subtrahends[i];
    return ret;
  }

  public static void subtractInPlace(double[] arr, double[] subtrahends) {
    for (int i = 0; i < arr.length; i++) arr[i] -= subtrahends[i];
  }

  public static double[] divideByScalar(double[] arr, double divisor) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] / divisor;
    return ret;
  }

  public static double[] multiplyByScalar(double[] arr, double factor) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] * factor;
    return ret;
  }

  public static double[] addScalar(double[] arr, double addend) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] + addend;
    return ret;
  }

  public static double[] subtractScalar(double[] arr, double subtrahend) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] - subtrahend;
    return ret;
  }

  public static float[] subtractFloatScalar(float[] arr, float subtrahend) {
    final float[] ret = new float[arr.length];
    for (int i = 0; i < ret.length; i++) ret[i] = arr[i] - subtrahend;
    return ret;
  }

  /** Calculates the natural logarithm of every element in the input. */
  public static double[] logElements(double[] arr) {
    final double[] ret = new double[arr.length];
    for (int i = 0; i < arr.length; i++) ret[i] = Math.log(arr[i]);
    return ret;
  }

  /** Builds a length n+1 array where position 0 is 0 and position j is arr[0]+...+arr[j-1], in other words, the sum of all elements up to j */
  public static double[] cumulativeSum(double[] arr) {
    // The sum of arr[a..b) is sums[b] - sums[a]. Example: [1,2,3] gives [0,1,3,6].
    double[] sums = new double[arr.length + 1];
    sums[0] = 0;
    for (int i = 0; i < arr.length; i++) sums[i + 1] = arr[i] + sums[i];
    return sums;
  }

  /**
   * Fills the array 'arr' with 'fill'. If arr is a two dimensional array, every row is filled with 'fill'.
   */
  public static void fillArray(Object[] arr, Object fill) {
    if (!arr.getClass().getComponentType().isArray()) {
      Arrays.fill(arr, fill);
      return;
    }
    if (arr.length <= 0) return;
    // Every row is filled by the type of the first row. The numeric cases convert through Number,
    // so an Integer fill can fill double rows. The boolean, byte and char cases need the exact
    // wrapper type or the cast fails. Other type codes are silently skipped.
    int type = PrimitiveTypes.typeCode(arr[0]);
    for (int i = 0; i < arr.length; i++) {
      switch (type) {
        case PrimitiveTypes.BOOLEAN_CODE:
          Arrays.fill((boolean[]) arr[i], (Boolean) fill);
          break;
        case PrimitiveTypes.BYTE_CODE:
          Arrays.fill((byte[]) arr[i], (Byte) fill);
          break;
        case PrimitiveTypes.CHAR_CODE:
          Arrays.fill((char[]) arr[i], (Character) fill);
          break;
        case PrimitiveTypes.DOUBLE_CODE:
          Arrays.fill((double[]) arr[i], ((Number) fill).doubleValue());
          break;
        case PrimitiveTypes.FLOAT_CODE:
          Arrays.fill((float[]) arr[i], ((Number) fill).floatValue());
          break;
        case PrimitiveTypes.INT_CODE:
          Arrays.fill((int[]) arr[i], ((Number) fill).intValue());
          break;
        case PrimitiveTypes.LONG_CODE:
          Arrays.fill((long[]) arr[i], ((Number) fill).longValue());
          break;
        case PrimitiveTypes.SHORT_CODE:
          Arrays.fill((short[]) arr[i], ((Number) fill).shortValue());
          break;
        case PrimitiveTypes.OBJECT_CODE:
          Arrays.fill((Object[]) arr[i], fill);
          break;
      }
    }
  }

  public static <T> int indexOf(T[] arr, T val) {
    // Null is handled separately so equals is never called on a null value.
    if (val == null) {
      for (int i = 0; i < arr.length; i++) if (arr[i] == null) return i;
    } else for (int i = 0; i < arr.length; i++) if (val.equals(arr[i])) return i;
    return -1;
  }

  public static int indexOfInt(int[] arr, int val) {
    for (int i = 0; i < arr.length; i++) if (val == arr[i]) return i;
    return -1;
  }

  public static boolean containsInt(int[] arr, int val) {
    for (int i = 0; i < arr.length; i++) if (arr[i] == val) return true;
    return false;
  }

  /**
   * Change of base: log2(x) = ln(x) / ln(2), so 8 maps to 3 up to rounding.
   */
  private static double logOfTwo = Math.log(2);

  /** Calculates base 2 log of every element in the input. */
  public static double[] log2Elements(double[] src) {
    final double[] ret = new double[src.length];
    for (int i = 0; i < ret.length; i++) ret[i] = Math.log(src[i]) / logOfTwo;
    return ret;
  }

  /** Calculates base 2 log of every element in the input. */
  public static void log2InPlace(double[] arr) {
    for (int i = 0; i < arr.length; i++) arr[i] = Math.log(arr[i]) / logOfTwo;
  }

  public static double[] selectDoubles(double[] arr, boolean[] use) {
    final double[] ret = new double[countTrue(use)];
    // The result is sized by the number of true entries, and the while loop skips false ones. arr
    // is read only at positions where use is true.
    for (int useI = 0, retI = 0; retI < ret.length; retI++) {
      while (!use[useI]) useI++;
      ret[retI] = arr[useI++];
    }
    return ret;
  }

  public static float[] selectFloats(float[] arr, boolean[] use) {
    final float[] ret = new float[countTrue(use)];
    for (int useI = 0, retI = 0; retI < ret.length; retI++) {
      while (!use[useI]) useI++;
      ret[retI] = arr[useI++];
    }
    return ret;
  }

  public static <T> T[] selectObjects(T[] arr, boolean[] use) {
    final Object[] ret = newArrayLike(arr, countTrue(use));
    for (int useI = 0, retI = 0; retI < ret.length; retI++) {
      while (!use[useI]) useI++;
      ret[retI] = arr[useI++];
    }
    return (T[]) ret;
  }

  public static double[] maskDoubles(double[] arr, boolean[] use, double mask) {
    final double[] ret = new double[use.length];
    // This is the reverse of selectDoubles. arr holds only the kept values, packed, and they are
    // spread back over use.length slots with mask in the false ones. Example: use [T,F,T], arr
    // [5,7], mask NaN gives [5,NaN,7].
    for (int arrI = 0, retI = 0; retI < ret.length; retI++) ret[retI] = use[retI] ? arr[arrI++] : mask;
    return ret;
  }

  public static boolean[] nonNaNMask(double[] arr) {
    boolean[] use = new boolean[arr.length];
    // Each entry is true exactly where Numbers.isFinite accepts the value.
    for (int i = 0; i < use.length; i++) use[i] = Numbers.isFinite(arr[i]);
    return use;
  }

  public static boolean[] nonNaNMaskFloat(float[] arr) {
    boolean[] use = new boolean[arr.length];
    for (int i = 0; i < use.length; i++) use[i] = Numbers.isFinite(arr[i]);
    return use;
  }

  public static double[] dropNaNDoubles(double[] arr) {
    return selectDoubles(arr, nonNaNMask(arr));
  }

  public static float[] dropNaNFloats(float[] arr) {
    return selectFloats(arr, nonNaNMaskFloat(arr));
  }

  public static boolean[] andMasks(boolean[] mask1, boolean[] mask2) {
    boolean[] ret = new boolean[mask1.length];
    for (int i = 0; i < ret.length; i++) ret[i] = mask1[i] && mask2[i];
    return ret;
  }

  public static int countTrue(boolean[] mask) {
    int n = 0;
    for (int i = 0; i < mask.length; i++) if (mask[i]) n++;
    return n;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] repeatObject(T obj, int times) {
    // The array's element type is obj's runtime class, not T. Storing an object of another class
    // into it later throws ArrayStoreException, and a null obj throws at getClass.
    final T[] ret = (T[]) (Object[]) Array.newInstance(obj.getClass(), times);
    Arrays.fill(ret, obj);
    return ret;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] newArrayLike(T[] arr, int len) {
    return (T[]) (Object[]) Array.newInstance(arr.getClass().getComponentType(), len);
  }

  public static double mean(double[] arr) {
    final double s = sumDoubles(arr), len = arr.length;
    // An empty array gives 0/0, which is NaN.
    return s / len;
  }

  /** A variant of {@code mean()} that ignores any non-numeric values (NaN, +Infinity, and -Infinity). */
  public static double meanIgnoringNaN(double[] arr) {
    double s = 0, len = 0;
    for (double idx : arr)
      if (Numbers.isFinite(idx)) {
        s += idx;
        len++;
      }
    // With no finite entries this is 0/0, which is NaN.
    return s / len;
  }

  /** A variant of {@code mean()} that ignores any non-numeric values (NaN, +Infinity, and -Infinity). */
  public static float meanIgnoringNaNFloat(float[] arr) {
    // The sum is accumulated in double to limit rounding over many floats, and narrowed only at
    // the end.
    double s = 0;
    double len = 0;
    for (float obj : arr)
      if (Numbers.isFinite(obj)) {
        s += obj;
        len++;
      }
    return (float) (s / len);
  }

  public static float medianFloat(float[] arr) {
    arr = dropNaNFloats(arr);
    if (arr.length == 0) return Float.NaN;
    Arrays.sort(arr);
    // dropNaNFloats returns a new array, so sorting never reorders the caller's data. Example:
    // [3,1,2,4] sorts to [1,2,3,4], giving (3+2)/2 = 2.5. An input with nothing left after
    // filtering gives NaN.
    return arr.length % 2 == 0 ? (arr[(arr.length / 2)] + arr[(arr.length / 2) - 1]) / 2 : arr[arr.length / 2];
  }

  public static double median(double[] arr) {
    arr = dropNaNDoubles(arr);
    if (arr.length == 0) return Double.NaN;
    Arrays.sort(arr);
    return arr.length % 2 == 0 ? (arr[(arr.length / 2)] + arr[(arr.length / 2) - 1]) / 2 : arr[arr.length / 2];
  }

  public static double[] nanArray(int len) {
    final double[] ret = new double[len];
    Arrays.fill(ret, Double.NaN);
    return ret;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] flatten(T[][] arr) {
    int len = 0;
    for (int i = 0; i < arr.length; i++) len += arr[i].length;
    // Two getComponentType calls give the element type, e.g. String for a String[][].
    final Object[] ret = (Object[]) Array.newInstance(arr.getClass().getComponentType().getComponentType(), len);
    int offset = 0;
    for (Object[] elements : arr) {
      System.arraycopy(elements, 0, ret, offset, elements.length);
      offset += elements.length;
    }
    return (T[]) ret;
  }

  public static void shuffleFloats(float[] arr, Random r) {
    // Fisher-Yates shuffle. nextInt(i + 1) includes i itself, so an element may stay where it is,
    // which each arrangement needs to be equally likely.
    for (int i = arr.length - 1, swapIdx; i > 0; i--) {
      swapIdx = r.nextInt(i + 1);
      float tmp = arr[swapIdx];
      arr[swapIdx] = arr[i];
      arr[i] = tmp;
    }
  }

  public static void shuffleDoubles(double[] arr, Random r) {
    for (int i = arr.length - 1, swapIdx; i > 0; i--) {
      swapIdx = r.nextInt(i + 1);
      double tmp = arr[swapIdx];
      arr[swapIdx] = arr[i];
      arr[i] = tmp;
    }
  }

  /** Shuffles all elements of {@code arr} in the range [fromIdx, toIdx). */
  public static void shuffleRangeInts(int[] arr, int fromIdx, int toIdx, Random r) {
    for (int i = (toIdx - 1), swapIdx; i > fromIdx; i--) {
      // The bound picks from fromIdx to i inclusive. Example: fromIdx 2 and i 5 gives nextInt(4),
      // so swapIdx is 2..5.
      swapIdx = fromIdx + r.nextInt((i + 1) - fromIdx);
      int tmp = arr[swapIdx];
      arr[swapIdx] = arr[i];
      arr[i] = tmp;
    }
  }

  public static int[] unboxInts(Integer[] integers) {
    int[] ret = new int[integers.length];
    for (int i = 0; i < ret.length; i++) ret[i] = integers[i];
    return ret;
  }

  public static <T extends Collection<Integer>> int[] collectionToInts(T coll) {
    int[] ret = new int[coll.size()];
    int i = 0;
    for (Integer integer : coll) ret[i++] = integer;
    return ret;
  }

  public static float[] toFloats(double[] arr) {
    if (arr == null) return null;
    float[] ret = new float[arr.length];
    for (int i = 0; i < arr.length; i++) ret[i] = (float) arr[i];
    return ret;
  }

  public static double[] toDoubles(float[] arr) {
    if (arr == null) return null;
    double[] ret = new double[arr.length];
    for (int i = 0; i < arr.length; i++) ret[i] = arr[i];
    return ret;
  }

  public static double[] toDoubles(int[] arr) {
    if (arr == null) return null;
    double[] ret = new double[arr.length];
    for (int i = 0; i < arr.length; i++) ret[i] = arr[i];
    return ret;
  }

  public static double[] runningMedian(double[] vals, int localSize) {
    double[] medians = new double[vals.length];
    int radius = localSize / 2;
    // Only window centres from radius to hi - 1 get their own median. Example: localSize 5 gives
    // radius 2, and with 10 values hi is 10 - 3 + 1 = 8, so centres 2..7 are computed from windows
    // starting at i - 2.
    int hi = medians.length - (localSize - radius) + 1;
    double[] buff = new double[localSize];
    boolean odd = localSize % 2 == 1;
    for (int i = radius; i < hi; i++) {
      // The window is copied into buff before sorting, so vals itself is never reordered. buff is
      // reused across iterations.
      System.arraycopy(vals, i - radius, buff, 0, localSize);
      Arrays.sort(buff);
      // An odd window takes its middle element. An even window averages the two middle elements,
      // so localSize 4 with sorted window [1,2,4,9] gives (2+4)/2 = 3.
      if (odd) medians[i] = buff[radius];
      else medians[i] = (buff[radius - 1] + buff[radius]) / 2;
    }
    // Positions before the first computed centre repeat its median, and positions from hi on
    // repeat the last one, so every output slot is filled.
    for (int i = radius - 1; i >= 0; i--) medians[i] = medians[radius];
    for (int i = hi; i < medians.length; i++) medians[i] = medians[hi - 1];
    return medians;
  }

  public static void writeTable(Object[][] strCols, double[][] dblCols, String saveFp) {
    PrintStream ps = null;
    try {
      ps = new PrintStream(new FileOutputStream(saveFp));
      // The row count comes from the first string column, so every column needs at least that many
      // entries. Each row holds the string columns, then the double columns, tab-separated.
      int nRows = strCols[0].length;
      for (int i = 0; i < strCols[0].length; i++) {
        StringBuilder sb = new StringBuilder(strCols[0][i].toString());
        for (int j = 1; j < strCols.length; j++) sb.append("\t").append(strCols[j][i]);
        for (int j = 0; j < dblCols.length; j++) sb.append("\t").append(dblCols[j][i]);
        ps.println(sb.toString());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      if (ps != null) ps.close();
    }
  }

}
