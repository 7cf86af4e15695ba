package bd.nexus.ui.dynamed;

import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.model.RegionList;
import app.util.DoubleList;
import app.util.FloatList;

import java.awt.Color;

/**
 * Builder class for probe data.
 */
class ProbeBuilder {
  /** Empty list of integer ends. */
  private static final int[] EMPTY_INTS = new int[0];

  /** Empty list of float values. */
  private static final float[] EMPTY_FLOATS = new float[0];

  /** Should the start and end overrides be used. */
  private boolean enabled;

  /** User-defined start position. */
  private double startPosition;

  /** User-defined end position. */
  private double endPosition;

  /** Probe count. */
  private int count;

  /** Probe starts. */
  private int[] starts;

  /** Probe center positions. */
  private int[] positions;

  /** Probe ends. */
  private int[] ends;

  /** Probe values. */
  private float[] values;

  /** Probe lengths; when set, ends and centers follow from the starts. */
  private int[] lengths;

  /** Color index. */
  private int colorIndex;

  /**
   * Constructor.
   */
  ProbeBuilder() {
    this.enabled = false;
    this.startPosition = 0;
    // Defaults: no override and empty arrays, so build() succeeds with zero probes; endPosition is
    // only read once range() has turned the override on.
    this.endPosition = Double.MAX_VALUE;
    this.count = 0;
    this.starts = EMPTY_INTS;
    this.positions = EMPTY_INTS;
    this.ends = EMPTY_INTS;
    this.values = EMPTY_FLOATS;
    this.colorIndex = 0;
  }

  /**
   * Override start and end positions for probes.
   * 
   * @param start new starting position
   * @param end new ending position
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder range(double start, double end) {
    // Setting a range also turns the override on; nothing turns it off again.
    this.startPosition = start;
    this.endPosition = end;
    this.enabled = true;
    return this;
  }

  /**
   * Set start positions.
   * 
   * @param s start position of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder setStarts(int[] s) {
    // Each setter overwrites count with its own length, so the last call decides it, and build()
    // rejects any array of a different length. Arrays are stored, not copied.
    this.starts = s;
    this.count = s.length;
    return this;
  }

  /**
   * Set center positions.
   * 
   * @param p center positions of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder setPositions(int[] p) {
    this.positions = p;
    this.count = p.length;
    return this;
  }

  /**
   * Set end positions.
   * 
   * @param e end positions of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder setEnds(int[] e) {
    this.ends = e;
    this.count = e.length;
    return this;
  }

  /**
   * Set probe lengths; ends and centers are worked out from the starts when the data is built.
   * 
   * @param l lengths of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder lengths(int[] l) {
    this.lengths = l;
    this.count = l.length;
    return this;
  }

  /**
   * Set probe ranks as the probe values.
   * 
   * @param r ranks of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder ranks(int[] r) {
    this.values = new float[r.length];
    for (int i = 0; i < r.length; i++) {
      this.values[i] = r[i];
    }
    this.count = r.length;
    return this;
  }

  /**
   * Colors of the probes. The layer draws them through its color map, at the row given by the
   * color index, so the builder keeps none of its own.
   * 
   * @param c colors of array, may be null
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder colors(Color[] c) {
    return this;
  }

  /**
   * Set probe values.
   * 
   * @param v probe values of array
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder setValues(float[] v) {
    this.values = v;
    this.count = v.length;
    return this;
  }

  /**
   * Set all data from a region list.
   * 
   * @param regions regions
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder fromRegions(RegionList<ArrayValue> regions) {
    int len = regions.size();
    this.starts = new int[len];
    this.positions = new int[len];
    this.ends = new int[len];
    this.values = new float[len];
    this.count = len;

    for (int i = 0; i < len; i++) {
      Region r = regions.get(i);

      this.starts[i] = (int) r.getStart();
      this.positions[i] = (int) r.getMidpoint();
      this.ends[i] = (int) r.getEnd();
      // A region whose value is not an ArrayValue throws ClassCastException here.
      this.values[i] = (float) ((ArrayValue) r.getValue()).value;
    }

    return this;
  }

  /**
   * Set starts, positions and ends from a double list.
   * 
   * @param i positions
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder fromDoubleList(DoubleList i) {
    int len = i.size();
    this.starts = new int[len];
    this.positions = new int[len];
    this.ends = new int[len];
    this.count = len;

    for (int j = 0; j < len; j++) {
      // Each double is rounded to the nearest int and used as start, center and end, so every
      // probe is a single point; e.g. 12.5 becomes 13. Values must still be set separately.
      int x = (int) Math.round(i.get(j).doubleValue());
      this.starts[j] = x;
      this.positions[j] = x;
      this.ends[j] = x;
    }

    return this;
  }

  /**
   * Get all data from a float list.
   * 
   * @param fl values
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder fromFloatList(FloatList fl) {
    // Only values are set, and count now follows their length.
    this.values = fl.copyData();
    this.count = this.values.length;
    return this;
  }

  /**
   * Set the color index for this probe data pack.
   * 
   * @param index color index
   * @return <i>this</i> builder for chaining
   */
  ProbeBuilder setColorIndex(int index) {
    this.colorIndex = index;
    return this;
  }

  /**
   * Construct the probe data pack from data set in this builder.
   * 
   * @return probe data (immutable)
   */
  ProbeData build() {
    if (this.lengths != null) {
      this.ends = new int[this.count];
      this.positions = new int[this.count];
      for (int i = 0; i < this.count; i++) {
        this.ends[i] = this.starts[i] + this.lengths[i];
        this.positions[i] = this.starts[i] + this.lengths[i] / 2;
      }
    }
    // All four arrays must match the count last set, or the data is refused.
    if ((this.starts.length != this.count)
        || (this.positions.length != this.count)
        || (this.ends.length != this.count)
        || (this.values.length != this.count)) {
      throw new IllegalStateException("nProbes mismatch");
    }

    // The arrays are handed on without copying.
    return new ProbeData(this.enabled, this.startPosition, this.endPosition, this.count, this.starts, this.positions, this.ends, this.values, this.colorIndex);
  }

}
