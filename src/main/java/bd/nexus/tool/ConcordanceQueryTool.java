/*
 * Runs a concordance query from a modal form. The user picks a term type and an event type and
 * enters terms one per line. On OK, the query strategy for the term type runs over those terms.
 * The project's selected samples are then split into those whose result value mentions the event
 * type and those that do not. If either group is empty, a message is shown and the form stays
 * open. Otherwise the groups feed a ProfileComparison, the dialog is disposed, and a background
 * task builds the comparison frame and shows it when done. QueryFormPanel owns the form and
 * grouping, and subclasses decide in onOk what to do with the ConcordanceGroups that buildGroups
 * returns.
 */
package bd.nexus.tool;

import app.bratetix.data.Comparison;
import app.nexus.ProjectManager;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.query.QueryDialog;
import app.nexus.query.QueryResult;
import app.nexus.query.QueryResultTableModel;
import app.nexus.query.QueryStrategy;
import nexus.settings.mutation.MutationProcessing;
import bd.nexus.ui.comparison.ComparisonWindowPanel;
import bd.nexus.ui.comparison.ProfileComparison;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Queries the selected samples for an event type and compares the samples
 * that have the queried event with those that do not.
 */
public class ConcordanceQueryTool {

	/**
	 * Offered as the fourth event type, and matchesEventType widens it to any key of
	 * MutationProcessing.synonyms found in the value.
	 */
	public static final String SEQ_VARIANT_TYPE = "Seq.Variant";

	public void openQueryDialog() {
		showQueryDialog();
	}

	/**
	 * doWork stores the created frame in a field of the task, and onFinished shows and raises that
	 * stored frame, so onFinished depends on doWork having run.
	 */
	private static void showResultFrame(final ProfileComparison comparison,
			final QueryResult query, final String eventType, final String setLabel) {
		final BackgroundTask task = new BackgroundTask(true) {

			private Frame frame;

			protected Object doWork(ProgressHandler monitor) {
				frame = ComparisonWindowPanel.createFrame(comparison, query, eventType, setLabel);
				return frame;
			}

			protected void onFinished(boolean cancelled) {
				frame.setVisible(true);
				frame.toFront();
			}
		};
		task.start(false);
	}

	/**
	 * The dialog is modal, so setVisible blocks until the panel disposes it through OK or Cancel.
	 */
	private void showQueryDialog() {
		JDialog dialog = DialogUtils.createTitledDialog(ApplicationUi
				.getInstance().getFrame(), "Select files", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		// The panel groups whichever samples are selected in the project's sample table model at
		// the moment OK is pressed.
		pane.add(new RunQueryPanel(ProjectManager.getInstance().getSampleService().getSampleModel()));
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredOverLocation(
				ApplicationUi.getInstance().getFrame(), dialog));
		dialog.setModal(true);
		dialog.setTitle("Query Panel");
		dialog.setVisible(true);

	}

	private static class RunQueryPanel extends QueryFormPanel {

		public RunQueryPanel(ProjectSampleTableModel loader) {
			super(loader);
		}

		@Override
		protected void onOk() {
			// A null result means the user has already been told why no groups could be formed, so
			// the dialog stays open for another try.
			ConcordanceGroups groups = buildGroups();
			if (groups == null)
				return;
			// The sample lists are handed separately to ProfileComparison, and this Comparison
			// supplies the name and the two side labels.
			Comparison comparison = new Comparison(new ArrayList<>(),
			                                       new ArrayList<>(), 0) {
				@Override
				public String getLeftLabel() {
					return " queried event";
				}

				@Override
				public String getRightLabel() {
					return "not having queried event";
				}
			};
			comparison.setName("Concordance");
			ProfileComparison pc = new ProfileComparison(comparison, groups.resolver, 
			                                             groups.matchedSamples, 
			                                             groups.unmatchedSamples, 
			                                             new NullTaskMonitor());
			pc.initPlot();
			
			((JDialog) getTopLevelAncestor()).dispose();
			
			// The form fields still hold their values after the dialog is disposed. A blank label
			// falls back to the raw terms text, so terms "TP53" and "EGFR" on two lines become the
			// set label.
			String label = labelField.getText();
			String eventType = (String) eventTypeBox.getSelectedItem();
			String terms = termsArea.getText();
			
			showResultFrame(pc, groups.query, eventType, label.isEmpty() ? terms : label);
		}

	}

	/**
	 * Builds the form and turns its inputs into two sample groups; subclasses supply onOk.
	 */
	public static abstract class QueryFormPanel extends JPanel {

		protected JTextArea termsArea;
		protected JComboBox termTypeBox;
		protected JComboBox eventTypeBox;
		protected JCheckBox completeCoverageBox;
		protected JTextField labelField;
		/**
		 * Keyed by term type name. "Genes" and "Region" must be keys here, or selectedQuery
		 * returns null and buildGroups cannot run the query.
		 */
		private Map<String, QueryStrategy> queriesByName;

		protected ProjectSampleTableModel loader;

		public QueryFormPanel(ProjectSampleTableModel loader) {
			this.loader = loader;
			queriesByName = QueryDialog.getQueryTypes();
			buildUi();
		}

		/**
		 * labelDiff widens the gap after a shorter label so both combos start at the same x. For
		 * example, if "Term:" is 35 px wide and "Event Type:" is 70 px, the Term row gets 35 px of
		 * extra strut.
		 */
		private static JComboBox addComboRow(JPanel parent,
				JLabel label, int labelDiff, String[] values) {
			Box row = Box.createHorizontalBox();
			row.setPreferredSize(new Dimension(200, 30));
			row.setMaximumSize(new Dimension(2000, 40));
			row.add(Box.createHorizontalStrut(5));
			row.add(label);
			row.add(Box.createHorizontalStrut(5 + labelDiff));
			JComboBox combo = new JComboBox(values);
			combo.setPreferredSize(new Dimension(200, 25));
			combo.setMinimumSize(new Dimension(10, 25));
			combo.setMaximumSize(new Dimension(2000, 25));
			row.add(combo);
			row.add(Box.createHorizontalStrut(5));
			parent.add(row);
			return combo;
		}

		private void buildUi() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			JLabel termLabel = new JLabel("Term:");
			JLabel eventTypeLabel = new JLabel("Event Type:");
			// dw is the wider of the two label widths, and each row is padded by its shortfall
			// from it.
			int tw = termLabel.getPreferredSize().width;
			int ew = eventTypeLabel.getPreferredSize().width;
			int dw = Math.max(tw, ew);

			termTypeBox = addComboRow(this, termLabel, dw - tw,
					new String[] { "Genes", "Region" });
			
			eventTypeBox = addComboRow(this, eventTypeLabel, dw - ew,
			                           new String[] { "Gain", "Loss", "LOH", ConcordanceQueryTool.SEQ_VARIANT_TYPE });

			termsArea = new JTextArea();
			JScrollPane sp = new JScrollPane(termsArea);
			Box row = Box.createHorizontalBox();
			row.add(Box.createHorizontalStrut(5));
			row.add(sp);
			row.add(Box.createHorizontalStrut(5));
			row.setPreferredSize(new Dimension(200, 50));
			row.setMinimumSize(new Dimension(10, 50));
			row.setMaximumSize(new Dimension(2000, 500));
			add(row);

			add(Box.createVerticalStrut(5));

			
			labelField = new JTextField();
            row = Box.createHorizontalBox();
            row.add(Box.createHorizontalStrut(5));
            row.add(new JLabel("Label:"));
            row.add(Box.createHorizontalStrut(5));
            row.add(labelField);
            row.add(Box.createHorizontalStrut(5));
            row.add(Box.createHorizontalGlue());
            row.setMaximumSize(new Dimension(2000, labelField.getPreferredSize().height + 5));
            add(row);
			
			add(Box.createVerticalStrut(5));
			
			completeCoverageBox = new JCheckBox("Completely covered");
			row = Box.createHorizontalBox();
			row.add(completeCoverageBox);
			row.add(Box.createHorizontalGlue());
			add(row);

			AbstractAction ok = new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					onOk();
				}
			};

			AbstractAction cancel = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					closeDialog();
				}
			};

			add(ButtonBar.create(new Action[] { ok, cancel }, true, 20));
		}

		protected abstract void onOk();

		private QueryStrategy selectedQuery() {
			String termType = (String) termTypeBox.getSelectedItem();
			return queriesByName.get(termType);
		}

		/**
		 * Splits on any line ending, trims each line and drops blank ones, so " TP53 \r\n\nEGFR"
		 * yields [TP53, EGFR].
		 */
		private static List<String> splitLines(String text) {
			String[] lines = text.split("\r\n|\r|\n");
			ArrayList<String> result = new ArrayList<String>();
			for (String line : lines) {
				line = line.trim();
				if (!line.equals("")) {
					result.add(line);
				}
			}
			return result;
		}

		/**
		 * Matching is by substring, so any result value that contains the event type text counts
		 * as a match.
		 */
		private boolean matchesEventType(String value, String eventType) {
			if (value.contains(eventType)) {
				return true;
			}
			// check for special case seq variants
			if (eventType.equals(SEQ_VARIANT_TYPE)) {
				for (String vv : MutationProcessing.synonyms.keySet()) {
					if (value.contains(vv)) {
						return true;
					}
				}
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		protected ConcordanceGroups buildGroups() {
			List<String> terms = splitLines(termsArea.getText());
			QueryStrategy queryStrategy = selectedQuery();
			final QueryResult query = queryStrategy.run(terms);
			// Completeness is set on the result before the query is handed to buildResult.
			query.completeOnly = completeCoverageBox.isSelected();

			List<String> matchedNames = new ArrayList<String>();
			List<String> unmatchedNames = new ArrayList<String>();

			SampleResults resolver = 
				new SampleResults(loader.getSelectedSamples(), null, new NullTaskMonitor());
			final String eventType = (String) eventTypeBox.getSelectedItem();
			QueryResultTableModel model = QueryDialog.buildResult(query, resolver);
			int count = model.getRowCount();
			for (int i = 0; i < count; i++) {
				// Column 1 holds the sample name and column 2 the result value. A null or empty
				// value always puts the sample in the unmatched group.
				String name = (String) model.getValueAt(i, 1);
				String value = (String) model.getValueAt(i, 2);
				if (value != null && !value.isEmpty()
				        && matchesEventType(value, eventType)) {
					matchedNames.add(name);
				} else {
					unmatchedNames.add(name);
				}
			}

			// A comparison needs two non-empty sides. The message names the empty side, and null
			// tells onOk to stop.
			if (matchedNames.isEmpty() || unmatchedNames.isEmpty()) {
				String msg = "Unable to create groups because ";
				if (matchedNames.isEmpty()) {
					msg += "no sample matched the criteria";
				} else {
					msg += "all samples matched the criteria";
				}
				Object[] options = {"OK"};
				JOptionPane.showOptionDialog(this, msg, "Concordance", 
				                             JOptionPane.DEFAULT_OPTION, 
				                             JOptionPane.QUESTION_MESSAGE, 
				                             null, options, options[0]);
				return null;
			}

			List<Sample> matched = new ArrayList<Sample>();
			List<Sample> unmatched = new ArrayList<Sample>();

			// Each name is resolved back to a Sample in the order it was collected, so each group
			// keeps the table's row order.
			for (String name : matchedNames) {
				matched.add(resolver.findSample(name));
			}
			for (String name : unmatchedNames) {
				unmatched.add(resolver.findSample(name));
			}

			return new ConcordanceGroups(query, resolver, matched, unmatched);
		}

		/**
		 * Cancel disposes the enclosing dialog without building groups.
		 */
		private void closeDialog() {
			((JDialog) getTopLevelAncestor()).dispose();
		}

	}

	/**
	 * Carries the query, its resolver and both sample groups from buildGroups to onOk; resolver
	 * alone is package-visible and not final.
	 */
	public static class ConcordanceGroups {
		public final QueryResult query;
		SampleResults resolver;
		public final List<Sample> matchedSamples;
		public final List<Sample> unmatchedSamples;

		public ConcordanceGroups(QueryResult query,
				SampleResults resolver, List<Sample> matchedSamples,
				List<Sample> unmatchedSamples) {
			this.query = query;
			this.resolver = resolver;
			this.matchedSamples = matchedSamples;
			this.unmatchedSamples = unmatchedSamples;
		}
	}

}
