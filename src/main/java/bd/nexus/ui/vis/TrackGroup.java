/*
 * Groups keyed tracks into one selectable view that is itself a track; setting its label relabels
 * every child.
 */
package bd.nexus.ui.vis;

import chart.ui.continuous.SelectableView;

import java.util.Map;

public class TrackGroup<T> extends SelectableView<T, Track> implements Track {

	public TrackGroup(Map<T, Track> subViews, String label) {
		super(subViews);

		setLabel(label);
	}

	@Override
	public void setLabel(String label) {
		for (Track t : views.values()) {
			t.setLabel(label);
		}
	}
}
