/*
 * Comparison view that hands its selector and two bounded double models to the base view and uses
 * an empty no-op position handler.
 */
package bd.nexus.ui.comparison;

import app.ui.BoundedDoubleModel;

public class GenomePanel extends AbstractComparisonView {

	public GenomePanel(ComparisonSelector selector, BoundedDoubleModel pModel,
			BoundedDoubleModel dModel) {
		super(selector, pModel, dModel);
	}

	@Override
	protected PositionHandler createPositionHandler() {
		return new NoOpPositionHandler() {
		};
	}
}
