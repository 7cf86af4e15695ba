package app.ui.widget;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A panel that collects a stacked sequence of JSplitPane panels
 */
public class StackedSplitPanel extends JPanel
{
	private JComponent current;
	private int count = 0;

	public StackedSplitPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/**
	 * Adds the given component to the stack
	 */
	public void addComponent(JComponent component)
	{
		// The first component is added directly, without a split.
		if (count == 0) {
			// first component, just display by itself
			current = component;
			count = 1;
			add(component);
		} else {
			// Each new component goes below a new vertical split, with the whole previous stack
			// above it.
			removeAll();
			JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, current, component);
			count++;
			// The stack above gets 1 - 1/n of the space. With the third component that is 2/3
			// above and 1/3 for the new one.
			pane.setResizeWeight(1 - 1. / count);
			pane.setDividerLocation(1 - 1. / count);
			current = pane;
			pane.setBorder(BorderFactory.createEmptyBorder());
			add(pane);
			repaint();
		}
	}

	/**
	 * Sets the weight of new components. Set to 1 to dedicate all new space to new components. Set to 0
	 * to give it to the earlier components.
	 */
	public void setDividerWeight(double weight)
	{
		// Only the outermost split changes. This has no effect with fewer than two components.
		if (current instanceof JSplitPane) {
			JSplitPane pane = (JSplitPane) current;
			pane.setResizeWeight(1 - weight);
		}
	}
}
