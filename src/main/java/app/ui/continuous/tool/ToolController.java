package app.ui.continuous.tool;

import chart.ui.continuous.ChartElement;
import chart.ui.continuous.StateManager;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.event.TransformedMouseListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A controller that forwards transformed mouse events to the default tool and
 * manages a set of actions for switching between tools.
 */
public class ToolController
	implements TransformedMouseListener
{
	/**
	 * Starts as a NullTool, and the constructor makes it the default too, so events have a no-op
	 * target before any action is chosen.
	 */
	Tool currentTool = new NullTool();
	Tool defaultTool;
	StateManager stateManager = new StateManager();
	/**
	 * Maps each action's label or name to its ToolAction. A later action with the same label
	 * replaces the earlier entry.
	 */
	Map actions;
	Component component;
	boolean dragging = false;
	int counter = 0;

	/**
	 * ToolController constructor.
	 */
	public ToolController(Component component)
	{
		this.actions = new HashMap();
		this.component = component;
		this.defaultTool = this.currentTool;
	}

	/**
	 * Creates a new action associated with the given tool and label.
	 * 
	 * @param tool
	 * @param label
	 * @return the new action
	 */
	public ToolAction createAction(Tool tool, String label)
	{
		ToolAction action = new ToolAction(tool, label);
		actions.put(label, action);
		return action;
	}

	/**
	 * Creates a new icon action associated with the given tool.
	 * 
	 * @param tool
	 * @param name
	 * @param icon
	 * @param selectedIcon
	 * @return the new action
	 */
	public ToolAction createIconAction(Tool tool, String name, Icon icon,
			Icon selectedIcon)
	{
		ToolAction action = new ToolAction(tool, name, icon, selectedIcon);
		actions.put(name, action);
		return action;
	}

	/**
	 * Returns the action associated with the given label.
	 * 
	 * @param label
	 * @return the action, or null
	 */
	public ToolAction getAction(String label)
	{
		return (ToolAction)actions.get(label);
	}

	/**
	 * Returns the tool associated with the given label.
	 * 
	 * @param label
	 * @return the tool, or null
	 */
	public Tool getTool(String label)
	{
		ToolAction action = this.getAction(label);
		return (action != null ? action.getTool() : null);
	}

	/**
	 * Resets default tool to the current tool.
	 */
	private void resetDefault()
	{
		// Called on delegated press or drag. From then on, mouse events go to the tool last chosen
		// through an action.
		if (this.currentTool != this.defaultTool)
			this.defaultTool = this.currentTool;
	}

	/**
	 * Sets the current tool to the given tool.
	 * @param tool
	 */
	private void setTool(Tool tool)
	{
		// The old tool is deactivated before the new one is activated. The cursor is checked while
		// currentTool is still the old tool.
		if (this.currentTool != null)
			this.currentTool.deactivate();

		// only change cursor if current tool is default.
		if (this.currentTool == this.defaultTool)
			this.component.setCursor(tool.getCursor());
		this.currentTool = tool;
		this.stateManager.setLayer(tool.getState());
		this.currentTool.activate();
	}

	/**
	 * Handler for mouse release event. This method simply passes this event to the default
	 * tool.
	 * @param e
	 */
	@Override
	public void onRelease(TransformedMouseEvent e)
	{
		this.dragging = false;
		this.updateCursor();
		// Plain mouse events go to defaultTool, not currentTool. After an action switches tools,
		// the old default keeps getting them until a delegated press or drag calls resetDefault.
		this.defaultTool.onRelease(e);
	}

	/**
	 * Handler for mouse drag event. This method simply passes this event to the default
	 * tool.
	 * @param e
	 */
	@Override
	public void onDrag(TransformedMouseEvent e)
	{
		this.dragging = true;
		this.updateCursor();
		this.defaultTool.onDrag(e);
	}

	/**
	 * Handler for mouse click event. Passes the event to the default tool.
	 * @param e
	 */
	@Override
	public void onClick(TransformedMouseEvent e)
	{
		this.updateCursor();
		this.defaultTool.onClick(e);
	}

	/**
	 * Passes the delegated release event to the default tool.
	 * @param e
	 */
	@Override
	public void onDelegateRelease(TransformedMouseEvent e)
	{
		this.defaultTool.onDelegateRelease(e);
	}

	/**
	 * Handler for mouse press event. This method simply passes this event to the default
	 * tool.
	 * @param e
	 */
	@Override
	public void onPress(TransformedMouseEvent e)
	{
		this.dragging = true;
		this.updateCursor();
		this.defaultTool.onPress(e);
	}

	/**
	 * Passes the delegated drag event to the default tool, then resets the
	 * default tool to the current tool.
	 * @param e
	 */
	@Override
	public void onDelegateDrag(TransformedMouseEvent e)
	{
		// The delegated drag reaches the old default before resetDefault switches it. In
		// onDelegatePress the switch happens first, so the press reaches the new tool.
		this.defaultTool.onDelegateDrag(e);
		this.dragging = false;
		this.updateCursor();
		this.resetDefault();
	}

	/**
	 * Resets the default tool to the current tool and passes the delegated
	 * press event to it.
	 * @param e
	 */
	@Override
	public void onDelegatePress(TransformedMouseEvent e)
	{
		this.dragging = false;
		this.resetDefault();
		this.updateCursor();
		this.defaultTool.onDelegatePress(e);
	}

	/**
	 * Sets the component's cursor to the cursor of the default tool.
	 */
	private void updateCursor()
	{
		// The cursor always follows the default tool, so a newly chosen tool's cursor appears only
		// once it becomes the default.
		this.component.setCursor(this.defaultTool.getCursor());
	}

	public Component getComponent()
	{
		return this.component;
	}

	/**
	 * The tool that mouse events go to when no other tool is chosen.
	 */
	public Tool getDefaultTool()
	{
		return this.defaultTool;
	}

	/**
	 * Returns a reference to this controller's state manager.
	 * @return the state manager
	 */
	public ChartElement getStateManager()
	{
		return this.stateManager;
	}

    /**
     * Removes all property change listeners from the actions, clears the actions
     * and releases the component.
     */
    public void clear()
    {
    	// Listeners are taken off each action before the map is emptied. After this the component
    	// is null, so later events or tool switches would have no component to set a cursor on.
    	Set names = this.actions.keySet();
    	if (names != null && !names.isEmpty())
    		for (Iterator n = names.iterator(); n.hasNext();)
    		{
    			ToolAction action = this.getAction((String)n.next());
    			PropertyChangeListener[] changeListeners =
    				action.getPropertyChangeListeners();
    			if (changeListeners != null)
    				for (int i = 0; i < changeListeners.length; i++)
    					action.removePropertyChangeListener(changeListeners[i]);
    		}
    	this.actions.clear();
        this.component = null;
    }

	///////////////////////////////////////////////////////////////
	// Action wrapper class
	///////////////////////////////////////////////////////////////

	/**
	 * Tool action class.
	 */
	public class ToolAction extends AbstractAction
	{
		private Tool tool;

		/**
		 * Constructor for ToolController action.
		 * @param tool
		 * @param name
		 */
		private ToolAction(Tool tool, String name)
		{
			super(name);
			this.tool = tool;
		}

		/**
		 * Constructor for ToolController action. The selected icon is not used.
		 * @param tool
		 * @param name
		 * @param icon
		 * @param selectedIcon
		 */
		private ToolAction(Tool tool, String name, Icon icon, Icon selectedIcon)
		{
			super(name, icon);
			this.tool = tool;
		}

		/**
		 * Sets the current tool to the tool associated with this action.
		 * @param e
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			setTool(this.tool);
		}

		/**
		 * Returns the tool associated with this action.
		 * @return the tool
		 */
		public Tool getTool()
		{
			return this.tool;
		}
	}
}
