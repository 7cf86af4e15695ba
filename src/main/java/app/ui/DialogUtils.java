package app.ui;

import app.util.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class DialogUtils {
	private DialogUtils() {}

	public static Dimension getDefaultDialogSize(){
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses 60% of the screen width and 37.5% of its height. A 1920x1080 screen gives 1152x405.
		Dimension d2 = new Dimension((int) (d.getWidth() *.6), 
				(int) (d.getHeight() * 0.50 * .75));
		return d2;
	}

	public static Dimension getScaledScreenSize(float wf, float hf){
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d2 = new Dimension(
				(int) (d.getWidth() * wf), (int) (d.getHeight() * hf));
		return d2;
	}
	
	public static Point getCenteredLocation(Window w){
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// leave room for the task bar on Windows
		int barOffset = OperatingSystem.isWindows() ? d.height / 25 : 0;
		Point loc = new Point(
				(int)((d.width-w.getWidth())*.5), (int) ((d.height-w.getHeight()-barOffset)*.5));
		return loc;
	}
	
	/**
	 * returns the location which centers component c on the screen, or the
	 * center of the screen if c is null
	 * 
	 * @param c
	 *            component to center on the screen
         * @return
         *      the Point to set as the location of the component
	 */
	public static Point getComponentCenterLocation(Component c) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		// With no component, this is the screen center point itself, not a top-left corner.
		if (c == null) {
			Point loc = new Point(d.width / 2, d.height / 2);
			return loc;
		}

		Dimension cd = c.getSize();
		Point loc = new Point((d.width - cd.width) / 2, (d.height - cd.height)
				/ 2);
		return loc;
	}
	
	/**
	 * Returns the location to center w over the window over.
         * @param over window to center w over
         * @param w window to be centered
         * @return the location for w
	 */
	public static Point getCenteredOverLocation(Window over, Window w){
		Dimension pd = over.getSize();
		Point pl = over.getLocation();
		Dimension wd = w.getSize();
		Point newP = new Point(pl.x + (pd.width - wd.width) / 2, pl.y
				+ (pd.height - wd.height) / 2);
		return newP;		
	}
	
	
	/**
	 * centers window w over parent
	 * 
	 * @param parent
	 *            window to center w over
	 * @param w
	 *            window to center over parent
	 */
	public static void centerWindowOver(Window parent, Window w) {
		Point p = getCenteredOverLocation(parent, w);
		w.setLocation(p);
	}

	/**
	 * Moves window w to the bottom right corner of parent. The location is limited
	 * so that w does not extend past the right or bottom edge of the screen.
         * @param parent window whose bottom right corner w is aligned to
         * @param w window to move
	 */
	public static void alignBottomRight(Window parent, Window w){
		Dimension parentDim = parent.getSize();
		Point parentPt = parent.getLocation();
		Dimension wDim = w.getSize();
		int x = parentDim.width + parentPt.x - wDim.width;
		int y = parentDim.height + parentPt.y - wDim.height;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Only the right and bottom screen edges limit the position. A negative x or y is kept as
		// computed.
		int wRightMost = screen.width - wDim.width, hRightMost = screen.height - wDim.height;
		w.setLocation(x <= wRightMost ? x : wRightMost, y <= hRightMost ? y : hRightMost);
	}

	/**
	 * Returns a dimension representing a fraction of the current screen size at it's largest 
         * allowable size. A factor of 1 will return the full screen size and any value less than 1 
         * or greater than 0 will return that fraction of the full screen size in each dimension. 
         * Any value less than 0 or greater than 1 will be replaced by a value of 1.
	 * 
	 * @param w Width relative scale to return
         * @param h Height relative scale to return
	 * @return A dimension representing a percentage of the current screen.
	 */
	public static Dimension getClampedScreenSize(double w, double h){
		// Negative or over-1 factors fall back to the full screen size, not to the nearest bound.
		if (w < 0 || w > 1)
                    w = 1;
                if (h < 0 || h > 1)
                    h = 1;
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension relScreen = new Dimension((int)(ss.width * w), (int) (ss.height * h));
		return relScreen;
	}
        
        /**
         * Returns a dimension sized relative to the screen height. The width is the given
         * fraction of the screen height, limited to the screen width.
         * @param maxWidthFraction width as a fraction of the screen height
         * @param maxHeightFraction height as a fraction of the screen height
         * @return the dialog size
         */
        public static Dimension getClampedDialogSize(double maxWidthFraction, double maxHeightFraction){
            if (maxWidthFraction < 0 || maxWidthFraction > 1)
                    maxWidthFraction = 1;
            if (maxHeightFraction < 0 || maxHeightFraction > 1)
                    maxHeightFraction = 1;
            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
            // Width is measured against the screen height, then capped at the screen width. On
            // 1920x1080 with .5 and .2, the result is 540x216.
            int maxW = (int)(ss.height * maxWidthFraction);
            if (maxW > ss.width)
                maxW = ss.width;
            Dimension relScreen = new Dimension(maxW, (int) (ss.height * maxHeightFraction));
            return relScreen;
        }

	/**
	 * @return The width and height of the screen as reported by the default toolkit.
	 */
	public static Dimension getScreenSize2(){
		Toolkit tk = Toolkit.getDefaultToolkit();
		return tk.getScreenSize();

	}

	public static JDialog createWarningDialog(final JOptionPane optionPane){
		final JDialog dialog = new JDialog(ApplicationUi.getInstance().getFrame(),
				"Warning", true);
		dialog.setContentPane(optionPane);

		optionPane.addPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt){
				String prop = evt.getPropertyName();
				// Hides the dialog once the option pane records a value. It ignores events from
				// other sources and those arriving while the dialog is hidden.
				if (dialog.isVisible()
						&& (evt.getSource() == optionPane)
						&& (prop.equals(JOptionPane.VALUE_PROPERTY))){
					dialog.setVisible(false);
				}
			}
		});
		return dialog;
	}

	/**
	 * 
	 * @param label
	 * @param info
	 * @param title
	 * @param opts
	 * @return the option selected during this editing session
	 */
	public static int showOptionDialog(String label, String info, String title, Object[] opts){
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		JTextArea t = new JTextArea(info);
		t.setEditable(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setColumns(50);
		t.setRows(5);
		p.add(new JLabel(label), BorderLayout.NORTH);
		p.add(new JScrollPane(t), BorderLayout.CENTER);
		return ApplicationUi.getInstance().showOptionPanel(p, title, opts);
	}

	/**
	 * 
	 * @param parent - parent window of the dialog
	 * @param label - label to display at top of dialog
	 * @param info - text to display
	 * @param title - title of dialog
	 */
	public static void showTextDialog(Window parent, String label, String info, String title){
		final JDialog dialog = createDialog(parent);
		JPanel p = createLabeledTextPanel(label, info);

		Action ok = new AbstractAction("Ok"){
			@Override
			public void actionPerformed(ActionEvent ae){
				dialog.dispose();
			}
		};

		ButtonBar optionBar = ButtonBar.createButtonBar(new Action[]{ok}, true, 0);
		p.add(optionBar, BorderLayout.SOUTH);
		
		dialog.getContentPane().add(p);
		dialog.setTitle(title);
		dialog.setSize(getClampedDialogSize(.5, .2));
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
		dialog.setModal(true);

		// The dialog is modal, so this call blocks until Ok disposes it.
		dialog.setVisible(true);
	}
	
	private static abstract class ContinueAction extends AbstractAction {
		/**
		 * This is a field on a named subclass, so the caller can read the choice after the dialog
		 * closes.
		 */
		public boolean confirmed;

		ContinueAction(String text){
			super(text);
		}
	}
	
	/**
	 * Shows a modal dialog with text and buttons to continue or cancel. It also has 
         * a third button to write the text to the system clipboard.
	 * @param parent - parent window of the dialog
	 * @param label - label to display at top of dialog
	 * @param info - text to display
	 * @param title - title of dialog
	 * @return True if the user clicked on the "Continue" button, false otherwise (cancel or 
         * dialog close).
	 */
	public static boolean showContinueTextDialog(Window parent, String label, String info, String title){
		final JDialog dialog = createDialog(parent);

		final String textToCopy = info;
		
		ContinueAction cont = new ContinueAction("Continue"){
			@Override
			public void actionPerformed(ActionEvent ae){
				this.confirmed = true;
				dialog.dispose();
			}
		};
		
		Action cancel = new AbstractAction("Cancel"){
			@Override
			public void actionPerformed(ActionEvent ae){
				dialog.dispose();
			}
		};
		
		Action copy = new AbstractAction("Copy Text"){
			@Override
			public void actionPerformed(ActionEvent ae){
				new ClipboardWriter().write(textToCopy);
			}
		};
		
		JPanel p = createLabeledTextPanel(label, info);

		ButtonBar optionBar = ButtonBar.createButtonBar(new Action[]{cont, cancel, copy}, true, 10);
		p.add(optionBar, BorderLayout.SOUTH);
		
		dialog.getContentPane().add(p);
		dialog.setTitle(title);
		dialog.setSize(getClampedDialogSize(.5, .3));
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
		dialog.setModal(true);

		// This blocks until a button or the window close disposes the dialog. confirmed is still
		// false unless Continue ran.
		dialog.setVisible(true);
		return cont.confirmed;
	}
	
	public static JPanel createLabeledTextPanel(String label, String info){
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		JTextArea t = new JTextArea(info);
		t.setEditable(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setColumns(50);
		t.setRows(5);
		p.add(new JLabel(label), BorderLayout.NORTH);
		p.add(new JScrollPane(t), BorderLayout.CENTER);
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}
	
	/**
	 * Creates a JDialog with the given parent window.
	 * @param w -- parent window for the dialog created
	 * @return - the new dialog
	 */
	public static JDialog createDialog(Window w){
		// The window must be a Frame or a Dialog. Any other Window type fails the cast below with
		// ClassCastException.
		if (w instanceof Frame){
			Frame f = (Frame) w;
			return new JDialog(f);
		} else{
			Dialog d = (Dialog) w;
			return new JDialog(d);
		}
	}
	
	/**
	 * Creates a JDialog with the given parent window, title, and modal property.
	 * @param w - parent window
	 * @param title - title of dialog
	 * @param modal - if dialog is modal
	 * @return the newly constructed dialog
	 */
	public static JDialog createTitledDialog(Window w, String title, boolean modal){
		// This uses the same Frame-or-Dialog rule as createDialog.
		if (w instanceof Frame){
			Frame f = (Frame) w;
			return new JDialog(f, title, modal);
		} else{
			Dialog d = (Dialog) w;
			return new JDialog(d, title, modal);
		}
	}
        
        /**
         * Sizes the dialog to fit the title, if possible.
         * @param d dialog to resize
         */
        public static void sizeToFitTitle(Dialog d){
            // If the look and feel supplies no title font, the dialog is left unchanged. A font of
            // another type fails this cast.
            FontUIResource fr = (FontUIResource) UIManager.get("InternalFrame.titleFont");
	    if (fr == null){
                return;
            }
            
            int currentWidth = d.getWidth(), currentHeight = d.getHeight();
            
            FontMetrics fm = d.getFontMetrics(fr);
            Rectangle2D textRect = fm.getStringBounds(d.getTitle(), d.getGraphics());
            
            final int WIDTH_EXTRA = 60;
            // The width never shrinks. It grows to the title width plus 60 pixels of room when
            // that is wider.
            int newWidth = Math.max(currentWidth, ((int)Math.round(textRect.getWidth())) + WIDTH_EXTRA);
            // The height grows by the title text height.
            Dimension newSize = new Dimension(newWidth,currentHeight + (int)textRect.getHeight());
            d.setPreferredSize(newSize);
            d.setMinimumSize(newSize);
            // Both preferred and minimum sizes are set before packing, so pack cannot make the
            // dialog smaller than this.
            d.pack();
        }
}
