package app.ui.continuous.tool;

import chart.ui.continuous.ChartElement;
import chart.ui.continuous.BoundsOnlyElement;
import app.ui.continuous.event.TransformedMouseAdapter;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

/**
 * A null tool that implements Tool.
 */
public class NullTool
	extends TransformedMouseAdapter
	implements Tool
{
	/**
	 * Each NullTool has its own BoundsOnlyElement, which the controller's StateManager receives when
	 * this tool is chosen.
	 */
	private BoundsOnlyElement state;
	/**
	 * Set only through setParent; null means the tool has no parent in a handler chain.
	 */
	protected NullTool parent = null;

	public NullTool()
	{
		this.state = new BoundsOnlyElement();
	}

	/**
	 * The key and activation hooks do nothing, so subclasses override only what they need.
	 */
	@Override
	public void activate()	{}
	@Override
	public void deactivate() {}
	@Override
	public void keyPressed(KeyEvent e) {}
	@Override
	public void keyReleased(KeyEvent e) {}
	@Override
	public void keyTyped(KeyEvent e) {}

	/**
	 * Returns the cursor associated with the tool. This method simply
	 * returns the default cursor.
     *
     * @return the default cursor
	 */
	@Override
	public Cursor getCursor()
	{
		return Cursor.getDefaultCursor();
	}

	/**
	 * Returns the state associated with the tool.
	 * @return the state
	 */
	@Override
	public ChartElement getState()
	{
		return this.state;
	}

	/**
	 * Accepts every event.
	 * @param e
	 * @return always true
	 */
	public boolean accepts(TransformedMouseEvent e)
	{
		return true;
	}

	/**
	 * Sets the parent of this handler chain.
	 * @param parent
	 */
	public void setParent(NullTool parent)
	{
		this.parent = parent;
	}
}
