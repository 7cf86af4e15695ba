package bd.nexus.ui.dynamed;

/**
 * Result of rendering one column: a dot and an optional shape mark.
 */
class RenderResult {
  /** Dot representing the dominant symbol. */
  final DotMark mark;

  /** Optional shape mark. */
  final ShapeMark annotation;

  /**
   * Constructor.
   * 
   * @param mark optional mark
   * @param annotation optional shape mark
   */
  RenderResult(DotMark mark, ShapeMark annotation) {
    // Either field may be null: buildMarks stores a null dot as-is and skips a null shape.
    this.mark = mark;
    this.annotation = annotation;
  }
}
