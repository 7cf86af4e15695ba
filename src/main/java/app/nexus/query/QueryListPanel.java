/*
 * A Swing editor for a query string made of space-separated tokens. Each token appears as one
 * entry in a list, and the user can add, edit or remove entries; when the modal dialog closes with
 * OK, the entries are joined back together with single spaces. Adding or editing an entry opens a
 * second modal dialog. There, the token's optional leading "+" or "-" becomes an inclusion choice,
 * and the rest is tried against a fixed, ordered list of part panels (region event, factor, three
 * prefixed text kinds, plain word). The first part that parses it decides which radio button and
 * which card start selected, and the token is rebuilt as inclusion mark plus the selected part's
 * query string. Every list change builds a new Vector and installs it with setListData instead of
 * editing the model in place.
 */
package app.nexus.query;

import genome.valregs.GenomicRange;
import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import app.nexus.collections.MutationType;
import app.nexus.collections.MutationEffect;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import app.ui.ButtonBar;
import app.util.ValueHolder;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryListPanel extends JPanel {
	JButton addButton = new JButton("Add");

	JButton editButton = new JButton("Edit");

	JButton removeButton = new JButton("Remove");

	/**
	 * Holds one query token per entry; its model is replaced on each add, edit or remove, never
	 * modified in place.
	 */
	JList queryList;

	/**
	 * The initial string must be non-null, because splitItems calls split on it directly.
	 */
	QueryListPanel(String initialQueryString) {
		queryList = new JList(splitItems(initialQueryString));
		JScrollPane scrollPane = new JScrollPane(queryList);

		addButton = new JButton("Add");
		addButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				String selectedItem = promptForItem(null);
				if (selectedItem != null) {
					addItem(selectedItem);
				}
			}
		});

		editButton = new JButton("Edit");
		editButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Edit is enabled only when exactly one entry is selected (see
				// updateButtonStates), so the selected index and value here refer to that single
				// entry.
				int selectedIndex = queryList.getSelectedIndex();
				String selectedValue = queryList.getSelectedValue().toString();
				String newValue = promptForItem(selectedValue);
				if (newValue != null) {
					replaceItem(selectedIndex, newValue);
				}
			}
		});

		removeButton = new JButton("Remove");
		removeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				removeSelectedItems();
			}
		});

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		// Add and Edit copy Remove's preferred and maximum sizes so that all three buttons share
		// one width in the vertical BoxLayout column.
		addButton.setPreferredSize(removeButton.getPreferredSize());
		addButton.setMaximumSize(removeButton.getMaximumSize());
		editButton.setPreferredSize(removeButton.getPreferredSize());
		editButton.setMaximumSize(removeButton.getMaximumSize());

		controlPanel.add(addButton);
		controlPanel.add(editButton);
		controlPanel.add(removeButton);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.fill = GridBagConstraints.BOTH;
		add(scrollPane, gbc);

		gbc = new GridBagConstraints();
		gbc.weighty = 1;
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 0, 0, 10);
		add(controlPanel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.gridwidth = 2;

		// Every selection change, including the clear that happens when setListData installs a new
		// model, re-evaluates which buttons are enabled.
		queryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtonStates();
			}
		});

		// Nothing is selected at construction, so this starts with Edit and Remove disabled.
		updateButtonStates();
	}

	/**
	 * Blocks until the dialog is hidden and returns the joined tokens after OK, or null after
	 * Cancel or the close box, since okClicked then stays false.
	 */
	public static String showQueryDialog(Window parent, String initialQueryString) {
		final JDialog dialog = new JDialog(parent, "Query Builder", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));

		// The holder lets the anonymous OK listener record the choice, which a local variable
		// could not do; it is read back as a Boolean after the modal call returns.
		final ValueHolder okClicked = new ValueHolder(false);

		JButton closeButton = new JButton("OK");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okClicked.setValue(true);
				dialog.setVisible(false);
			}
		});

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}

		});

		JPanel buttonBar = ButtonBar.createButtonBar(new JButton[] { closeButton, cancelButton }, true, 25);

		QueryListPanel queryPanel = new QueryListPanel(initialQueryString);
		dialog.getContentPane().add(queryPanel);
		dialog.getContentPane().add(Box.createVerticalStrut(40));
		dialog.getContentPane().add(buttonBar);
		dialog.pack();
		// Keeps the packed height but fixes the width at 500 pixels.
		dialog.setSize(500, dialog.getSize().height);
		if (parent != null) {
			dialog.setLocation(parent.getLocation());
		}
		// Because the dialog is application-modal, this call returns only after OK or Cancel hides
		// it or the close box does.
		dialog.setVisible(true);
		if ((Boolean) okClicked.getValue()) {
			return queryPanel.getItemsText();
		}
		return null;
	}

	/**
	 * Appends each entry followed by a space and trims the result, so ["gain:chr5:1-2", "+x"]
	 * becomes "gain:chr5:1-2 +x"; an entry that itself contains a space will come back as two
	 * tokens the next time the string is split.
	 */
	private String getItemsText() {
		StringBuilder sb = new StringBuilder();
		ListModel listModel = queryList.getModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			sb.append(listModel.getElementAt(i).toString());
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * Splits on single spaces and drops empty pieces, so "a  b" yields ["a", "", "b"] and then
	 * ["a", "b"]; an empty input gives an empty array.
	 */
	private String[] splitItems(String queryText) {
		List parts = new ArrayList();
		String[] array = queryText.split(" ");
		for (String string : array) {
			if (string.trim().length() > 0) {
				parts.add(string);
			}
		}
		return (String[]) parts.toArray(new String[0]);
	}

	/**
	 * Copies the current entries into a Vector and appends the new one at the end; setListData
	 * installs a fresh model, which clears the selection.
	 */
	private void addItem(String selectedItem) {
		ListModel listModel = queryList.getModel();
		Vector values = new Vector();
		for (int i = 0; i < listModel.getSize(); i++) {
			values.add(listModel.getElementAt(i));
		}
		values.add(selectedItem);
		queryList.setListData(values);
	}

	/**
	 * Rebuilds the list with newText at the given index and every other entry unchanged and in
	 * order.
	 */
	private void replaceItem(int index, String newText) {
		ListModel listModel = queryList.getModel();
		Vector items = new Vector();
		for (int i = 0; i < listModel.getSize(); i++) {
			if (i == index) {
				items.add(newText);
			} else {
				items.add(listModel.getElementAt(i));
			}
		}
		queryList.setListData(items);
	}

	/**
	 * Keeps only the unselected entries, in their original order, so a multi-selection is removed
	 * in one step.
	 */
	private void removeSelectedItems() {
		ListModel listModel = queryList.getModel();
		Vector items = new Vector();
		for (int i = 0; i < listModel.getSize(); i++) {
			if (!queryList.isSelectedIndex(i)) {
				items.add(listModel.getElementAt(i));
			}
		}
		queryList.setListData(items);
	}

	/**
	 * Update whether or not the edit and remove buttons are active based on the
	 * current selection.
	 */
	private void updateButtonStates() {
		int[] selectedIndices = queryList.getSelectedIndices();
		editButton.setEnabled(selectedIndices.length == 1);
		removeButton.setEnabled(selectedIndices.length > 0);
	}

	/**
	 * A null text starts the builder on its default kind; a non-null text is parsed to preselect
	 * kind, inclusion and field values. OK stores the builder's query in result, while Cancel and
	 * the close box leave result untouched.
	 */
	private String promptForItem(String text) {
		final JDialog dialog = new JDialog((Window) getTopLevelAncestor(), Dialog.ModalityType.APPLICATION_MODAL);
		// HIDE_ON_CLOSE makes the close box end the modal setVisible call the same way Cancel
		// does.
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		final QueryBuilderPanel builderPanel = new QueryBuilderPanel(text);
		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
		dialog.getContentPane().add(builderPanel);
		dialog.getContentPane().add(Box.createVerticalStrut(40));

		JButton okButton = new JButton("OK");
		final ValueHolder result = new ValueHolder();
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result.setValue(builderPanel.getQuery());
				dialog.setVisible(false);
			}
		});

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});

		dialog.getContentPane().add(ButtonBar.createButtonBar(new JButton[] { okButton, cancelButton }, true, 20));
		dialog.pack();
		dialog.setVisible(true);
		return (String) result.getValue();
	}

	private class QueryBuilderPanel extends JPanel {
		KindPanel kindPanel;

		InclusionPanel inclusionPanel;

		CardPanel cardPanel;

		QueryBuilderPanel(String queryText) {
			// Splits off one leading inclusion mark; for "+gain:chr1:1-2", include is "+" and
			// query is "gain:chr1:1-2", and a null text gives "" and null.
			String include = queryText == null ? "" : queryText.startsWith("+") ? "+" : queryText.startsWith("-") ? "-" : "";
			String query = queryText == null ? null : queryText.substring(include.length());
			String kind = null;
			List parts = new ArrayList();
			// The order matters because parsing stops at the first match: Region comes first, and
			// Word, whose parse accepts any text, must stay last as the catch-all.
			parts.add(new RegionPart());
			parts.add(new FactorPart());
			parts.add(new TextPart("keyword", "Key word"));
			parts.add(new TextPart("sampleid", "Sample ID"));
			parts.add(new TextPart("projectid", "Project ID"));
			parts.add(new WordPart());
			if (query != null) {
				for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
					QueryPart part = (QueryPart) iterator.next();
					if (part.parse(query)) {
						kind = part.getKind();
						break;
					}
				}
			}
			// A null kind (new item, or no part matched) makes KindPanel fall back to the first
			// part's kind, Region.
			kindPanel = new KindPanel(parts, kind);
			inclusionPanel = new InclusionPanel(include);

			// Reads kindPanel.kind rather than the local kind, so the null fallback has already
			// been resolved into a real card name.
			cardPanel = new CardPanel(parts, kindPanel.kind);
			// Keeps the visible card in step with the selected Kind radio button.
			kindPanel.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					cardPanel.showCard(kindPanel.kind);
				}
			});
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.VERTICAL;
			add(kindPanel, gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.VERTICAL;
			add(inclusionPanel, gbc);

			gbc = new GridBagConstraints();
			gbc.gridy = 1;
			gbc.gridwidth = 2;
			add(cardPanel, gbc);
		}

		/**
		 * Concatenates the inclusion mark with the selected part's rebuilt text; for example,
		 * Require with Factor "gene", value "amp" gives "+factor:gene=amp".
		 */
		String getQuery() {
			return inclusionPanel.getInclusion() + kindPanel.getKind();
		}
	}

	/**
	 * Card names are the parts' getKind strings, the same keys KindPanel uses, so showCard(kind)
	 * selects the matching part.
	 */
	private class CardPanel extends JPanel {
		CardPanel(List cards, String value) {
			setLayout(new CardLayout());
			for (Iterator iterator = cards.iterator(); iterator.hasNext();) {
				QueryPart part = (QueryPart) iterator.next();
				add(part, part.getKind());
			}
			showCard(value);
		}

		void showCard(String name) {
			((CardLayout) getLayout()).show(this, name);
		}
	}

	/**
	 * Accepts any text unchanged and returns it unchanged, with no prefix.
	 */
	private static class WordPart extends QueryPart {
		private JTextField wordField;

		WordPart() {
			add(new JLabel("Word: "));
			wordField = new JTextField(20);
			add(wordField);
		}

		public String toQueryString() {
			return wordField.getText();
		}

		public String getKind() {
			return "Word";
		}

		public boolean parse(String queryString) {
			wordField.setText(queryString);
			return true;
		}
	}

	/**
	 * For prefix "sampleid" and text "sampleid:S1", parse fills the field with "S1", and
	 * toQueryString gives "sampleid:" plus the field text; the label doubles as the kind name.
	 */
	private static class TextPart extends QueryPart {
		private JTextField textField;

		private String label;

		private String prefix;

		TextPart(String prefix, String label) {
			this.prefix = prefix;
			this.label = label;
			add(new JLabel(this.label + ": "));
			textField = new JTextField(20);
			add(textField);
		}

		public String toQueryString() {
			return prefix + ":" + textField.getText();
		}

		public String getKind() {
			return label;
		}

		public boolean parse(String queryString) {
			if (queryString.startsWith(prefix + ":")) {
				textField.setText(queryString.substring((prefix + ":").length()));
				return true;
			}
			return false;
		}
	}

	private static class FactorPart extends QueryPart {
		private JTextField factorField;

		private JCheckBox valueCheckBox;

		private JTextField valueField;

		FactorPart() {
			add(new JLabel("Factor: "));
			factorField = new JTextField(20);
			add(factorField);

			valueCheckBox = new JCheckBox("Select value: ");
			// The listener reads valueField only when clicked, which is after the field is
			// assigned further down.
			valueCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					valueField.setEnabled(valueCheckBox.isSelected());
				}
			});
			add(valueCheckBox);
			valueField = new JTextField("");
			valueField.setColumns(10);
			valueField.setEnabled(false);
			add(valueField);
		}

		public String toQueryString() {
			if (valueCheckBox.isSelected()) {
				return "factor:" + factorField.getText() + "=" + valueField.getText();
			} else {
				return "factor:" + factorField.getText();
			}
		}

		public String getKind() {
			return "Factor";
		}

		/**
		 * Splits at the first '=' only, so "factor:a=b=c" gives factor "a" and value "b=c", with
		 * the checkbox ticked; without '=', the value is cleared and disabled. Since setSelected
		 * does not fire the checkbox's action listener, the enabled state is set here directly.
		 */
		public boolean parse(String queryString) {
			if (queryString.startsWith("factor:")) {
				String text = queryString.substring("factor:".length());
				int index = text.indexOf('=');
				if (index >= 0) {
					factorField.setText(text.substring(0, index));
					valueField.setText(text.substring(index + 1));
					valueField.setEnabled(true);
					valueCheckBox.setSelected(true);
				} else {
					factorField.setText(text);
					valueField.setText("");
					valueField.setEnabled(false);
					valueCheckBox.setSelected(false);
				}
				return true;
			}
			return false;
		}
	}

	private static class RegionPart extends QueryPart {
		RegionFieldsPanel regionPanel = new RegionFieldsPanel();

		EventPanel eventPanel = new EventPanel();

		RegionPart() {
			add(eventPanel);
			add(regionPanel);
		}

		public String toQueryString() {
			return eventPanel.getValue() + ":" + regionPanel.getRegion();
		}

		public String getKind() {
			return "Region";
		}

		/**
		 * The event name is the text before the first colon and must be gain, loss, loh, imbalance
		 * or a valid mutation type or effect name. The rest after that colon must parse as a
		 * GenomicRange; for "gain:chr5:4321-5678", the range text is "chr5:4321-5678". On any
		 * failure, false lets the next part try.
		 */
		public boolean parse(String queryText) {
			String colName = queryText.split(":")[0];
			if (!queryText.startsWith("gain:") && !queryText.startsWith("loss:") && !queryText.startsWith("loh:") && !queryText.startsWith("imbalance:")
			// sequence variants
					&& !MutationType.isValidName(colName)
					// sequence effects
					&& !MutationEffect.isValidName(colName)) {
				return false;
			}
			GenomicRange parsedRange = GenomicRange.parse(queryText.substring(queryText.indexOf(":") + 1));
			if (parsedRange == null) {
				return false;
			} else {
				// Receives the whole text; EventPanel works out the event name again from the part
				// before the first colon.
				eventPanel.setValue(queryText);
				// The range bounds are rounded to whole positions before they are shown as
				// integers in the fields.
				int start = (int) Math.round(parsedRange.getStart());
				int end = (int) Math.round(parsedRange.getEnd());
				regionPanel.setValues(parsedRange.getChromosomeName(), start, end);
				return true;
			}
		}
	}

	/**
	 * Each subclass is one card. parse fills its fields and returns true only if the text belongs
	 * to it, toQueryString rebuilds the text from the fields, and getKind gives the radio label,
	 * card name and map key, which must be distinct across parts.
	 */
	private static abstract class QueryPart extends JPanel {
		public abstract String toQueryString();

		public abstract String getKind();

		public abstract boolean parse(String query);
	}

	/**
	 * Holds the selected kind name and the part for each kind; getKind returns that part's query
	 * string rather than the name.
	 */
	private class KindPanel extends JPanel {
		List<ChangeListener> listeners = new ArrayList<ChangeListener>();

		String kind;

		Map<String, QueryPart> partsByKind = new HashMap<String, QueryPart>();

		KindPanel(List<QueryPart> parts) {
			this(parts, null);
		}

		/**
		 * parts must be non-empty when value is null, since the first part's kind becomes the
		 * default.
		 */
		KindPanel(List<QueryPart> parts, String value) {
			if (value == null) {
				this.kind = parts.get(0).getKind();
			} else {
				this.kind = value;
			}
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			ButtonGroup buttonGroup = new ButtonGroup();
			for (final QueryPart queryPart : parts) {
				partsByKind.put(queryPart.getKind(), queryPart);
				JRadioButton radioButton = new JRadioButton(queryPart.getKind());
				// Only the radio button whose kind equals the starting kind begins selected; the
				// ButtonGroup then keeps exactly one selected as the user clicks.
				radioButton.setSelected(kind.equals(queryPart.getKind()));
				radioButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setKind(queryPart.getKind());
					}
				});
				add(radioButton);
				buttonGroup.add(radioButton);
			}

			add(Box.createVerticalGlue());
			this.setBorder(new TitledBorder("Kind"));
		}

		/**
		 * Listeners are notified only from setKind, which only the radio buttons call, so the
		 * initial kind fires no event.
		 */
		public void addChangeListener(final ChangeListener changeListener) {
			listeners.add(changeListener);
		}

		private void setKind(String kind) {
			this.kind = kind;
			for (ChangeListener changeListener : listeners) {
				changeListener.stateChanged(new ChangeEvent(kind));
			}
		}

		String getKind() {
			return partsByKind.get(this.kind).toQueryString();
		}
	}

	/**
	 * Gain starts selected. Each combo box is enabled only while its own button is selected; the
	 * EventButton listener handles clicks and setValue handles parsed text.
	 */
	private static class EventPanel extends JPanel {
		private EventButton gainButton = new EventButton("Gain");

		private EventButton lossButton;

		private EventButton lohButton;

		private EventButton imbalanceButton;

		private EventButton seqVariantButton;

		private EventButton seqEffectButton;

		private JComboBox seqVariantCombo;

		private JComboBox seqEffectCombo;

		EventPanel() {
			super();
			gainButton.setSelected(true);
			lossButton = new EventButton("Loss");
			lohButton = new EventButton("LOH");
			imbalanceButton = new EventButton("Imbalance");
			seqVariantButton = new EventButton("Seq. Variant");
			// The variant combo lists MutationType keys and the effect combo lists MutationEffect
			// XML keys; both start disabled.
			seqVariantCombo = new JComboBox(MutationType.getKeys());
			seqVariantCombo.setEnabled(false);
			seqEffectButton = new EventButton("Seq. Variant Effect");
			seqEffectCombo = new JComboBox(MutationEffect.getXmlKeys());
			seqEffectCombo.setEnabled(false);

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(createRow(gainButton));
			add(createRow(lossButton));
			add(createRow(lohButton));
			add(createRow(imbalanceButton));
			add(createRow(seqVariantButton, seqVariantCombo));
			add(createRow(seqEffectButton, seqEffectCombo));
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(gainButton);
			buttonGroup.add(lossButton);
			buttonGroup.add(lohButton);
			buttonGroup.add(imbalanceButton);
			buttonGroup.add(seqVariantButton);
			buttonGroup.add(seqEffectButton);
			setBorder(new TitledBorder("Event"));
		}

		/**
		 * A one-argument call matches this fixed-arity overload, which puts the component at the
		 * left with glue after it, the same layout the varargs version gives.
		 */
		private Box createRow(JComponent component) {
			Box row = Box.createHorizontalBox();
			row.add(component);
			row.add(Box.createHorizontalGlue());
			return row;
		}

		private Box createRow(JComponent... components) {
			Box row = Box.createHorizontalBox();
			for (JComponent component : components) {
				row.add(component);
			}
			row.add(Box.createHorizontalGlue());
			return row;
		}

		/**
		 * Picks the button from the event prefix; any text not matched by an earlier branch, such
		 * as "imbalance:...", selects Imbalance. Programmatic setSelected fires no action event,
		 * so the combo boxes are enabled here explicitly.
		 */
		void setValue(String queryText) {
			String colName = queryText.split(":")[0];
			if (queryText.startsWith("gain:")) {
				gainButton.setSelected(true);
			} else if (queryText.startsWith("loss:")) {
				lossButton.setSelected(true);
			} else if (queryText.startsWith("loh:")) {
				lohButton.setSelected(true);
			} else if (MutationType.isValidName(colName)) {
				// Sequence variants
				seqVariantButton.setSelected(true);
				seqVariantCombo.setSelectedItem(colName);
				seqVariantCombo.setEnabled(true);
			} else if (MutationEffect.isValidName(colName)) {
				// Sequence effects
				seqEffectButton.setSelected(true);
				seqEffectCombo.setSelectedItem(colName);
				seqEffectCombo.setEnabled(true);
			} else {
				imbalanceButton.setSelected(true);
			}
		}

		/**
		 * Returns the event name used as the region query prefix; for the sequence kinds, this is
		 * the combo's current item, and Imbalance is the result when none of the other buttons is
		 * selected.
		 */
		public String getValue() {
			if (gainButton.isSelected()) {
				return "gain";
			} else if (lossButton.isSelected()) {
				return "loss";
			} else if (lohButton.isSelected()) {
				return "loh";
			} else if (seqVariantButton.isSelected()) {
				return (String) seqVariantCombo.getSelectedItem();
			} else if (seqEffectButton.isSelected()) {
				return (String) seqEffectCombo.getSelectedItem();
			}

			return "imbalance";
		}

		/**
		 * With no explicit action command, a button reports its label, so these checks match the
		 * "Seq. Variant" and "Seq. Variant Effect" labels. Each click first disables both combos
		 * and then enables only the one that belongs to the clicked button.
		 */
		private class EventButton extends JRadioButton {
			EventButton(String label) {
				super(label);

				this.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						seqVariantCombo.setEnabled(false);
						seqEffectCombo.setEnabled(false);
						if ("Seq. Variant".equals(e.getActionCommand())) {
							seqVariantCombo.setEnabled(true);
						} else if ("Seq. Variant Effect".equals(e.getActionCommand())) {
							seqEffectCombo.setEnabled(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Lays out labels in row 0 and fields in row 1, separated by ":" labels, with defaults chr1,
	 * 10000 and 20000; the fields are not validated.
	 */
	private static class RegionFieldsPanel extends JPanel {
		JTextField chromField;

		JTextField startField;

		JTextField endField;

		public RegionFieldsPanel() {
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 1;
			add(new JLabel("Location "), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			add(new JLabel("Chrom"), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = 1;
			chromField = new JTextField(5);
			chromField.setText("chr1");
			add(chromField, gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 2;
			gbc.gridy = 1;
			add(new JLabel(":"), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 3;
			add(new JLabel("start"), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 3;
			gbc.gridy = 1;
			startField = new JTextField(10);
			startField.setText("10000");
			add(startField, gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 4;
			gbc.gridy = 1;
			add(new JLabel(":"), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 5;
			add(new JLabel("end"), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 5;
			gbc.gridy = 1;
			endField = new JTextField(10);
			endField.setText("20000");
			add(endField, gbc);
		}

		void setValues(String chromosomeName, int start, int end) {
			chromField.setText(chromosomeName);
			startField.setText(Integer.toString(start));
			endField.setText(Integer.toString(end));
		}

		/**
		 * Produces "chrom:start-end", for example "chr5:4321-5678", which RegionPart prefixes with
		 * the event name.
		 */
		public String getRegion() {
			return chromField.getText() + ":" + startField.getText() + "-" + endField.getText();
		}
	}

	private class InclusionPanel extends JPanel {
		JRadioButton requireButton;

		JRadioButton includeButton;

		JRadioButton excludeButton;

		/**
		 * A leading "+" selects Require, "-" selects Exclude, and anything else, including null,
		 * selects Include; getInclusion maps the choice back to the same marks.
		 */
		InclusionPanel(String include) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			includeButton = new JRadioButton("Include");
			requireButton = new JRadioButton("Require");
			excludeButton = new JRadioButton("Exclude");

			if (include != null && include.startsWith("+")) {
				requireButton.setSelected(true);
			} else if (include != null && include.startsWith("-")) {
				excludeButton.setSelected(true);
			} else {
				includeButton.setSelected(true);
			}
			ButtonGroup buttonGroup2 = new ButtonGroup();
			buttonGroup2.add(includeButton);
			buttonGroup2.add(requireButton);
			buttonGroup2.add(excludeButton);

			add(includeButton);
			add(requireButton);
			add(excludeButton);
			add(Box.createVerticalGlue());

			this.setBorder(new TitledBorder("Inclusion"));
		}

		public String getInclusion() {
			if (this.requireButton.isSelected()) {
				return "+";
			} else if (this.excludeButton.isSelected()) {
				return "-";
			} else {
				return "";
			}
		}
	}

	/**
	 * Registers the product, settings provider, options and the organism for GenomicRange, then
	 * opens the dialog with a sample region query and prints the result, which is null after
	 * Cancel.
	 */
	public static void main(String[] args) {
		ProductInfo.setInstance(new NexusProduct());
		ProviderRegistry.setProvider(new NexusSettingsFactory());
		OptionsManager.setInstance(new OptionsManager());
		GenomicRange.setOrganism(BuildSource.getOrCreate("Human", "NCBI Build 36.1", OptionsManager.getInstance()));
		System.err.println(showQueryDialog(null, "gain:chr5:4321-5678"));
	}
}
