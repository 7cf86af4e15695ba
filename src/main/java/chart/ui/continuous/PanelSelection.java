/*
 * Keeps the models of a panel chooser in the order addModel receives them. The selected set is
 * shared with whoever passed it in, so a change made through either reference is seen by both.
 */
package chart.ui.continuous;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The models of the panels a CardPanel can show, in the order they were added, with the set of
 * those selected. The flags tell whether the choice is offered as buttons and whether more than
 * one panel may be selected at a time.
 */
public class PanelSelection {
	/**
	 * Only addModel changes this list, and it only appends.
	 */
	private final List<RangeSeries> models = new ArrayList<RangeSeries>();
	/**
	 * The same set object the caller gave, so it may change outside this class.
	 */
	private final Set<Object> selected;
	private final boolean buttonsVisible;
	private final boolean multiSelect;

	/**
	 * The given set is kept, not copied, and holds the selected models.
	 */
	public PanelSelection(Set<Object> selected, boolean buttonsVisible, boolean multiSelect) {
		this.selected = selected;
		this.buttonsVisible = buttonsVisible;
		this.multiSelect = multiSelect;
	}

	/**
	 * Adds the model of a newly added panel. A model added twice is listed twice.
	 */
	public void addModel(RangeSeries model) {
		models.add(model);
	}
}
