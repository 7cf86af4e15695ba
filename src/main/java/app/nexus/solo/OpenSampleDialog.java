/*
 * Shows a modal dialog that asks for a sample name, typed in or picked from the subfolders of the
 * public samples path. Pressing Enter in the field or clicking Open runs validateName first, so a
 * blank name keeps the dialog open. Callers call showAndGetName, which blocks until the dialog is
 * disposed, and can then ask isConfirmed how it ended. The nested FolderChooser is itself a modal
 * dialog whose constructor blocks until the user picks or cancels.
 */
package app.nexus.solo;

import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class OpenSampleDialog extends JDialog {
    /**
     * Starts true. Open and Enter set it to false, and Cancel sets it to true. Closing the window
     * through its frame leaves it unchanged.
     */
    private boolean confirmed = true;
    private JTextField nameField;

    public OpenSampleDialog(Frame parent) {
		super(parent);
		setTitle("Open");
		buildUi();
		pack();
		// The width is half the screen height, while the height keeps what pack computed.
		setSize(DialogUtils.getScreenSize2().height / 2, this.getSize().height);
		this.setLocation(DialogUtils.getCenteredOverLocation(parent, this));
    }

    private void buildUi() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        Box textBox = Box.createHorizontalBox();
        textBox.add(new JLabel("Enter sample name:"));
        textBox.add(Box.createHorizontalGlue());
        panel.add(textBox);
        
        Box buttonBox = Box.createHorizontalBox();
        this.nameField = new JTextField();
        nameField.addKeyListener(new KeyAdapter() {
            @Override
			public void keyReleased(KeyEvent e) {
                // Gives Enter the same effect as the Open button: validate, set the flag, dispose.
                if (KeyEvent.VK_ENTER == e.getKeyCode()) {
                	if(!validateName()){
                		return;
                	}
                    confirmed = false;
                	dispose();
                }
            }
        });
        nameField.setPreferredSize(new Dimension(100, 25));
        nameField.setMinimumSize(new Dimension(100, 25));
        nameField.setMaximumSize(new Dimension(1000, 25));
        buttonBox.add(nameField);
        buttonBox.add(Box.createRigidArea(new Dimension(5,1)));
        buttonBox.add(new JButton(new AbstractAction("Browse") {
            @Override
			public void actionPerformed(ActionEvent e) {
                // The chooser shows itself modally from its constructor, so the selection is ready
                // when the constructor returns. A null result leaves the typed text untouched.
                String selectedName = new FolderChooser(OpenSampleDialog.this).getSelectedFolder();
                if (selectedName != null) {
               	    nameField.setText(selectedName);
                }
            }
        }));
        panel.add(buttonBox);
        panel.add(Box.createRigidArea(new Dimension(1,10)));
        
        Action okAction = new AbstractAction("Open") {
            @Override
			public void actionPerformed(ActionEvent e) {
            	if(!validateName()){
            		return;
            	}
                confirmed = false;
                dispose();
            }
        };

        Action cancelAction = new AbstractAction("Cancel") {
            @Override
			public void actionPerformed(ActionEvent e) {
            	confirmed = true;
            	dispose();
            }
        };
        
        Action [] actions = {okAction, cancelAction};
        
        panel.add(ButtonBar.createButtonPanel(actions, true, 5));
        getContentPane().add(panel);
    }
    
    private boolean validateName() {
    	String value = nameField.getText();
		// Empty or whitespace-only text shows a message and returns false, so the caller keeps the
		// dialog open.
		if(value == null || "".equals(value.trim())){
			JOptionPane.showMessageDialog(this,
					"Please specify a valid name.");
			return false;				
		}
		
		return true;

	}

	public String showAndGetName() {
	    // setModal must come before setVisible so that setVisible blocks until one of the actions
	    // disposes the dialog. The trimmed text is returned whichever way the dialog ended.
	    setModal(true);
        setVisible(true);
        return nameField.getText().trim();
    }

    boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Lists folder names in a single-selection list and stores the chosen one in selectedFolder
     * before disposing itself.
     */
    private class FolderChooser extends JDialog {
        private JList folderList;
        private String selectedFolder;

        FolderChooser(JDialog parent) {
			super(parent);
        	this.loadFolders();
        	this.setTitle("Select");
        	this.setSize(DialogUtils.getClampedDialogSize(.3, .3));
        	this.setLocation(DialogUtils.getCenteredOverLocation(parent, this));
        	this.setModal(true);
        	this.setVisible(true);
        }
        
		/**
		 * Only subdirectories of the public samples path are listed, and plain files are skipped.
		 * If the path does not exist or is not a directory, the list is shown empty.
		 */
		private void loadFolders() {
			// Create a folder list
			File samplesDir = new File(SamplesTabPane.getPublicSamplesPath());
			ArrayList dirs = new ArrayList();
			if(samplesDir.exists() && samplesDir.isDirectory()) {
				File [] items = samplesDir.listFiles();
				for(int index = 0; index < items.length; index++) {
					
					if(!items[index].isDirectory()) {
						continue;
					}
					
					dirs.add(items[index].getName());
				}
			}
			
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			this.folderList = new JList(dirs.toArray(new String[0]));
			folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			panel.add(new JScrollPane(folderList));
			
			// Setup buttons
			Action okAction = new AbstractAction("Ok"){
				public void actionPerformed(ActionEvent e) {
					// getSelectedValue gives null when no row is selected, so Ok then behaves like
					// Cancel for the caller.
					selectedFolder = (String)folderList.getSelectedValue();
					
					dispose();
					
				}
			};
			
			Action cancelAction = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					selectedFolder = null;
					dispose();
					
				}
			};
			
			Action [] actions = new Action[] {okAction, cancelAction};
			JPanel buttonsPanel = ButtonBar.createButtonPanel(actions, true, 5);
			panel.add(buttonsPanel);
			this.getContentPane().add(panel);
		
		}
		
		String getSelectedFolder() {
			return this.selectedFolder;
		}

        
    }
}
