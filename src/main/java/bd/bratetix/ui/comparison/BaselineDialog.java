package bd.bratetix.ui.comparison;

import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.ImageResources;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.border.BevelBorder;

/**
 * Defines the base class necessary for all various Baseline comparison dialogs.
 */
@SuppressWarnings("serial")
public class BaselineDialog extends JDialog
{
	/** The resource path for the up arrowhead button icon. */
	public static final String UP_ARROW_PATH = "bd/resources/uparrow.jpg";
	
	/** The resource path for the down arrowhead button icon. */
	public static final String DOWN_ARROW_PATH = "bd/resources/downarrow.jpg";
	
	/** The resource path for the left arrowhead button icon. */
	public static final String LEFT_ARROW_PATH = "bd/resources/leftarrow.jpg";
	
	/** The resource path for the right arrowhead button icon. */
	public static final String RIGHT_ARROW_PATH = "bd/resources/rightarrow.jpg";
	
	/** The default button of the dialog container. */
	private JButton defaultButton;
	
	/** True if changes have been confirmed else false. */
	private boolean confirmed;
	
	/** The comparison strategy used by this dialog. */
	private ComparisonStrategy baselineStrategy;
	
	/**
	 * Constructs a <code>BaselineDialog</code> object using the given
	 * parent and title.
	 * 
	 * @param parent The parent dialog.
	 * @param title The title of the dialog.
	 */
	protected BaselineDialog (Dialog parent, String title)
	{
		// Subclasses must call setBaselineStrategy before Done can be pressed, because
		// validateBaseline calls the strategy directly.
		super (parent, title);
	}
	
	/**
	 * Creates an arrow <code>JButton</code> using the given resource's icon.
	 * 
	 * @param path The image path to the button's icon.
	 * @return The newly created arrow <code>JButton</code>.
	 */
	protected JButton createArrowButton (String path)
	{
		ImageIcon icon = new ImageIcon (ImageResources.findImage(path));
		JButton retVal = new JButton (icon);
		retVal.setBorder (BorderFactory.createBevelBorder(BevelBorder.RAISED));
		// Arrow buttons start disabled. They are handed to the tables, which decide when to enable
		// them.
		retVal.setEnabled(false);
		
		return retVal;
	}
	
	/**
	 * Builds the button panel for the dialog.
	 * 
	 * @return The built button panel.
	 */
	protected JComponent buildButtonPanel ()
	{
		AbstractAction doneAction = new AbstractAction ("Done")
		{
			@Override
			public void actionPerformed (ActionEvent evt)
			{
				// The dialog closes only when validation passes. confirmed is set before hiding
				// because a modal caller resumes on hide and reads isConfirmed straight away.
				if (validateBaseline ())
				{
					confirmed = true;
					setVisible (false);
				}
			}
		};
		
		AbstractAction cancelAction = new AbstractAction ("Cancel")
		{
			@Override
			public void actionPerformed (ActionEvent evt)
			{
				// Leaves confirmed untouched, so after Cancel isConfirmed reports false unless
				// Done succeeded earlier.
				setVisible (false);
			}
		};
		
		return ButtonBar.createButtonBar (new Action []{doneAction, cancelAction}, true, 15);
	}
	
	private boolean validateBaseline ()
	{
		// A null result means the baseline is valid. Any other string is shown to the user as the
		// error, and the dialog stays open.
		String error = baselineStrategy.validate ();
		if (error == null)
			return true;
		
		ApplicationUi.getInstance().showError (error);
		return false;
	}
	
	/**
	 * Gets whether the user confirmed the changes.
	 * 
	 * @return True if changes have been confirmed else false.
	 */
	public boolean isConfirmed ()
	{
		return confirmed;
	}

	/** @return Returns the baselineStrategy. */
	public ComparisonStrategy getBaselineStrategy ()
	{
		return baselineStrategy;
	}
	
	/**
	 * Sets the given baseline strategy as the one to be used by this dialog.
	 */
	public void setBaselineStrategy (ComparisonStrategy strategy)
	{
		baselineStrategy = strategy;
	}
}
