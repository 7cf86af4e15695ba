/*
 * Modal dialog for running a text query against the repository and showing the results in a
 * UserTabs panel. Enter in the query field and the Go button both lead to runSearch. runSearch
 * stores the Local/Public choice and runs the query through the DomainSession inside a
 * BackgroundTask; when the task ends, it hands the response and a visible-sample count to the
 * results panel. Query Builder lets the user edit the query text in a separate dialog. Closing the
 * window asks the results panel to refresh its samples.
 */
package app.client.ui;

import app.client.DomainSession;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import app.nexus.query.QueryListPanel;
import nexus.ui.db.ProjectQueries;
import nexus.ui.db.ProjectsPanel;
import app.ui.BackgroundTask;
import app.ui.WatermarkDialog;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.miginfocom.swing.MigLayout;

public class RepositoryQueryDialog extends WatermarkDialog {

	private static final String SHOW_HELP_TEXT = "Show Help";
	private static final String HIDE_HELP_TEXT = "Hide Help";

	/**
	 * Static, so the last Local Domain / Public Data choice carries over to later instances of
	 * this dialog; runSearch writes it and buildUi reads it.
	 */
	private static boolean publicData = false;

	private JTextField queryField;
	private JButton queryBuilderButton;

	private JRadioButton localDomainButton;
	private JRadioButton publicDataButton;

	private DomainSession service;
	private UserTabs resultsPanel;

	public RepositoryQueryDialog(Frame frame, DomainSession service) {
		super(frame);
		this.service = service;
		setTitle("Repository Query");
		buildUi();
		// windowClosing fires on a close request from the window frame, not when the dialog is
		// disposed in code.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				resultsPanel.refreshSamples();
			}
		});
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setSize(DialogUtils.getClampedDialogSize(0.8, 0.45));
		setLocation(DialogUtils.getCenteredLocation(this));
		setModal(true);
	}

	private void buildUi() {
		// Search panel: contains ALL controls responsible for searching to the
		// repository
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new MigLayout("", "[][grow][]", "[]10[]10[]"));
		getContentPane().add(searchPanel, BorderLayout.NORTH);

		queryField = new JTextField();
		queryField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runSearch();
			}
		});
		searchPanel.add(new JLabel("Query:"));
		searchPanel.add(queryField, "growx");

		// Go button: At first is disabled, gets enable only when some text is
		// entered on the query field
		JButton goToQueryButton = new JButton("Go");
		goToQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runSearch();
			}
		});
		searchPanel.add(goToQueryButton);
		goToQueryButton.setEnabled(false);
		// Caret events fire on every edit, so Go is enabled exactly while the field holds
		// non-blank text; pressing Enter in the field calls runSearch without this check.
		queryField.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				goToQueryButton.setEnabled(queryField.getText() != null
						&& !"".equals(queryField.getText().trim()));
			}
		});

		queryBuilderButton = new JButton("Query Builder");
		queryBuilderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String query = queryField.getText();
				String res = QueryListPanel.showQueryDialog(
						RepositoryQueryDialog.this, query);
				// A null result leaves the current query text as it is.
				if (res != null) {
					queryField.setText(res);
				}
			}
		});
		searchPanel.add(queryBuilderButton, "wrap");

		// Local Domain / Public Data radio buttons
		localDomainButton = new JRadioButton("Local Domain");
		publicDataButton = new JRadioButton("Public Data");
		searchPanel.add(localDomainButton);
		searchPanel.add(publicDataButton, "wrap");
		// Restores the choice from the previous search, or Local Domain when none has run yet.
		localDomainButton.setSelected(!publicData);
		publicDataButton.setSelected(publicData);

		ButtonGroup bg = new ButtonGroup();
		bg.add(localDomainButton);
		bg.add(publicDataButton);

		// the panel where the results will be shown
		resultsPanel = new UserTabs();
		getContentPane().add(resultsPanel);
	}

	private void runSearch() {
		// Placeholder shown in the results panel until onFinished updates it.
		resultsPanel.setSampleFilter("Searching ...");
		resultsPanel.setDataName(queryField.getText());
		// Captured in a final local for use inside the anonymous task, and stored in the static
		// field for the next dialog.
		final boolean isPublic = publicDataButton.isSelected();
		publicData = isPublic;
		new BackgroundTask<SampleAndProjectListResponse, Object>(this, false) {
			// Written by doWork and read by onFinished, carrying the visible-sample count
			// alongside the main result.
			private int publicCount = 0;

			@Override
			protected SampleAndProjectListResponse doWork(ProgressHandler ph) {
				try {
					String query = queryField.getText();
					List<String> projectNames = ProjectsPanel.listProjectNames(service,
							isPublic);
					// With no project names in scope the query is not sent; the thrown
					// AppException carries ProjectQueries' description of the query scope.
					if (projectNames.isEmpty()) {
						throw new AppException(
								ProjectQueries.describeQueryScope());
					}
					SampleAndProjectListResponse ret;
					// Without a current project the organism is passed as null; the cast fixes
					// which queryCn overload the null argument binds to.
					if (nexus.data.Project.getCurrent() == null) {
						ret = service.queryCn((OrganismBuild) null, query, projectNames,
								isPublic);
					} else {
						ret = service.queryCn(nexus.data.Project.getCurrent()
								.getOrganism(), query, projectNames, isPublic);
					}
					// Counted with the same organism and public flag as the query, so the title
					// compares like with like.
					publicCount = service.countVisibleSamples(
							nexus.data.Project.getCurrent() != null ? nexus.data.Project
									.getCurrent().getOrganism()
									: null, isPublic);
					return ret;
				} catch (IOException ex) {
					throw new AppException(ex);
				} catch (UserInputException ex) {
					throw new AppException(ex);
				}
			}

			@Override
			protected void onFinished(boolean canceled) {
				SampleAndProjectListResponse response = getResult();
				resultsPanel.updateTitle(response, publicCount);
			}
		}.execute(false);
	}

	/**
	 * Lets a caller fill in the query and run it exactly as the Go button would.
	 */
	public void search(String query) {
		queryField.setText(query);
		runSearch();
	}

}
