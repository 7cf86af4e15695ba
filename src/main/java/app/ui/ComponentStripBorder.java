/*
 * Wraps another border and paints a row of components across its top, left to right at their
 * preferred sizes, and widens the top inset to fit the tallest one. Painting records each
 * component's rectangle in bounds. The mouse listener installed on the host uses those rectangles
 * to hit-test host events and re-send each event to the component underneath. No events are
 * forwarded before the first paint, and only click, press, release, enter and exit events reach
 * the components, since no motion listener is installed.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Provides a component strip border object. The components are painted in a strip 
 * along the top of the inner border, and mouse events on the host are forwarded to them. 
 */
public class ComponentStripBorder implements Border, MouseListener, SwingConstants{
	int margin = 20;
	List<Component> components;
	JComponent host;
	Border innerBorder;
	/**
	 * Rebuilt on every paint; entry i holds the strip rectangle of components.get(i), so the two
	 * lists are matched by index.
	 */
	ArrayList<Rectangle> bounds;

	public ComponentStripBorder(Component comp, JComponent host, Border innerBorder){
		this(Arrays.asList(comp), host, innerBorder);
	}
	
	public ComponentStripBorder(List<Component> components, JComponent host, Border innerBorder){
		this.components = components;
		this.host = host;
		this.innerBorder = innerBorder;
		// Registers for host mouse events so that clicks on the strip area can be forwarded to the
		// painted components.
		host.addMouseListener(this);
	}

	@Override
	public boolean isBorderOpaque(){
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
		Insets innerInsets = innerBorder.getBorderInsets(c);
		Insets oInsets = getBorderInsets(c);
		
		// Extra height the strip adds over the inner border's own top inset; the inner border is
		// drawn shifted down by half of it, so its top edge runs through the strip.
		int offset = oInsets.top - innerInsets.top;
		innerBorder.paintBorder(c, g, x, y + offset/2, width, height - offset/2);
		
		int xStart = 0;
		bounds = new ArrayList<>();
		for (int i = 0; i < components.size(); i++){
			Component comp = components.get(i);
			Dimension pref = comp.getPreferredSize();
			Rectangle bnd = new Rectangle(xStart, 0, pref.width, pref.height);
			bounds.add(bnd);
			// The host must be a Container for this cast; the component is stamped at bnd rather
			// than laid out inside the host.
			SwingUtilities.paintComponent(g, comp, (Container) c, bnd);
			xStart += pref.width;
		}
	}

	@Override
	public Insets getBorderInsets(Component c){
		Insets inner = innerBorder.getBorderInsets(c);
		// The top inset is the larger of the inner top inset and the tallest preferred component
		// height; for example, an inner top of 5 with components 21 and 14 high gives 21, while
		// the other sides keep the inner border's values.
		int height = inner.top;
		for (Component comp : components){
			Dimension pref = comp.getPreferredSize();
			height = Math.max(height, pref.height);
		}
		Insets i = inner;
		i.top = height;
		return i;
	}
	
	private void dispatchToComponents(MouseEvent e){
		// Rectangles exist only after a paint, so events arriving earlier are dropped.
		if (bounds == null){
			return;
		}
		for (int i = 0; i < components.size(); i++){
			Rectangle bnd = bounds.get(i);
			if (bnd != null && bnd.contains(e.getX(), e.getY())){
				Point p = e.getPoint();
				// Only x is shifted, because every strip rectangle starts at y 0.
				p.translate(-bnd.x, 0);
				Component c = components.get(i);
				// Gives the component its strip rectangle so that its own hit tests match where it
				// was painted.
				c.setBounds(bnd);
				MouseEvent cev = new MouseEvent(c, e.getID(), e.getWhen(), 
						e.getModifiers(), p.x, p.y, e.getClickCount(), e.isPopupTrigger(), 
						e.getButton());
				c.dispatchEvent(cev);
				// A component that invalidated itself while handling the event, for example by
				// changing its text, shows the change only once the host repaints.
				if (!c.isValid()){
					host.repaint();
				}
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent me){
		dispatchToComponents(me);
	}

	@Override
	public void mouseEntered(MouseEvent me){
		dispatchToComponents(me);
	}

	@Override
	public void mouseExited(MouseEvent me){
		dispatchToComponents(me);
	}

	@Override
	public void mousePressed(MouseEvent me){
		dispatchToComponents(me);
	}

	@Override
	public void mouseReleased(MouseEvent me){
		dispatchToComponents(me);
	}

}
