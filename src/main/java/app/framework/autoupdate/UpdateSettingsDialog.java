/*
 * Builds and shows a modal dialog that shows when the last update ran, can start an update at
 * once, and sets how often updates are checked. Five radio buttons share one group, and each
 * writes its own code into checkFrequency: 0 start-up, 2 daily, 3 weekly, 4 monthly, 1 when
 * prompted. The button selected at first matches the frequency passed in. The constructor ends by
 * showing the modal dialog, so it returns only after the dialog closes, and the caller then reads
 * the choice through getCheckFrequency.
 */
package app.framework.autoupdate;

import app.nexus.AnnotationUpdater;
import app.ui.ApplicationUi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog for update settings.
 */
public class UpdateSettingsDialog extends JDialog {
	boolean showSamples = false;

	/**
	 * The button is selected before the listener is attached, so building the dialog does not fire
	 * it and checkFrequency keeps the value passed in.
	 */
	private static JRadioButton createRadioButton(String buttonName, boolean selected, ButtonGroup group, ItemListener stateListener) {
		JRadioButton button = new JRadioButton(buttonName);
		button.setSelected(selected);
		group.add(button);
		button.addItemListener(stateListener);
		return button;
	}
	
	/**
	 * Counts the network as available when the response stream opens within the 15 second connect
	 * and read limits; any IOException, including a timeout, prints its trace and gives false.
	 */
	private boolean isNetworkAvailable(){
		try {
			URL url = new URL("http://www.software-vendor.example");
			URLConnection  connection  = url.openConnection ();
			connection.setConnectTimeout( 15000 );
			connection.setReadTimeout( 15000 );
			connection.getInputStream().close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	private JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		label.setForeground(Color.black);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.LEFT);
		
		return label;
	}

	/**
	 * The trailing horizontal glue takes up the spare width, so the component sits at the left
	 * edge of the vertical BoxLayout column.
	 */
	private JPanel wrapWithGlue(Component comp) {
		JPanel cont = new JPanel();
		cont.setLayout(new BoxLayout(cont, BoxLayout.X_AXIS));
		cont.add(comp);
		cont.add(Box.createHorizontalGlue());
		
		return cont;
	}
	
	private String lastUpdateText;
	private int checkFrequency = 0;
	public int getCheckFrequency() {
		return checkFrequency;
	}
	
	private String productName = null;
	private String updateUrl = null;
	
	private String contactInfo = null;
	private Frame ownerFrame = null;
	
	private void setSelectedSample(String name) {
		lastUpdateText = name;
	}
	
	public UpdateSettingsDialog(GregorianCalendar time, int frequency, String productName, String updateUrl,
			String lastUpdateText, String contactInfo, Frame ownerFrame) {
		
		// The dialog starts modeless here; setModal(true) near the end makes it modal just before
		// it is shown.
		super(ownerFrame, productName + " Annotation Update", false);
		
		this.checkFrequency = frequency;
		this.productName = productName;
		this.updateUrl = updateUrl;
		this.contactInfo = contactInfo;
		this.lastUpdateText = lastUpdateText;
		this.ownerFrame = ownerFrame;
		
		Container cont = this.getContentPane();
		cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));
		Component strut = Box.createVerticalStrut(3);
		cont.add(strut);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		cont.add(mainPanel);
		
		// A null time means no update has run, so the label says that instead of a date; otherwise
		// the date shows the abbreviated weekday, abbreviated month, day and year.
		if (time != null) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy");
			mainPanel.add(wrapWithGlue(createLabel("Last update performed on " + format.format(time.getTime()) + ".")));
		} else {
			mainPanel.add(wrapWithGlue(createLabel("No updates were perfored.")));
		}
		
		strut = Box.createVerticalStrut(3);
		mainPanel.add(strut);
		
		JButton upNow = new JButton("Update Now");
		upNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes this dialog first, then runs an update check against the application's
				// main frame rather than ownerFrame.
				UpdateSettingsDialog.this.dispose();
				new AnnotationUpdater( ApplicationUi.getInstance().getFrame(), true, false).checkForUpdates();
			}
		});
		upNow.setAlignmentX(Component.CENTER_ALIGNMENT); 
		mainPanel.add(upNow);
		
		strut = Box.createVerticalStrut(5);
		mainPanel.add(strut);
		
		mainPanel.add(wrapWithGlue(createLabel("Check Updates:")));
		
		ButtonGroup group = new ButtonGroup();
		// Each listener runs on both select and deselect events and ignores which one it got; in a
		// ButtonGroup switch the newly selected button is notified last, so checkFrequency ends
		// with the new choice.
		ItemListener radioButtonClicked = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { // at each start up
				checkFrequency = 0;
			}
		};
		mainPanel.add(wrapWithGlue(createRadioButton("At Every Start-Up", (checkFrequency == 0), group, radioButtonClicked)));
		radioButtonClicked = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { // daily
				checkFrequency = 2;
			}
		};
		mainPanel.add(wrapWithGlue(createRadioButton("Daily", (checkFrequency == 2), group, radioButtonClicked)));
		radioButtonClicked = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { // weekly
				checkFrequency = 3;
			}
		};
		mainPanel.add(wrapWithGlue(createRadioButton("Weekly", (checkFrequency == 3), group, radioButtonClicked)));
		radioButtonClicked = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { // monthly
				checkFrequency = 4;
			}
		};
		mainPanel.add(wrapWithGlue(createRadioButton("Monthly", (checkFrequency == 4), group, radioButtonClicked)));
		radioButtonClicked = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { // when prompted to
				checkFrequency = 1;
			}
		};
		mainPanel.add(wrapWithGlue(createRadioButton("When Prompted Only", (checkFrequency == 1), group, radioButtonClicked)));
		
		JButton done = new JButton("Done");
		done.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The choice is already stored in checkFrequency as the buttons change, so closing
				// through Done keeps it.
				UpdateSettingsDialog.this.setVisible(false);
				UpdateSettingsDialog.this.dispose();
			}
		});
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		strut = Box.createVerticalStrut(4);
		cont.add(strut);
		cont.add(done);
		done.setAlignmentX(Component.CENTER_ALIGNMENT); 
		
		if (showSamples) {
			// create sample list 
			String[] filenames = { "BDISample1", "BDISample2", "BDISample6", "BDISample7", "BDISample8", "BDISample0" };
			
			JComboBox ddl = new JComboBox(filenames);
			
			cont.add(ddl);
			
			ddl.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JComboBox comboBox = (JComboBox)e.getSource();
					String name = (String)comboBox.getSelectedItem();
					UpdateSettingsDialog.this.setSelectedSample(name);
				}
			});
		}
		
		// Packing first gives the dialog its real size, which the centering below needs.
		this.pack();
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		Dimension size = this.getSize();
		// Centers on the default toolkit's screen size; for example a 400 by 300 dialog on a 1920
		// by 1080 screen is placed at 760, 390.
		int x = (d.width - size.width)/2;
		int y = (d.height - size.height)/2;
		this.setLocation(new Point(x, y));
		
		this.setModal(true);
		// setVisible on a modal dialog blocks until the dialog is closed, so the constructor
		// returns only after Done, Update Now or the window's close button.
		this.setVisible(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
