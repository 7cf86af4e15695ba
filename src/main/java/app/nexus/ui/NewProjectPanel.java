/*
 * Runs the open-project and create-project flows. openProject asks for a folder, starting at the
 * directory stored under project.browse.dir in the UI settings file, and hands it to
 * openProjectFolder, which clears the current options window and passes the folder to
 * TaskLauncher. createNewProject checks the writer license, picks a starting folder and shows a
 * modal dialog holding a NewProjectPanel. The panel checks the name, organism and build, and the
 * project at location/name is created through TaskLauncher and ProjectManager only when the panel
 * was not cancelled. The panel is abstract so that the dialog owner supplies closeDialog, which is
 * how the panel ends the modal wait.
 */
package app.nexus.ui;

import app.framework.CustomFileView;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectManager;
import app.nexus.TaskLauncher;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;
import app.util.PropertyStore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public abstract class NewProjectPanel extends JPanel {
	public static void openProject() {
		File projectFolder = new CustomFileView().chooseFile(ApplicationUi.getInstance().getFrame(),
				"Select Project Folder",
				PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, "project.browse.dir"));

		NewProjectPanel.openProjectFolder(projectFolder);

	}

	public static void openProjectFolder(File projectFolder) {
		// A null folder leaves the current window and tasks untouched.
		if (projectFolder != null) {
			OptionsManager.getInstance().clearCurrentWindow();
			TaskLauncher.processFile(projectFolder);
		}
	}

	public static void createNewProject() {
		// Users with a reader license get a message and no dialog.
		if (!LicenseManager2.isWriterEnabled()) {
			ApplicationUi.getInstance().showMessage("You cannot create a new project with a reader license.", "Message");
			return;
		}

		String fb = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, "project.browse.dir");
		File browseFolder;
		// With no saved browse directory, the dialog starts in the user's home directory.
		if (fb == null) {
			browseFolder = new File(System.getProperty("user.home"));
		} else {
			browseFolder = new File(fb);
		}

		showCreateDialog(browseFolder);
	}

	private static void showCreateDialog(File browseFolder) {
		final JFrame frame = ApplicationUi.getInstance().getFrame();
		final JDialog dialog = new JDialog(frame, "Create New Project", true);
		// The window close button does nothing, so the dialog ends only when the panel's Create or
		// Cancel handler calls closeDialog.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		// closeDialog only hides the dialog; because the dialog is modal, hiding it is what lets
		// setVisible(true) below return.
		final NewProjectPanel panel = new NewProjectPanel(browseFolder, BuildSource.listOrganisms()) {

			@Override
			protected void closeDialog() {
				dialog.setVisible(false);
			}
		};
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredOverLocation(frame, dialog));
		dialog.setVisible(true);

		// cancelled is set only by Cancel, so reaching this branch means Create passed every check
		// in onCreate.
		if (!panel.isCancelled()) {
			final File projectDir = new File(panel.getProjectLocation(), panel.getProjectName());

			// The callable reads the organism and build from the panel when it runs, not when it
			// is built.
			TaskLauncher.runCallable(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					OptionsManager.getInstance().clearCurrentWindow();

					ProjectManager.getInstance().createProject(projectDir, panel.getOrganism(), panel.getBuild());

					return null;
				}
			});
		}
	}

	private JComboBox buildCombo;
	private JLabel buildLabel;
	private JLabel locationLabel;
	private JComboBox organismCombo;
	private JTextField nameField;
	/**
	 * Stays false unless Cancel is pressed; isCancelled reads it after the modal wait ends.
	 */
	boolean cancelled = false;

	/**
	 * Creates new form NewProjectPanel
	 */
	public NewProjectPanel(File defaultLocation, String[] organisms) {
		// initComponents must run first, since every field used below is created there.
		initComponents();

		locationLabel.setText(defaultLocation.getPath());

		// A blank first entry leaves the organism unselected at first, and onCreate treats that
		// empty text as no organism chosen; for example, organisms {A, B} become {"", A, B}.
		String[] items = new String[organisms.length + 1];
		items[0] = "";
		System.arraycopy(organisms, 0, items, 1, organisms.length);

		// The model is replaced before the listener is attached, so this initial selection of the
		// blank entry does not load any builds.
		organismCombo.setModel(new DefaultComboBoxModel<String>(items));
		organismCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each organism change rebuilds the build list: the blank entry gives an empty
				// list and a disabled combo, and any other organism gets its assemblies from
				// BuildSource behind a blank first entry.
				String organism = organismCombo.getSelectedItem().toString();

				String[] builds = organism.length() == 0 ? new String[0] : BuildSource.listAssemblies(organism);

				String[] items = new String[builds.length + 1];
				items[0] = "";
				System.arraycopy(builds, 0, items, 1, builds.length);

				buildCombo.setModel(new DefaultComboBoxModel<String>(items));
				buildCombo.setEnabled(organism.length() > 0);
			}
		});

		// Build choice stays off until an organism is picked.
		buildCombo.setEnabled(false);

		// setSelectedIndex fires the listener above at once, so the build list is already filled
		// when it is checked next; e.g. organisms {A} give {"", A}, and if A has builds {b1, b2}
		// the list is {"", b1, b2}, three items, so b2 at index 2 is selected.
		if (organisms.length == 1) { // simply select the first item
			organismCombo.setSelectedIndex(1);

			if (buildCombo.getItemCount() > 1) {
				buildCombo.getModel().setSelectedItem(buildCombo.getModel().getElementAt(buildCombo.getItemCount() - 1)); // choose last item
			}
		}
	}

	/**
	 * Called by Create after its checks pass and by Cancel; the owner decides how the panel is
	 * dismissed.
	 */
	protected abstract void closeDialog();

	public String getProjectName() {
		return nameField.getText();
	}

	/**
	 * The chosen folder is held only as the text of locationLabel.
	 */
	public String getProjectLocation() {
		return locationLabel.getText();
	}

	/**
	 * Returns the empty string while the blank entry is selected.
	 */
	public String getOrganism() {
		return organismCombo.getSelectedItem().toString();
	}

	/**
	 * Follows the same rule as getOrganism; onCreate rejects an empty build before the dialog
	 * closes.
	 */
	public String getBuild() {
		return buildCombo.getSelectedItem().toString();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		// Only the name field, the combos and two of the labels are kept in fields; the other
		// labels and buttons are reachable only through the layout and their listeners.
		JLabel jLabel1 = new JLabel();
		nameField = new JTextField();
		JLabel jLabel2 = new JLabel();
		JButton jButton1 = new JButton();
		organismCombo = new JComboBox<String>();
		JLabel jLabel3 = new JLabel();
		locationLabel = new JLabel();
		JButton jButton2 = new JButton();
		JButton jButton3 = new JButton();
		buildCombo = new JComboBox<String>();
		buildLabel = new JLabel();

		jLabel1.setText("Project Name");

		jLabel2.setText("Location");

		jButton1.setText("...");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browseLocation(evt);
			}
		});

		organismCombo.setModel(
				new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jLabel3.setText("Organism");

		locationLabel.setText("jLabel3");

		jButton2.setText("Create");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCreate(evt);
			}
		});

		jButton3.setText("Cancel");
		jButton3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCancel(evt);
			}
		});

		buildCombo.setModel(new DefaultComboBoxModel<String>(new String[] { " " }));
		buildCombo.setSelectedItem(" ");
		buildCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onBuildSelected(evt);
			}
		});

		buildLabel.setText("Build");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, a column of labels sits beside a column holding the fields and the
		// Create/Cancel row, with the browse button at the far right; locationLabel and the combos
		// may stretch, while nameField keeps its preferred width of 144.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
						.add(layout.createSequentialGroup().addContainerGap()
								.add(layout.createParallelGroup(GroupLayout.LEADING).add(jLabel1).add(jLabel2).add(jLabel3).add(buildLabel))
								.addPreferredGap(LayoutStyle.RELATED)
								.add(layout.createParallelGroup(GroupLayout.LEADING)
										.add(layout.createSequentialGroup().add(jButton2).addPreferredGap(LayoutStyle.RELATED)
												.add(jButton3))
										.add(layout.createSequentialGroup()
												.add(layout.createParallelGroup(GroupLayout.LEADING)
														.add(layout.createSequentialGroup().add(2, 2, 2)
																.add(locationLabel, GroupLayout.DEFAULT_SIZE, 179,
																		Short.MAX_VALUE))
														.add(nameField, GroupLayout.PREFERRED_SIZE, 144,
																GroupLayout.PREFERRED_SIZE)
														.add(layout.createParallelGroup(GroupLayout.TRAILING, false)
																.add(GroupLayout.LEADING, buildCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.add(GroupLayout.LEADING, organismCombo, 0, 145, Short.MAX_VALUE)))
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jButton1, GroupLayout.PREFERRED_SIZE, 30,
														GroupLayout.PREFERRED_SIZE)))
								.addContainerGap()));
		// Vertically there is a 45-pixel top gap, then baseline-aligned rows for name, location,
		// organism and build, then a stretchable gap of at least 81 above the Create/Cancel row.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
				.add(45, 45, 45)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(nameField,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButton1).add(locationLabel).add(jLabel2))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(organismCombo, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jLabel3))
				.addPreferredGap(LayoutStyle.UNRELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(buildCombo, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(buildLabel))
				.addPreferredGap(LayoutStyle.RELATED, 81, Short.MAX_VALUE)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButton2).add(jButton3)).addContainerGap()));
	}

	private void onCancel(ActionEvent evt) {
		// Set before closeDialog so that the flag is already true when the modal wait in
		// showCreateDialog ends.
		cancelled = true;
		closeDialog();
	}

	private void onCreate(ActionEvent evt) {
		String title = "Error";
		// The name is trimmed for the empty and existence checks, so a name made only of spaces is
		// rejected.
		String name = nameField.getText().trim();

		// The checks run in order and stop at the first failure, which shows an error and keeps
		// the dialog open; an empty name with no organism, for example, reports only the name.
		if (name.equals("")) {
			JOptionPane.showMessageDialog(this, "Project name cannot be empty", title, JOptionPane.ERROR_MESSAGE);
		} else if (organismCombo.getSelectedItem().toString().length() == 0) {
			JOptionPane.showMessageDialog(this, "Select an organism", "Error", JOptionPane.ERROR_MESSAGE);
		} else if (buildCombo.getSelectedItem().toString().length() == 0) {
			JOptionPane.showMessageDialog(this, "Select a build", "Error", JOptionPane.ERROR_MESSAGE);
		} else if (new File(locationLabel.getText(), name).exists()) {
			JOptionPane.showMessageDialog(this, "Directory " + name + " already exists", title,
					JOptionPane.ERROR_MESSAGE);
		} else {
			closeDialog();
		}
	}

	private void browseLocation(java.awt.event.ActionEvent evt) {
		// The chooser opens at the location shown now and accepts folders only; if it is not
		// approved, the label keeps its text.
		JFileChooser fc = new JFileChooser(locationLabel.getText());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Select Project Location");

		if (fc.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			File folder = fc.getSelectedFile();

			locationLabel.setText(folder.getPath());
		}
	}

	private void onBuildSelected(ActionEvent evt) {
	}

	/**
	 * True only after Cancel was pressed.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
}
