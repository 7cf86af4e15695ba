/*
 * Builds a Swing panel of checkable filter rows, grouped into titled sections for copy-number,
 * allelic, sequence-variation, region and gene-regulation filters, all backed by one shared
 * FilterOptions. createGroup picks a row class from each Filter's runtime type, and buildLayout
 * nests the resulting groups in boxes. Rows are later found by walking the component tree.
 * applyFilterValues copies the active-filter map into the rows, and applySelection rebuilds that
 * map from the checked rows; saving, setting defaults and isActive all go through applySelection.
 * With combined filters, sequence-variation filters appear as a check-box grid whose "All" row,
 * "All" column and corner cells are kept consistent with the cells they cover.
 */
package nexus.ui.options;

import bd.nexus.ui.options.ResultsViewOptions;
import app.framework.license.LicenseManager2;
import app.bratetix.ui.PlotPanel;
import nexus.settings.mutation.MutationProcessing;
import nexus.ui.options.FilterOptions.AttributeFilter;
import nexus.ui.options.FilterOptions.Filter;
import nexus.ui.options.FilterOptions.SequenceVariantFilter;
import nexus.ui.options.FilterOptions.ValueFilter;
import app.ui.ApplicationUi;
import app.ui.BoundedDoubleModel;
import app.ui.BoundedLongModel;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.LongField;
import app.ui.ModelTextField;
import app.util.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Displays filter options.
 */
public class FilterOptionsPanel extends PlotPanel {

   /**
    * Shared model: rows hold Filter objects taken from it, and its active-filter map, keyed by row
    * name, is cleared and rebuilt by applySelection and onReset.
    */
   private FilterOptions filterOptions;
   /**
    * The visibility flags below are read only while buildLayout runs, so changing them after
    * construction has no visible effect.
    */
   private boolean showSaveButtons = true;
   private boolean showCopyNumber = true;
   private boolean showAllelic = true;
   private boolean showSeqVar = true;
   private boolean useCombinedFilters = false;
   private boolean showGeneRegulation = true;

   /**
    * Set only when the combined grid is built; isSelectionValid treats null as having nothing to
    * check and returns true.
    */
   private Box seqVarBox = null;

   public FilterOptionsPanel() {
      // Uses the mutation options from the OptionsManager singleton and shows every section, with
      // sequence variants as a plain list rather than the combined grid.
      this(OptionsManager.getInstance().getMutationOptions(), true, true, true, true, false, true);
   }

   public FilterOptionsPanel(FilterOptions options, boolean showSaveButtons, boolean showCopyNumber,
      boolean showAllelic, boolean showSeqVar, boolean useCombinedFilters, boolean showGeneRegulation) {
      this.showSaveButtons = showSaveButtons;
      filterOptions = options;
      this.showCopyNumber = showCopyNumber;
      this.showAllelic = showAllelic;
      // The sequence-variation section needs both the caller's request and
      // LicenseManager2.isImportAllowed(); the combined value is also passed to optionalFilters,
      // so region filters follow the license check.
      this.showSeqVar = showSeqVar && LicenseManager2.isImportAllowed();
      this.useCombinedFilters = useCombinedFilters;
      this.showGeneRegulation = showGeneRegulation;
      // All flags and the options must be assigned before this call, because buildLayout reads
      // them and ends by applying the active filter values to the new rows.
      buildLayout();
   }

   protected FilterOptions getFilterOptions() {
      return filterOptions;
   }

   /**
    * The instanceof tests run in this order, so a filter matching more than one test gets the row
    * class of the first match. Sequence variant filters get a ComboRow, which extends RegionRow
    * and so also carries a region button. An empty array yields an empty group.
    */
   protected static OptionGroupBox createGroup(String title, Filter[] filters) {
      OptionRow[] rows = new OptionRow[filters.length];
      for (int i = 0; i < filters.length; i++) {
         Filter filter = filters[i];
         if (filter instanceof AttributeFilter) {
            rows[i] = new TextValueRow((AttributeFilter) filter);
         } else if (filter instanceof SequenceVariantFilter) {
            rows[i] = new ComboRow((SequenceVariantFilter) filter);
         } else if (filter instanceof ValueFilter) {
            rows[i] = new FileChooserRow((ValueFilter) filter);
         } else {
            rows[i] = new OptionRow(filter);
         }
      }
      return new OptionGroupBox(title, rows);
   }

   private static Box titledBox(String title) {
      Box ret = Box.createVerticalBox();
      ret.setBorder(BorderFactory.createTitledBorder(
         new EtchedBorder(Color.BLACK, Color.GRAY), title));
      return ret;
   }

   /**
    * Returns a new array one longer than others, e.g. prepend("All", {"A","B"}) gives
    * {"All","A","B"}; an empty array gives just {"All"}.
    */
   protected static String[] prepend(String first, String[] others) {
      String[] types = new String[others.length + 1];
      types[0] = first;
      for (int i = 0; i < others.length; i++) {
         types[i + 1] = others[i];
      }
      return types;
   }

   /**
    * Rows are labelled "All" plus TYPE_LABELS and columns "All" plus knownTypeNames; row 0 and
    * column 0 are the "All" cells, and each cell [i][j] is bound to the filter
    * FilterOptions.findCopyStateFilter returns for (i, j).
    */
   private static Box buildGridBox(Filter[] filters) {
      String[] types = prepend("All", MutationProcessing.TYPE_LABELS);
      JLabel[] typeLabels = new JLabel[types.length];
      for (int i = 0; i < types.length; i++) {
         typeLabels[i] = new JLabel(types[i]);
      }
      // Row labels are forced to the widest label's width, e.g. widths 30, 45 and 40 all become
      // 45, with preferred, minimum and maximum set alike so BoxLayout cannot resize them and the
      // check boxes line up in columns.
      int labelWidth = 0;
      for (int i = 0; i < types.length; i++) {
         labelWidth = Math.max(labelWidth, typeLabels[i].getPreferredSize().width);
      }
      for (int i = 0; i < types.length; i++) {
         Dimension sz = typeLabels[i].getPreferredSize();
         sz.width = labelWidth;
         typeLabels[i].setPreferredSize(sz);
         typeLabels[i].setMinimumSize(sz);
         typeLabels[i].setMaximumSize(sz);
      }

      // From here types holds the column names, while typeLabels keeps the row labels, so the row
      // and column counts can differ.
      types = prepend("All", MutationProcessing.knownTypeNames);
      // The header text is drawn rotated a quarter turn, so the widest column name sets the
      // header's height.
      int headerHeight = 0;
      for (int i = 0; i < types.length; i++) {
         headerHeight = Math.max(headerHeight, new JLabel(types[i]).getPreferredSize().width);
      }

      Box gridBox = Box.createVerticalBox();
      gridBox.setAlignmentY(0.0f);

      // The header starts at labelWidth so the rotated names sit above the check-box columns
      // rather than above the row labels.
      RotatedLabelPanel headerPanel = new RotatedLabelPanel(labelWidth, headerHeight, types);
      Box headerBox = Box.createHorizontalBox();
      headerBox.add(headerPanel);
      headerBox.add(Box.createHorizontalGlue());
      gridBox.add(headerBox);

      int w = 0;
      // One array is shared by every cell so handleClick can reach the others. It is filled as the
      // loop runs, but clicks only come after construction, when it is complete.
      final GridCheckBox[][] checkBoxes = new GridCheckBox[typeLabels.length][types.length];
      for (int i = 0; i < typeLabels.length; i++) {
         Box rowBox = Box.createHorizontalBox();
         rowBox.add(typeLabels[i]);
         for (int j = 0; j < types.length; j++) {
            // Each cell is wrapped in a CheckOptionRow so collectRows finds it and store and
            // refresh keep filter.enabled in step with the box.
            final GridCheckBox cell = checkBoxes[i][j] = new GridCheckBox(checkBoxes, i, j,
               FilterOptions.findCopyStateFilter(filters, i, j));
            cell.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent ae) {
                  cell.handleClick(ae);
               }
            });

            rowBox.add(new CheckOptionRow(cell, cell.filter));
            // Ends up as the preferred width of the last cell built; these check boxes carry no
            // text, so this width serves as the column pitch for the rotated header.
            w = cell.getPreferredSize().width;
         }
         rowBox.add(Box.createHorizontalGlue());
         gridBox.add(rowBox);
      }
      gridBox.add(Box.createVerticalGlue());
      // Set after the loop because the cell width is only known once cells exist; paint reads
      // spacing when drawing each header label.
      headerPanel.spacing = w;
      return gridBox;
   }

   /**
    * Protected so a subclass can change the copy-number section; buildLayout calls it only when
    * showCopyNumber is set.
    */
   protected void addCopyNumberRows(Box box) {
      box.add(createGroup("Events", filterOptions.copyNumberTypeFilters()));
      box.add(createGroup("Size / No. of Probes", filterOptions.copyNumberLengthFilters()));
      box.add(createGroup("With no Allelic Events", filterOptions.allelicUncoveredFilters()));
   }

   private void buildLayout() {
      setLayout(new BorderLayout());
      Box panel = Box.createVerticalBox();

      Box topPanel = Box.createHorizontalBox();

      if (showCopyNumber) {
         Box copyNumberBox = titledBox("Copy number events");
         addCopyNumberRows(copyNumberBox);
         copyNumberBox.add(Box.createVerticalGlue());
         topPanel.add(copyNumberBox);
      }

      if (showAllelic) {
         Box allelicBox = titledBox("Allelic events");
         allelicBox.add(createGroup("Events", filterOptions.allelicTypeFilters()));
         allelicBox.add(createGroup("Size / No. of Probes", filterOptions.allelicLengthFilters()));
         allelicBox.add(createGroup("With Copy Number Events", filterOptions.lohCopyNumberFilters()));
         allelicBox.add(createGroup("With no Copy Number Events", filterOptions.lohUncoveredFilters()));
         allelicBox.add(Box.createVerticalGlue());
         topPanel.add(allelicBox);
      }

      if (showSeqVar) {
         Box seqVarBox = titledBox("Seq. Variation Events");
         if (useCombinedFilters) {
            this.seqVarBox = buildGridBox(filterOptions.copyStateFilters());
            seqVarBox.add(this.seqVarBox);
         } else {
            seqVarBox.add(createGroup("Events", filterOptions.sequenceVariantFilters()));
         }
         seqVarBox.add(Box.createVerticalGlue());
         topPanel.add(seqVarBox);
      }

      if (showSaveButtons) {
         // The button bar goes above the filter sections.
         panel.add(buildButtonBar());
      }
      panel.add(topPanel);

      // The bottom strip appears if either part qualifies, and each part is then checked on its
      // own, so it can hold one or both boxes.
      if (LicenseManager2.isAnalysisAllowed() || showGeneRegulation) {
         Box bottomPanel = Box.createHorizontalBox();
         if (LicenseManager2.isAnalysisAllowed()) {
            Box regionBox = titledBox("Region based filters");
            // The empty title makes OptionGroupBox skip its inner border, leaving only the outer
            // titled box.
            regionBox.add(createGroup("", filterOptions.optionalFilters(showCopyNumber, showAllelic, showSeqVar)));

            regionBox.add(Box.createVerticalGlue());
            bottomPanel.add(regionBox);
         }
         if (showGeneRegulation) {
            Box regionBox = titledBox("Gene regulation filters");
            regionBox.add(createGroup("", filterOptions.expressionFilters()));

            regionBox.add(Box.createVerticalGlue());
            bottomPanel.add(regionBox);
         }

         panel.add(bottomPanel);
      }
      add(panel);

      // Must run last: it finds rows by walking this panel's component tree, so every row has to
      // be added first.
      applyFilterValues();
   }

   /**
    * Depth-first search; it does not descend into a GridCheckBox once one is found.
    */
   private static void collectCells(Container c, List<GridCheckBox> cells) {
      for (Component child : c.getComponents()) {
         if (child instanceof GridCheckBox) {
            cells.add((GridCheckBox) child);
         } else if (child instanceof Container) {
            collectCells((Container) child, cells);
         }
      }
   }

   /**
    * Counts the selected cells in one row, including its column-0 "All" cell.
    */
   private static int countSelected(List<GridCheckBox> cells, int row) {
      int ret = 0;
      for (GridCheckBox cell : cells) {
         if (cell.row == row) {
            ret += cell.isSelected() ? 1 : 0;
         }
      }
      return ret;
   }

   /**
    * A row is invalid when its "All" cell is unchecked but some other cell in it is checked. For
    * example, 3 of 4 type cells checked leaves "All" off with a count of 3, so this returns false.
    * Only fully checked or fully empty rows pass, and row 0 is tested the same way.
    */
   public boolean isSelectionValid() {
      if (seqVarBox == null) {
         return true;
      }
      List<GridCheckBox> cells = new ArrayList<GridCheckBox>();
      collectCells(seqVarBox, cells);
      for (GridCheckBox cell : cells) {
         if ((cell.col == 0) && !cell.isSelected() && countSelected(cells, cell.row) > 0) {
            return false;
         }
      }
      return true;
   }

   private JPanel buildButtonBar() {
      Action saveACTION = new AbstractAction("Save Selection") {
         @Override
         public void actionPerformed(ActionEvent ae) {
            saveSelection();
         }
      };
      Action loadACTION = new AbstractAction("Load Selection") {
         @Override
         public void actionPerformed(ActionEvent ae) {
            loadSelection();
         }
      };
      Action resetACTION = new AbstractAction("Clear All") {
         @Override
         public void actionPerformed(ActionEvent ae) {
            onReset();
         }
      };
      Action defaultACTION = new AbstractAction("Set as Default") {
         @Override
         public void actionPerformed(ActionEvent ae) {
            setAsDefault();
         }
      };
      return ButtonBar.create(new Action[]{saveACTION, loadACTION, resetACTION, defaultACTION},
         false, 5);
   }

   /**
    * Stops at each OptionRow without looking inside it, so grid cells are reached through their
    * CheckOptionRow wrappers, not as separate rows.
    */
   private static void collectRows(Container c, List<OptionRow> rows) {
      for (Component child : c.getComponents()) {
         if (child instanceof OptionRow) {
            rows.add((OptionRow) child);
         } else if (child instanceof Container) {
            collectRows((Container) child, rows);
         }
      }
   }

   /**
    * Rows are matched by getName(), which for plain rows is the name set from filter.name and for
    * CheckOptionRow returns filter.name directly. A matching row adopts the map's Filter instance,
    * so later edits go to that shared object; refresh loads its values before the row is checked.
    */
   private void applyFilterValues() {
      Component[] cs = getComponents();
      List<OptionRow> rows = new ArrayList<OptionRow>();
      collectRows(this, rows);
      for (OptionRow row : rows) {
         Filter f = filterOptions.getActiveFilters().get(row.getName());
         if (f != null) {
            row.setFilter(f);
            row.refresh();
            // Called after refresh so that TextValueRow's override enables its now-filled value
            // field.
            row.setChecked(true);
         }
      }
   }

   /**
    * Repeats the dialog until a file is approved without an overwrite clash, the overwrite is
    * confirmed, or the user cancels, which returns null. A name with no dot gets ".xml" added,
    * e.g. "mine" becomes "mine.xml", while "mine.v2" is kept as is.
    */
   private File chooseSaveFile() {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle("Select file to save filters");
      chooser.setFileFilter(FileDialogs.xmlFilter);
      File ret = null;
      do {
         int dialogResult = chooser.showSaveDialog(this);

         if (dialogResult != JFileChooser.APPROVE_OPTION) {
            break;
         }

         ret = chooser.getSelectedFile();
         if (!ret.getName().contains(".")) {
            ret = new File(ret.getPath() + ".xml");
         }

         if (ret.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(null, "File exists.  Overwrite?", "Overwrite?",
               JOptionPane.YES_NO_OPTION);
            if (overwrite != JOptionPane.YES_OPTION) {
               // Declining the overwrite clears ret, so the loop shows the save dialog again.
               ret = null;
            }
         }
      } while (ret == null);
      return ret;
   }

   private void saveSelection() {
      File file = chooseSaveFile();
      if (file == null) {
         return;
      }
      // Record current selection before writing it out
      applySelection();

      // The root element is "filters", with one child per filter from Filter.toXml; loadSelection
      // matches those children back to rows by their "name" attribute.
      Document doc = XmlUtils.createDocument("filters");
      Element filtersNode = doc.getDocumentElement();
      List<OptionRow> rows = new ArrayList<OptionRow>();
      collectRows(this, rows);
      for (OptionRow row : rows) {
         // After applySelection the active map holds exactly the checked rows, so these two checks
         // pick the same set.
         if (!row.isChecked()) {
            continue;
         }
         String name = row.getName();
         Filter f = filterOptions.getActiveFilters().get(name);
         if (f == null) {
            continue;
         }
         filtersNode.appendChild(f.toXml(doc));
      }

      XmlUtils.writeXml(doc, file);
   }

   /**
    * Compares the row's filter name, not the component name, and returns the first match or null
    * if none matches.
    */
   private static OptionRow findRow(List<OptionRow> rows, String name) {
      for (OptionRow row : rows) {
         if (row.getFilter().name.equals(name)) {
            return row;
         }
      }
      return null;
   }

   /**
    * Reads a file written by saveSelection into the rows. Failures other than the two caught
    * exceptions propagate, and the caught ones are only logged.
    */
   private void loadSelection() {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle("Select file to save filters");
      chooser.setFileFilter(FileDialogs.xmlFilter);
      int op = chooser.showOpenDialog(this);
      if (op != JFileChooser.APPROVE_OPTION) {
         return;
      }
      File file = chooser.getSelectedFile();
      // Resets first so rows not named in the file end up unchecked with default values. The
      // active map stays empty until the next applySelection.
      onReset();
      List<OptionRow> rows = new ArrayList<OptionRow>();
      collectRows(this, rows);

      try {
         Document doc = XmlUtils.readXml(new BufferedInputStream(new FileInputStream(file)));
         NodeList filters = doc.getDocumentElement().getChildNodes();
         for (int a = 0; a < filters.getLength(); a++) {
            // Skips non-element children such as whitespace text between elements.
            if (!(filters.item(a) instanceof Element)) {
               continue;
            }
            Element filterElm = (Element) filters.item(a);

            OptionRow row = findRow(rows, filterElm.getAttribute("name"));
            // Names in the file with no matching row are ignored; a matching row's own filter
            // reads the element, refreshes its widgets, then becomes checked.
            if (row != null) {
               row.getFilter().readXml(filterElm);
               row.refresh();
               row.setChecked(true);
            }
         }
      } catch (SAXException ex) {
         Logger.getLogger(FilterOptionsPanel.class.getName()).log(Level.SEVERE, null, ex);
      } catch (FileNotFoundException ex) {
         Logger.getLogger(FilterOptionsPanel.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   @Override
   public void onReset() {
      List<OptionRow> boxes = new ArrayList<OptionRow>();
      collectRows(this, boxes);

      filterOptions.getActiveFilters().clear();
      for (OptionRow row : boxes) {
         row.setChecked(false);
         row.reset();
      }

   }

   private void setAsDefault() {
      if (JOptionPane.showConfirmDialog(null, "Current filter settings will be applied to all projects opened in the future.\n" +
         "Do you want to continue?", "Approve settings", JOptionPane.YES_NO_OPTION)
         != JOptionPane.YES_OPTION) {
         // If not yes, do nothing
         return;
      }
      // Copies the on-screen state into the model first so the saved defaults match what the user
      // sees.
      applySelection();
      filterOptions.saveDefaultFilters();
   }

   /**
    * Rebuilds the active map from scratch from the checked rows. store runs before put so each
    * stored filter carries the widget values; unchecked rows drop out of the map.
    */
   private void applySelection() {
      List<OptionRow> boxes = new ArrayList<OptionRow>();
      collectRows(this, boxes);

      filterOptions.getActiveFilters().clear();
      for (OptionRow row : boxes) {
         if (row.isChecked()) {
            row.store();
            filterOptions.getActiveFilters().put(row.getName(), row.getFilter());
         }
      }
   }

   @Override
   public boolean isActive() {
      applySelection();
      return true;
   }

   public boolean hasSequenceFilter() {
      return filterOptions.hasSequenceFilter();
   }

   @Override
   public String getLabel() {
      return "Filter Data Options";
   }

   /**
    * A type of "D" gives a double field starting at 0.0; any other value gives a long field
    * bounded to 0..Long.MAX_VALUE starting at 0. The height is fixed at 25 and the width ranges
    * from 10 to 100.
    */
   private static JTextField createValueField(boolean editable, String valueType) {
      JTextField ret = null;
      if ("D".equals(valueType)) {
         ret = new ModelTextField(new BoundedDoubleModel(0.0));
      } else {
         ret = new LongField(new BoundedLongModel(0L, 0L, Long.MAX_VALUE));
      }
      ret.setPreferredSize(new Dimension(100, 25));
      ret.setMinimumSize(new Dimension(10, 25));
      ret.setMaximumSize(new Dimension(100, 25));
      ret.setEditable(editable);
      return ret;
   }

   /**
    * Draws the grid's column names turned upright, one per column, spaced by spacing pixels after
    * leftOffset.
    */
   private static class RotatedLabelPanel extends JPanel {

      public int leftOffset;
      public int height;
      public int spacing;
      public String[] labels;

      public RotatedLabelPanel(int leftOffset, int height, String[] labels) {
         this.leftOffset = leftOffset;
         spacing = 10;
         this.labels = labels;
         this.height = height;
      }

      @Override
      public void paint(Graphics g) {
         Graphics2D g2d = (Graphics2D) g;
         // -pi/2 is straight up
         double theta = -Math.PI / 2;
         // At theta = -pi/2, sin is -1 and cos is about 0, so the matrix below turns text to read
         // from bottom to top.
         double sin = Math.sin(theta);
         double cos = Math.cos(theta);
         AffineTransform t = g2d.getTransform();
         // The existing translation is added to every label's origin because each label's
         // transform replaces the panel's translation outright.
         double ox = t.getTranslateX();
         double oy = t.getTranslateY();
         for (int i = 0; i < labels.length; i++) {
            // For example, leftOffset 60 and spacing 21 put label 2 at 60 + 42 + 14 = 116; (2 *
            // spacing) / 3 uses integer division and shifts each label toward its column's middle.
            double x = ox + leftOffset + i * spacing + (2 * spacing) / 3;
            // The baseline is at the panel's bottom edge, so rotated names rise upward from it.
            double y = oy + getHeight();
            AffineTransform r = new AffineTransform(cos, sin, -sin, cos, x, y);
            g2d.setTransform(r);
            g2d.drawString(labels[i], 0, 0);
         }
      }

      @Override
      public Dimension getPreferredSize() {
         return new Dimension(300, height);
      }

      @Override
      public Dimension getMaximumSize() {
         return new Dimension(300, height);
      }
   }

   /**
    * Stacks rows left-aligned and then pads them with alignRows so every value field starts at the
    * same x position; a null or empty name gives no border.
    */
   private static class OptionGroupBox extends Box {

      OptionRow[] rows;

      public OptionGroupBox(String name, OptionRow[] rows) {
         super(BoxLayout.Y_AXIS);
         if (name != null && !name.isEmpty()) {
            setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), name));
         }
         this.rows = rows;
         for (OptionRow row : rows) {
            row.setAlignmentX(0.0f);
            add(row);
            add(Box.createHorizontalGlue());
         }
         OptionRow.alignRows(rows);
      }
   }

   /**
    * Wraps a grid check box so it takes part in row collection; refresh and store map the box's
    * state to filter.enabled. getName returns filter.name because this constructor path never
    * calls setName.
    */
   private static class CheckOptionRow extends OptionRow {

      public CheckOptionRow(JCheckBox checkBox, Filter filter) {
         super(checkBox, filter);
      }

      @Override
      public void refresh() {
         checkBox.setSelected(filter.enabled);
      }

      @Override
      public void store() {
         filter.enabled = checkBox.isSelected();
      }

      @Override
      public String getName() {
         return filter.name;
      }
   }

   /**
    * One grid cell with its row, its column and the shared grid, so a click can update linked
    * "All" cells.
    */
   private static class GridCheckBox extends JCheckBox {

      private GridCheckBox[][] grid;
      private int row;
      private int col;
      private Filter filter;

      public GridCheckBox(GridCheckBox[][] grid, int row, int col, Filter filter) {
         this.grid = grid;
         this.row = row;
         this.col = col;
         this.filter = filter;
      }

      private void setLinkedSelected(boolean b, boolean calcRowColumn) {
         // calcRowColumn is not used; the selection is set directly
         setSelected(b);
      }

      /**
       * Starts at row 1, so the "All" row is left out of the count.
       */
      private int countColumn(int i) {
         int ret = 0;
         for (int ro = 1; ro < grid.length; ro++) {
            ret += grid[ro][i].isSelected() ? 1 : 0;
         }
         return ret;
      }

      /**
       * Starts at column 1, so the row's own "All" cell is left out of the count.
       */
      private int countRow(int i) {
         int ret = 0;
         for (int co = 1; co < grid[i].length; co++) {
            ret += grid[i][co].isSelected() ? 1 : 0;
         }
         return ret;
      }

      /**
       * newVal is the box's state after the click. The corner cell sets the whole grid, a row-0
       * cell sets its column, and a column-0 cell sets its row; other cells change only
       * themselves. All "All" cells are then recomputed from the ordinary cells.
       */
      public void handleClick(ActionEvent ae) {
         boolean newVal = isSelected();
         int rSize = grid.length;
         int cSize = grid[0].length;

         // Propagate click if all
         if (row == 0 && col == 0) {
            for (int ro = 0; ro < rSize; ro++) {
               for (int co = 0; co < cSize; co++) {
                  grid[ro][co].setLinkedSelected(newVal, false);
               }
            }
         } else if (row == 0) {
            for (int ro = 0; ro < rSize; ro++) {
               grid[ro][col].setLinkedSelected(newVal, false);
            }
         } else if (col == 0) {
            for (int co = 0; co < cSize; co++) {
               grid[row][co].setLinkedSelected(newVal, false);
            }
         }

         // Update row all states
         for (int ro = 1; ro < rSize; ro++) {
            // A row's "All" is checked only when every ordinary cell in that row is, e.g. 4 of 4
            // with 5 columns.
            boolean rowVal = countRow(ro) == (grid[0].length - 1);
            grid[ro][0].setLinkedSelected(rowVal, true);
         }
         // Update column all states
         for (int co = 1; co < cSize; co++) {
            boolean colVal = countColumn(co) == (grid.length - 1);
            grid[0][co].setLinkedSelected(colVal, true);
         }
         // Update total all state
         int count = 0;
         for (int ro = 1; ro < rSize; ro++) {
            for (int co = 1; co < cSize; co++) {
               count += grid[ro][co].isSelected() ? 1 : 0;
            }
         }
         // In a 4x5 grid the corner is checked only when all 3 * 4 = 12 ordinary cells are.
         boolean finalVal = count == (grid.length - 1) * (grid[0].length - 1);
         grid[0][0].setLinkedSelected(finalVal, true);
      }
   }

   /**
    * Base row: a check box, then any extra widgets. refresh, store and reset do nothing here;
    * subclasses override them to move values between widgets and the filter.
    */
   private static class OptionRow extends Box {

      protected JCheckBox checkBox;
      protected Filter filter;

      public OptionRow(JCheckBox checkBox, Filter filter) {
         super(BoxLayout.X_AXIS);
         this.checkBox = checkBox;
         this.filter = filter;

         initRow();
      }

      public OptionRow(Filter filter) {
         super(BoxLayout.X_AXIS);
         this.filter = filter;

         // The component name is what applyFilterValues and applySelection use as the active-map
         // key.
         setName(filter.name); // box name
         checkBox = new JCheckBox(filter.name); // box text

         initRow();
      }

      /**
       * The listener copies the box's state into filter.setEnabled on user clicks; setChecked
       * calls setSelected, which sends no action event, so it does not trigger this.
       */
      private void initRow() {
         add(checkBox);
         checkBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
               filter.setEnabled(checkBox.isSelected());
            }
         });
      }

      public boolean isChecked() {
         return checkBox.isSelected();
      }

      public void setChecked(boolean b) {
         checkBox.setSelected(b);
      }

      public void setFilter(Filter filter) {
         this.filter = filter;
      }

      public Filter getFilter() {
         return filter;
      }

      public void refresh() {
      }

      public void store() {
      }

      public void reset() {
      }

      /**
       * Returns the width of the check box component of the box (do not include space used for other components).
       */
      public int getCheckWidth() {
         return checkBox.getPreferredSize().width;
      }

      public void addFiller(Filler f) {
         // Add filler at index 1 (index 0 is the check box)
         add(f, 1);
      }

      /**
       * Pads each row by the difference from the widest left part, e.g. widths 80 and 120 give
       * fillers of 40 and 0, so the fields that follow line up.
       */
      static void alignRows(OptionRow[] rows) {
         int maxWidth = 0;
         // Find the max width of the components on the left of field
         for (OptionRow row : rows) {
            maxWidth = Math.max(maxWidth, row.getCheckWidth());
         }
         // Add filler to each component to correct width
         for (OptionRow row : rows) {
            int h = row.checkBox.getPreferredSize().height;
            int w = maxWidth - row.getCheckWidth();
            Filler f = new Filler(new Dimension(0, 0), new Dimension(w, 0), new Dimension(w, 0));
            row.addFiller(f);
         }
      }
   }

   private static class TextValueRow extends OptionRow {

      private JTextField valueField;

      public TextValueRow(AttributeFilter filter) {
         super(filter);
         // A numberType of "D" gives a decimal field; anything else gives a non-negative
         // whole-number field.
         valueField = createValueField(true, filter.numberType);
         valueField.setEnabled(false);

         checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               valueField.setEnabled(checkBox.isSelected());
               if (checkBox.isSelected()) {
                  valueField.requestFocusInWindow();
                  valueField.selectAll();
               }
            }
         });

         JLabel label = new JLabel(filter.unit);
         // Final order is check box, 5px gap, value field, 5px gap, unit label; alignRows later
         // inserts its padding at index 1, right after the check box.
         add(checkBox);
         add(new Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 0)));
         add(valueField);
         add(new Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, 0)));
         add(label);
      }

      @Override
      public void setChecked(boolean b) {
         // setSelected sends no action event, so the field's enabled state is synced here to cover
         // programmatic checks from load and apply.
         super.setChecked(b);
         valueField.setEnabled(checkBox.isSelected());
      }

      @Override
      public void refresh() {
         // Shows the filter's stored text. Edits reach the filter only through store, so typing
         // alone does not change the model.
         valueField.setText(((AttributeFilter) filter).value);
      }

      @Override
      public void store() {
         ((AttributeFilter) filter).value = valueField.getText();
      }

      @Override
      public void reset() {
         // Shows "0" and disables the field; the filter's value stays unchanged until the next
         // store.
         valueField.setText("0");
         valueField.setEnabled(false);
      }
   }

   /**
    * The button follows the check box through a ChangeListener, which also fires on setSelected,
    * so programmatic checks enable it too.
    */
   private static class FileChooserRow extends OptionRow {

      public FileChooserRow(Filter filter) {
         super(filter);

         JButton selectFileBtn = new JButton(new AbstractAction("Select file...") {
            @Override
            public void actionPerformed(ActionEvent ae) {
               chooseFile();
            }
         });
         selectFileBtn.setEnabled(false);
         checkBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
               selectFileBtn.setEnabled(checkBox.isSelected());
            }
         });
         add(selectFileBtn);
      }

      /**
       * Requires an open project, because the default directory comes from its organism. The
       * chosen path is written straight into the filter, so no store step is needed.
       */
      private void chooseFile() {
         if (nexus.data.Project.getCurrent() == null) {
            JOptionPane.showMessageDialog(null, "A project must be opened to change selections.");
            return;
         }
         // The value must be non-null here. An empty path starts the chooser in the organism's
         // "customtracks-bin" directory, while a stored path starts there with that file
         // preselected.
         String defDir = ((ValueFilter) filter).value;
         File def;
         if (defDir.isEmpty()) {
            File root = nexus.data.Project.getCurrent().getOrganism().getOrganismDir();
            def = new File(root, "customtracks-bin");
         } else {
            def = new File(defDir);
         }
         JFileChooser chooser = new JFileChooser(def);
         if (!defDir.isEmpty()) {
            chooser.setSelectedFile(def);
         }
         chooser.setDialogTitle("Select file for filtering");
         chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
               return pathname != null
                  && (pathname.getName().toLowerCase().endsWith(".bed.bin")
                  || pathname.isDirectory());
            }

            @Override
            public String getDescription() {
               return "bin files (.bed.bin)";
            }
         });

         int op = chooser.showOpenDialog(getTopLevelAncestor());
         if (op != JFileChooser.APPROVE_OPTION) {
            return;
         }
         File f = chooser.getSelectedFile();
         ((ValueFilter) filter).value = f.getPath();
      }

      @Override
      public void reset() {
         ((ValueFilter) filter).value = "";
      }
   }

   /**
    * Adds a region button that opens a modal dialog; in this file it is created only through
    * ComboRow, and its filter is cast to SequenceVariantFilter.
    */
   private static class RegionRow extends OptionRow {

      public RegionRow(Filter filter) {
         super(filter);
         JButton selectRegionBtn = new JButton(new AbstractAction("Select regions...") {
            @Override
            public void actionPerformed(ActionEvent ae) {
               openRegionDialog();
            }
         });
         selectRegionBtn.setEnabled(false);
         checkBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
               selectRegionBtn.setEnabled(checkBox.isSelected());
            }
         });
         add(selectRegionBtn);
      }

      /**
       * setVisible blocks until the modal dialog closes; any changes go directly into the filter's
       * regionBases object, with no store step.
       */
      private void openRegionDialog() {
         if (nexus.data.Project.getCurrent() == null) {
            JOptionPane.showMessageDialog(null, "A project must be opened to change selections.");
            return;
         }
         RegionDialog dialog = new RegionDialog(((SequenceVariantFilter)filter).regionBases);
         dialog.setSize(DialogUtils.getClampedDialogSize(0.65f, 0.7f));
         dialog.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(),
            dialog));
         dialog.setModal(true);
         dialog.setVisible(true);
      }

      @Override
      public void reset() {
         ((SequenceVariantFilter) filter).regionBases.reset();
      }
   }

   /**
    * If the check box text holds "/", e.g. "A/B", the label is replaced by a combo offering "A"
    * and "B", placed between the box and the region button. Text without "/" leaves chrIndex null
    * and the row acts as a plain RegionRow.
    */
   private static class ComboRow extends RegionRow {

      JComboBox chrIndex;

      public ComboRow(Filter filter) {
         super(filter);
         String[] opts = checkBox.getText().split("/");
         if (opts.length > 1) {
            // The height is taken before the text is cleared so the combo matches the height of
            // the labelled box.
            int h = checkBox.getPreferredSize().height;
            checkBox.setText("");
            // Pins the now empty box to its minimum size so it does not stretch in the row.
            checkBox.setMaximumSize(checkBox.getMinimumSize());
            chrIndex = new JComboBox(opts);
            chrIndex.setPreferredSize(new Dimension(chrIndex.getPreferredSize().width, h));
            chrIndex.setMaximumSize(new Dimension(chrIndex.getPreferredSize().width, h));
            add(chrIndex, 1); // Put combo box between check box and region button
         }
      }

      /**
       * Includes the combo so alignRows pads after it, lining up the region buttons across rows.
       */
      @Override
      public int getCheckWidth() {
         return chrIndex == null ? super.getCheckWidth()
            : checkBox.getPreferredSize().width + chrIndex.getPreferredSize().width;
      }

      @Override
      public void addFiller(Filler f) {
         // Put the filler after the check box, or after the combo box if there is one
         add(f, chrIndex == null ? 1 : 2);
      }

      @Override
      public void refresh() {
         if (chrIndex != null) {
            // mode is used as the combo index, so it must lie within the number of options split
            // from the label.
            chrIndex.setSelectedIndex(((SequenceVariantFilter) filter).mode);
         }
      }

      @Override
      public void store() {
         if (chrIndex != null) {
            ((SequenceVariantFilter) filter).mode = chrIndex.getSelectedIndex();
         }
      }

      @Override
      public void reset() {
         ((SequenceVariantFilter) filter).mode = 0;
      }
   }

   /**
    * Changes are made in the track panel and copied into regionBases only when Ok is pressed;
    * Cancel disposes the dialog without copying.
    */
   private static class RegionDialog extends JDialog {

   private TrackSelectionPanel trackPanel;
   ResultsViewOptions regionBases;
   

   public RegionDialog(ResultsViewOptions regionBases) {
      super(ApplicationUi.getInstance().getFrame(), "Select Regions");
      this.regionBases = regionBases;

      buildContent();
   }

      private void buildContent() {
      // Uses the current project's organism; callers check that a project is open before building
      // this dialog.
      trackPanel = new TrackSelectionPanel(nexus.data.Project.getCurrent().getOrganism(), this.regionBases, true, true);
      add(new JScrollPane(trackPanel));
      // The scroll pane takes the content pane's default center position, and the button bar goes
      // to its "South" edge.
      add(ButtonBar.create(new Action[]{
            new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent ae) {
               applyRegions();
               dispose();
            }
         },
            new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent ae) {
               dispose();
            }
         }
         }, true, 5), "South");
      }

      /**
       * Copies the track panel's state into the shared regionBases, which is the object the row's
       * filter holds.
       */
      public void applyRegions() {
      this.trackPanel.storeSettings(this.regionBases);
      }
   }
}
