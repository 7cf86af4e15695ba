/*
 * Immutable ASCAT analysis settings set once in the constructor; purity is kept only in folded
 * form.
 */
package nexus.ascat;

/**
 * A simple holder class, storing parameters for ASCAT analysis.
 *
 */
public class AscatParameters {
    public final double sampleScale;
    public final double foldedPurity;
    public final double shapeParameter;
    public final double scaleParameter;
    public final int ploidy;
    public final int gridSize;

    public AscatParameters(final double purity, final double scaleParameter, final double shapeParameter,
            final int gridSize, final int ploidy, double sampleScale) {
        // Folds purity onto its smaller side of one half: 0.7 gives min(0.7, 0.3) = 0.3, while 0.2
        // stays 0.2.
        this.foldedPurity = Math.min(purity, 1 - purity);
        this.scaleParameter = scaleParameter;
        this.shapeParameter = shapeParameter;
        this.gridSize = gridSize;
        this.ploidy = ploidy;
        this.sampleScale = sampleScale;
    }
}
