package bd.nexus.ui.dynamed;

/**
 * Implementation of probes for dynamic probe layer.
 * <p>
 * This implementation uses arrays.
 */
class ProbeData {
  /** Should the start and end overrides be used. */
  final boolean enabled;

  /** User-defined start position. */
  final double startPosition;

  /** User-defined end position. */
  final double endPosition;

  /** Probe count. */
  final int count;

  /** Probe starts. */
  final int[] starts;

  /** Probe center positions. */
  final int[] positions;

  /** Probe ends. */
  final int[] ends;

  /** Probe values. */
  final float[] values;

  /** Color index. */
  final int colorIndex;

  /**
   * Immutable constructor.
   * 
   * @param enabled whether to override positions
   * @param startPosition user-defined start position
   * @param endPosition user-defined end position
   * @param count number of probes
   * @param starts starts
   * @param positions positions
   * @param ends ends
   * @param values values
   * @param colorIndex color index
   */
  ProbeData(boolean enabled, double startPosition, double endPosition, int count, int[] starts, int[] positions, int[] ends, float[] values, int colorIndex) {
    // Fields are stored as given, and the arrays are shared with the caller. ProbeBuilder.build
    // checks that the array lengths match count; this constructor does not, and readers index up
    // to count.
    this.enabled = enabled;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.count = count;
    this.starts = starts;
    this.positions = positions;
    this.ends = ends;
    this.values = values;
    this.colorIndex = colorIndex;
  }
}
