/*
 * Builds an options panel that edits the shared enrichment settings: a checkbox for ignoring sex
 * chromosomes, a direction combo for the primary and secondary sort, and eight rows, one per
 * result column, each with an include checkbox and a primary and a secondary radio button.
 * initComponents reads the current EnrichmentSettings from OptionsManager and seeds every control
 * from it. Nothing is written back until isActive copies the checkbox, the two sort choices and
 * the checked columns into that same settings object. All row radios share two ButtonGroups, one
 * per sort level, so at most one column holds each role, and two invisible buttons in those groups
 * let a row give its role up. Listeners in the nested row class keep a column from being primary
 * and secondary at once, and drop a row's roles whenever its include box is toggled.
 */
package bd.nexus.ui.cghgsea;

import app.bratetix.ui.PlotPanel;
import nexus.ui.options.OptionsManager;
import app.util.Core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EnrichmentOptionsPanel extends PlotPanel 
{
	private ColumnChoicePanel gainScoreRow;
	private ColumnChoicePanel gainPValueRow;
	private ColumnChoicePanel lossScoreRow;
	private ColumnChoicePanel lossPValueRow;
	private ColumnChoicePanel maxScoreRow;
	private ColumnChoicePanel maxPValueRow;
	private ColumnChoicePanel sumScoreRow;
	private ColumnChoicePanel sumPValueRow;
	
	/**
	 * Entry 0 is Ascending and entry 1 is Descending, matching EnrichmentSettings.ASCENDING_INDEX
	 * and DESCENDING_INDEX, so the selected index is stored and restored as it is.
	 */
	private JComboBox primarySortCombo;
	private JComboBox secondarySortCombo;
	
	// hidden buttons that take the group selection when no row is chosen
	private javax.swing.JRadioButton primaryButton;
	/**
	 * The nested rows reach these two through EnrichmentOptionsPanel.this, because the rows' own
	 * radio fields have the same names and shadow them.
	 */
	private javax.swing.JRadioButton secondaryButton;
	
        private String primarySortColumn;
        private String secondarySortColumn;
        
        /**
         * These stay 0, which selects Ascending, when the settings hold no sort pair for that
         * level.
         */
        private int primarySortIndex;
        private int secondarySortIndex;
        
        private JCheckBox ignoreSexChromosomesBox;
        /**
         * This is the settings' own list, not a copy, since getSelectedColumns returns the live
         * field; isActive later refills that same list. It is read only during construction, to
         * decide which rows start checked.
         */
        private List<String> availableColumns;
        
        private EnrichmentSettings settings;
        
        private static final String ASCENDING = "Ascending";
	private static final String DESCENDING = "Descending";
	
	// *************************************************************************
	// ***** Con/Destructors ***************************************************
	// *************************************************************************
	
	public EnrichmentOptionsPanel ()
	{
		initComponents();
	}
	
	// *************************************************************************
	// ***** Initialization ****************************************************
	// *************************************************************************
	
	private void initComponents ()
	{
            // Every control is seeded from this object and isActive writes back into it, so the
            // panel edits the settings in place.
            this.settings = OptionsManager.getInstance().getCghgseaOptions();
            this.availableColumns = settings.getSelectedColumns();
            
            Core<String, Integer> primarySortPair = settings.getPrimarySort();
            Core<String, Integer> secondarySortPair = settings.getSecondarySort();
            
            
            // A null pair leaves the column name null and the index 0. A pair is null when no
            // column held that role at the last save. In that case no row starts selected for that
            // role.
            if (primarySortPair != null) {
                this.primarySortColumn = primarySortPair.first;
                this.primarySortIndex = primarySortPair.second;
            }
            
            if (secondarySortPair != null) {
                this.secondarySortColumn = secondarySortPair.first;
                this.secondarySortIndex = secondarySortPair.second;
            }
            
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		Box ignoreSexRow = Box.createHorizontalBox();
		this.ignoreSexChromosomesBox = new JCheckBox("Ignore sex chromosomes");
		ignoreSexChromosomesBox.setSelected(settings.isIgnoreSexChromosomes());
		ignoreSexRow.add(ignoreSexChromosomesBox);
		ignoreSexRow.add(Box.createHorizontalGlue());
		this.add(ignoreSexRow);

		this.add(Box.createVerticalStrut(20));
		
		final ButtonGroup primaryGroup = new ButtonGroup();
		final ButtonGroup secondaryGroup = new ButtonGroup();
			
		Box columnsBox = Box.createVerticalBox();
		columnsBox.setBorder(BorderFactory.createLineBorder(Color.black));
		
		Box headerRow = Box.createHorizontalBox();
		headerRow.setMaximumSize(new Dimension(1000, 25));
		
		headerRow.add(Box.createRigidArea(new Dimension(70, 25)));
		JLabel primaryHeader = new JLabel("Primary Sort");
		primaryHeader.setPreferredSize(new Dimension(100, 25));
		primaryHeader.setMaximumSize(new Dimension(100, 25));
		headerRow.add(primaryHeader);
		headerRow.add(Box.createHorizontalStrut(5));
		
		JLabel secondaryHeader = new JLabel("Secondary Sort");
		secondaryHeader.setPreferredSize(new Dimension(100, 25));
		secondaryHeader.setMaximumSize(new Dimension(100, 25));
		headerRow.add(secondaryHeader);
		headerRow.add(Box.createHorizontalGlue());
		
		columnsBox.add(headerRow);
		
		Box sortRow = Box.createHorizontalBox();
		sortRow.setMaximumSize(new Dimension(1000, 25));
		
		sortRow.add(Box.createRigidArea(new Dimension(70, 25)));
		
		primarySortCombo = new JComboBox(new String[] { ASCENDING, DESCENDING });
		
		// An index of -1 leaves the combo empty. A stored index of 2 or more makes
		// setSelectedIndex throw IllegalArgumentException.
		primarySortCombo.setSelectedIndex(primarySortIndex);
		primarySortCombo.setPreferredSize(new Dimension(100, 25));
		primarySortCombo.setMaximumSize(new Dimension(100, 25));
		
		sortRow.add(primarySortCombo);
		sortRow.add(Box.createHorizontalStrut(5));
		
		secondarySortCombo = new JComboBox(new String[] { ASCENDING, DESCENDING });
		secondarySortCombo.setSelectedIndex(secondarySortIndex);
		secondarySortCombo.setPreferredSize(new Dimension(100, 25));
		secondarySortCombo.setMaximumSize(new Dimension(100, 25));
		
		sortRow.add(secondarySortCombo);
		sortRow.add(Box.createHorizontalGlue());
		  
		columnsBox.add(sortRow);
                
                
		
		Box gainScoreBox = Box.createHorizontalBox();
		// Each row starts checked only if its column name is in the stored list. It starts with
		// its primary or secondary radio selected when that name equals the stored sort column.
		// With the defaults, Max P-Value starts checked and primary, and Max Score starts checked
		// and secondary. All rows must be given the same two groups for the one-column-per-role
		// rule to hold.
		gainScoreRow = new ColumnChoicePanel(EnrichmentSettings.GAIN_SCORE, availableColumns.indexOf(EnrichmentSettings.GAIN_SCORE) >= 0, EnrichmentSettings.GAIN_SCORE.equals(primarySortColumn), EnrichmentSettings.GAIN_SCORE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		gainScoreBox.add(gainScoreRow);
		gainScoreBox.add(Box.createHorizontalGlue());
		columnsBox.add(gainScoreBox);
		
		Box gainPValueBox = Box.createHorizontalBox();
		gainPValueRow = new ColumnChoicePanel(EnrichmentSettings.GAIN_P_VALUE, availableColumns.indexOf(EnrichmentSettings.GAIN_P_VALUE) >= 0, EnrichmentSettings.GAIN_P_VALUE.equals(primarySortColumn), EnrichmentSettings.GAIN_P_VALUE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		gainPValueBox.add(gainPValueRow);
		gainPValueBox.add(Box.createHorizontalGlue());
		columnsBox.add(gainPValueBox);
		
		Box lossScoreBox = Box.createHorizontalBox();
		lossScoreRow = new ColumnChoicePanel(EnrichmentSettings.LOSS_SCORE, availableColumns.indexOf(EnrichmentSettings.LOSS_SCORE) >= 0, EnrichmentSettings.LOSS_SCORE.equals(primarySortColumn), EnrichmentSettings.LOSS_SCORE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		lossScoreBox.add(lossScoreRow);
		lossScoreBox.add(Box.createHorizontalGlue());
		columnsBox.add(lossScoreBox);
		
		Box lossPValueBox = Box.createHorizontalBox();
		lossPValueRow = new ColumnChoicePanel(EnrichmentSettings.LOSS_P_VALUE, availableColumns.indexOf(EnrichmentSettings.LOSS_P_VALUE) >= 0, EnrichmentSettings.LOSS_P_VALUE.equals(primarySortColumn), EnrichmentSettings.LOSS_P_VALUE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		lossPValueBox.add(lossPValueRow);
		lossPValueBox.add(Box.createHorizontalGlue());
		columnsBox.add(lossPValueBox);
		
		Box maxScoreBox = Box.createHorizontalBox();
		maxScoreRow = new ColumnChoicePanel(EnrichmentSettings.MAX_SCORE, availableColumns.indexOf(EnrichmentSettings.MAX_SCORE) >= 0, EnrichmentSettings.MAX_SCORE.equals(primarySortColumn), EnrichmentSettings.MAX_SCORE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		maxScoreBox.add(maxScoreRow);
		maxScoreBox.add(Box.createHorizontalGlue());
		columnsBox.add(maxScoreBox);
		
		Box maxPValueBox = Box.createHorizontalBox();
		maxPValueRow = new ColumnChoicePanel(EnrichmentSettings.MAX_P_VALUE, availableColumns.indexOf(EnrichmentSettings.MAX_P_VALUE) >= 0, EnrichmentSettings.MAX_P_VALUE.equals(primarySortColumn), EnrichmentSettings.MAX_P_VALUE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		maxPValueBox.add(maxPValueRow);
		maxPValueBox.add(Box.createHorizontalGlue());
		columnsBox.add(maxPValueBox);
		
		Box sumScoreBox = Box.createHorizontalBox();
		sumScoreRow = new ColumnChoicePanel(EnrichmentSettings.SUM_SCORE, availableColumns.indexOf(EnrichmentSettings.SUM_SCORE) >= 0, EnrichmentSettings.SUM_SCORE.equals(primarySortColumn), EnrichmentSettings.SUM_SCORE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		sumScoreBox.add(sumScoreRow);
		sumScoreBox.add(Box.createHorizontalGlue());
		columnsBox.add(sumScoreBox);
		
		Box sumPValueBox = Box.createHorizontalBox();
		sumPValueRow = new ColumnChoicePanel(EnrichmentSettings.SUM_P_VALUE, availableColumns.indexOf(EnrichmentSettings.SUM_P_VALUE) >= 0, EnrichmentSettings.SUM_P_VALUE.equals(primarySortColumn), EnrichmentSettings.SUM_P_VALUE.equals(secondarySortColumn), primaryGroup, secondaryGroup);
		sumPValueBox.add(sumPValueRow);
		sumPValueBox.add(Box.createHorizontalGlue());
		columnsBox.add(sumPValueBox);
		
		// This extra row holds the invisible buttons, laid out with the same spacing as the header
		// and sort rows.
		Box radioRow = Box.createHorizontalBox();
		radioRow.setMaximumSize(new Dimension(1000, 25));
		
		radioRow.add(Box.createRigidArea(new Dimension(70, 25)));
		
		primaryButton = new JRadioButton();
		primaryButton.setPreferredSize(new Dimension(100, 25));
		
		radioRow.add(primaryButton);
		radioRow.add(Box.createHorizontalStrut(5));
		
		secondaryButton = new JRadioButton();
		secondaryButton.setPreferredSize(new Dimension(100, 25));
		radioRow.add(secondaryButton);
		radioRow.add(Box.createHorizontalGlue());
		
		columnsBox.add(radioRow);
		
		// Clicking a hidden button moves its group's selection onto it, which unselects whichever
		// row held that role. That role then reads as null in getPrimarySortColumn or
		// getSecondarySortColumn.
		primaryGroup.add(primaryButton);
		secondaryGroup.add(secondaryButton);
		
		// The buttons are hidden but stay in their groups, so they can hold a selection without
		// being shown.
		primaryButton.setVisible(false);
		secondaryButton.setVisible(false);
		
		columnsBox.add(Box.createVerticalGlue());
		this.add(columnsBox);
        }
	
	// *************************************************************************
	// ***** Public Methods ****************************************************
	// *************************************************************************
	
	public boolean isIgnoreSexChromosomes ()
	{
		return ignoreSexChromosomesBox.isSelected();
	}
	
	// *************************************************************************
	// ***** Public Methods (app.bratetix.ui.PlotPanel) ***************************
	// *************************************************************************
	
	@Override
	public boolean isActive ()
	{
		// Commits every control into the shared settings object and always returns true.
		settings.setIgnoreSexChromosomes(ignoreSexChromosomesBox.isSelected());
		
		// A null column, meaning the hidden button or no row holds the role, makes setPrimarySort
		// or setSecondarySort clear that sort. The combo index passed alongside is then dropped.
		String primaryColumn = getPrimarySortColumn();
		String secondaryColumn = getSecondarySortColumn();
		
		settings.setPrimarySort(primaryColumn, this.primarySortCombo.getSelectedIndex());
		settings.setSecondarySort(secondaryColumn, this.secondarySortCombo.getSelectedIndex());
		
                // The stored list follows the set's iteration order, not the row order on screen.
                settings.setSelectedColumns(getSelectedColumns());
		return true;
	}
	
	@Override
	public String getLabel ()
	{
		return "Enrichment Options";
	}

	// *************************************************************************
	// ***** Private Methods ***************************************************
	// *************************************************************************
	
	private String getPrimarySortColumn ()
	{
		// Rows are scanned in a fixed order and the first selected one wins; the shared
		// ButtonGroup keeps at most one selected. The label returned is the EnrichmentSettings
		// column constant, so it matches the equals checks in initComponents on the next load.
		if (gainScoreRow.isPrimary()) {
			return gainScoreRow.getLabel();
		}
		if (gainPValueRow.isPrimary()) {
			return gainPValueRow.getLabel();
		}

		if (lossScoreRow.isPrimary()) {
			return lossScoreRow.getLabel();
		}
		if (lossPValueRow.isPrimary()) {
			return lossPValueRow.getLabel();
		}

		if (maxScoreRow.isPrimary()) {
			return maxScoreRow.getLabel();
		}
		if (maxPValueRow.isPrimary()) {
			return maxPValueRow.getLabel();
		}

		if (sumScoreRow.isPrimary()) {
			return sumScoreRow.getLabel();
		}
		if (sumPValueRow.isPrimary()) {
			return sumPValueRow.getLabel();
		}

		// This is reached when the hidden primary button holds the group's selection, or when no
		// row was ever selected.
		return null;
	}
	
	/**
	 * Same scan over the secondary radios; a null result means no secondary sort.
	 */
	private String getSecondarySortColumn ()
	{
		if (gainScoreRow.isSecondary()) {
			return gainScoreRow.getLabel();
		}
		if (gainPValueRow.isSecondary()) {
			return gainPValueRow.getLabel();
		}

		if (lossScoreRow.isSecondary()) {
			return lossScoreRow.getLabel();
		}
		if (lossPValueRow.isSecondary()) {
			return lossPValueRow.getLabel();
		}

		if (maxScoreRow.isSecondary()) {
			return maxScoreRow.getLabel();
		}
		if (maxPValueRow.isSecondary()) {
			return maxPValueRow.getLabel();
		}

		if (sumScoreRow.isSecondary()) {
			return sumScoreRow.getLabel();
		}
		if (sumPValueRow.isSecondary()) {
			return sumPValueRow.getLabel();
		}

		return null;
	}
	
	private Set<String> getSelectedColumns ()
	{
		// A HashSet cannot hold duplicate names and keeps no order. Checking a column here is
		// separate from giving it a sort role.
		Set<String> selected = new HashSet<>();
		if (gainScoreRow.isIncluded()) {
			selected.add(gainScoreRow.getLabel());
		}
		if (gainPValueRow.isIncluded()) {
			selected.add(gainPValueRow.getLabel());
		}

		if (lossScoreRow.isIncluded()) {
			selected.add(lossScoreRow.getLabel());
		}
		if (lossPValueRow.isIncluded()) {
			selected.add(lossPValueRow.getLabel());
		}

		if (maxScoreRow.isIncluded()) {
			selected.add(maxScoreRow.getLabel());
		}
		if (maxPValueRow.isIncluded()) {
			selected.add(maxPValueRow.getLabel());
		}

		if (sumScoreRow.isIncluded()) {
			selected.add(sumScoreRow.getLabel());
		}
		if (sumPValueRow.isIncluded()) {
			selected.add(sumPValueRow.getLabel());
		}
		
		return selected;
	}
	// *************************************************************************
	// ***** Nested Types ******************************************************
	// *************************************************************************
	
	private class ColumnChoicePanel extends JPanel
	{
		private JCheckBox includeBox;
		private JRadioButton primaryButton;
		private JRadioButton secondaryButton;
		
		private String label;
		
		// *********************************************************************
		// ***** Con/Destructors ***********************************************
		// *********************************************************************
		
		private ColumnChoicePanel (
			String label, 
			boolean included, 
			boolean isPrimary, 
			boolean isSecondary, 
			ButtonGroup primaryGroup, 
			ButtonGroup secondaryGroup
		) 
		{
			this.label = label;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			
			Box box = Box.createHorizontalBox();
			
			includeBox = new JCheckBox(getLabel());
			// Toggling the include box either way drops this row's roles by clicking the hidden
			// buttons. It then enables the radios only while the row is checked, so an excluded
			// column cannot be picked as a sort column. Unqualified primaryButton and
			// secondaryButton here refer to this row's own radios.
			includeBox.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (isPrimary()) {
							EnrichmentOptionsPanel.this.primaryButton.doClick();
						}

						if (isSecondary()) {
							EnrichmentOptionsPanel.this.secondaryButton.doClick();
						}

						primaryButton.setEnabled(isIncluded());
						secondaryButton.setEnabled(isIncluded());
					}	
			});
			includeBox.setPreferredSize(new Dimension(100, 25));
			
			box.add(includeBox);
			primaryButton = new JRadioButton();
			primaryButton.setPreferredSize(new Dimension(100, 25));
			// The radio joins the shared group before setSelected, so selecting it unselects any
			// earlier row that held the role.
			primaryGroup.add(primaryButton);
			primaryButton.setSelected(isPrimary);
			
			box.add(primaryButton);
			secondaryButton = new JRadioButton();
			secondaryButton.setPreferredSize(new Dimension(100, 25));
			secondaryGroup.add(secondaryButton);
			secondaryButton.setSelected(isSecondary);
			
			box.add(secondaryButton);
			box.add(Box.createHorizontalGlue());
			
			add(box);
			
			// Choosing this column as primary clears its secondary role through the hidden
			// secondary button, so one column is never both. The secondary listener below does the
			// same the other way round.
			primaryButton.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (isSecondary()) {
							EnrichmentOptionsPanel.this.secondaryButton.doClick();
						}
					}
			});
			secondaryButton.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (isPrimary()) {
							EnrichmentOptionsPanel.this.primaryButton.doClick();
						}
					}
			});
			
			// setSelected fires no ActionEvent. Seeding the checkbox here therefore does not run
			// the include listener, and the roles set above survive construction.
			includeBox.setSelected(included);
			
			// The radios start enabled only for rows whose column was in the stored selection.
			primaryButton.setEnabled(included);
			secondaryButton.setEnabled(included);
		}
		
		// *********************************************************************
		// ***** Public Methods ************************************************
		// *********************************************************************
		
		public String getLabel () {
			return label;
		}
		
		public boolean isIncluded () {
			return includeBox.isSelected();
		}
		
		public boolean isPrimary () {
			return primaryButton.isSelected();
		}
		
		public boolean isSecondary () {
			return secondaryButton.isSelected();
		}
	}
}
