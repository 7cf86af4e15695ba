/*
 * Transparent overlay that can paint a faint tiled DEMO watermark and, while active, blocks user
 * input to the window beneath. activate registers the pane as a global key dispatcher that
 * swallows every key, makes it claim every mouse point, and records an optional component that may
 * still be clicked. deactivate undoes all three and must follow each activate. With a selected
 * component, presses, releases and clicks are mapped into the owner's root pane and status bar,
 * and are re-dispatched only when they land on that component. The owner is the given frame or
 * dialog, or else the application frame from ApplicationUi.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXRootPane;
import org.jdesktop.swingx.JXStatusBar;

/**
 * <p>
 * A transparent panel that is used both for rendering a "DEMO" watermark over
 * the UI, and for disabling the UI.
 * </p>
 */
public class DemoWatermarkPane extends JComponent implements KeyEventDispatcher, MouseListener, MouseMotionListener
{
	/**
	 * Coordinate space used for forwarding: the JXFrame's extended root pane, otherwise the
	 * owner's content pane. activate fills it only when a component is selected.
	 */
	private java.awt.Component rootPane;
	private boolean showWatermark;
	/**
	 * The only component still allowed to receive mouse events while active; null blocks them all.
	 */
	private java.awt.Component selectedComponent;
	private boolean active;
	private JFrame ownerFrame;
	private JDialog ownerDialog;

	/** Create a new watermark display without an owner window. */
	public DemoWatermarkPane(boolean showWatermark)
	{
		this((JFrame) null, showWatermark);
	}

	/** Create a new watermark display in the owner frame. */
	public DemoWatermarkPane(JFrame owner, boolean showWatermark)
	{
		this.ownerFrame = owner;
		this.showWatermark = showWatermark;
	}

	/** Create a new watermark display in the owner dialog. */
	public DemoWatermarkPane(JDialog owner, boolean showWatermark)
	{
		this.ownerDialog = owner;
		this.showWatermark = showWatermark;
	}

	@Override
	public void paintComponent(Graphics graphic)
	{
		if (showWatermark)
		{
			Graphics2D g = (Graphics2D) graphic;
			AffineTransform at = g.getTransform();
			// Rotates by -0.5 radians, about 29 degrees, so the text rises to the right.
			at.rotate(-0.5);
			g.setTransform(at);
			g.setFont(new Font(g.getFont().getName(), g.getFont().getStyle(), 100));
			g.setColor(new Color(.5f, .5f, .5f, 0.11f));
			// A 20 by 20 grid stepping 350 px across and 150 px down, with x from -3150 to 3500
			// and y from -1500 to 1350, so the rotated tiles still cover the pane.
			for (int i = -10; i < 10; i++)
			{
				for (int j = -10; j < 10; j++)
				{
					g.drawString("DEMO", -350 * i, 150 * j);
				}
			}
		}
	}

	@Override
	public boolean contains(int x, int y)
	{
		// Claims every point while active, so all mouse input lands here. When inactive it claims
		// none, and events reach the components underneath.
		return active;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		// Returning true marks each key event as handled, so none reaches the focused component
		// while this dispatcher is registered.
		return true;
	}

	public void activate(java.awt.Component selected)
	{
		active = true;
		this.selectedComponent = selected;
		if (selected != null)
		{
			if (ownerFrame != null)
			{
				if (ownerFrame instanceof JXFrame)
				{
					rootPane = ((JXFrame) ownerFrame).getRootPaneExt();
				}
				else
				{
					rootPane = ownerFrame.getContentPane();
				}
			}
			else if (ownerDialog != null)
			{
				rootPane = ownerDialog.getContentPane();
			}
			else
			{
				// With no owner, the application frame must be a JXFrame for this cast to succeed.
				rootPane = ((JXFrame) ApplicationUi.getInstance().getFrame()).getRootPaneExt();
			}
		}
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	public void deactivate()
	{
		active = false;
		selectedComponent = null;
		rootPane = null;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		this.removeMouseListener(this);
		this.removeMouseMotionListener(this);
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		// With nothing selected, mouse events are consumed before any listener sees them.
		// Otherwise they reach the handlers below, which forward them.
		if (active && selectedComponent == null)
		{
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (selectedComponent == null)
			Toolkit.getDefaultToolkit().beep();
		else
			forwardMouseEvent(e);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (selectedComponent == null)
			Toolkit.getDefaultToolkit().beep();
		else
			forwardMouseEvent(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (selectedComponent == null)
			Toolkit.getDefaultToolkit().beep();
		else
			forwardMouseEvent(e);
	}

	private void forwardMouseEvent(MouseEvent e)
	{
		if (selectedComponent == null)
			return;

		Point ePoint = SwingUtilities.convertPoint(this, e.getPoint(), rootPane);
		// Measures the point's distance up from the root pane's bottom edge and uses it as the y
		// inside the status bar. In a 600 px pane, a point at y 590 looks up y 10; points at or
		// below the edge are dropped.
		int ptY = rootPane.getSize().height - ePoint.y;
		if (ptY > 0)
		{
			Component forwardTarget = SwingUtilities.getDeepestComponentAt(getStatusBar2(),
					ePoint.x,
					ptY);
			// Forwards only when the deepest component hit is the selected one itself, not one of
			// its children.
			if (forwardTarget == selectedComponent)
			{
				Point targetPoint = SwingUtilities.convertPoint(rootPane,
						ePoint,
						forwardTarget);
				// A fresh event in the target's own coordinates, since the original event's point
				// belongs to this pane.
				forwardTarget.dispatchEvent(new MouseEvent(forwardTarget,
						e.getID(),
						e.getWhen(),
						e.getModifiers(),
						targetPoint.x,
						targetPoint.y,
						e.getClickCount(),
						e.isPopupTrigger()));
			}
		}
	}

	protected JXStatusBar getStatusBar2()
	{
		// Requires rootPane to be a JXRootPane, as it is for a JXFrame owner or in the no-owner
		// case.
		return ((JXRootPane) rootPane).getStatusBar();
	}
}
