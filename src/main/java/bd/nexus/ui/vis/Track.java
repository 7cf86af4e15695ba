/*
 * A chart element whose label can also be set.
 */
package bd.nexus.ui.vis;

import chart.ui.continuous.ChartElement;

public interface Track extends ChartElement, LabelSetter {

}
