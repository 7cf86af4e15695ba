/*
 * Comparison view that uses an anonymous ComboPositionHandler with no overrides and passes its
 * zoom and scroll models straight to the superclass.
 */
package bd.nexus.ui.comparison;

import app.ui.BoundedDoubleModel;

public class ComparisonGraph extends AbstractComparisonView {

    public ComparisonGraph(ComparisonSelector selector, BoundedDoubleModel zoomModel, BoundedDoubleModel scrollModel) {
        super(selector, zoomModel, scrollModel);
    }

    @Override
    protected PositionHandler createPositionHandler() {
        return new ComboPositionHandler() {
        };
    }

}
