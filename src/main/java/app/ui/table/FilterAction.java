/*
 * Shows a modal dialog with one text field per column named by getFilterColumns and turns the
 * entries into case-insensitive pattern filters installed on the table. Each field holds a
 * comma-separated list of wildcard terms, and blank fields filter nothing. Entered texts are kept
 * per column name and prefill the fields the next time the dialog opens. Cancelling leaves the
 * table's current filters untouched.
 */
package app.ui.table;

import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Filter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.PatternFilter;

/**
 * A preconfigured action for filtering JXTable instances. Presents the user with a dialog to enter
 * filter criteria, including Clear and Cancel/Ok buttons.
 */
public abstract class FilterAction extends AbstractAction
{
    private JXTable table;
    private String[] filterColumns;
    /**
     * True after Cancel or after closing the window; actionPerformed reads it to discard the
     * dialog's result, which is null in that case.
     */
    protected boolean cancelled;
    /**
     * Last texts entered, keyed by column name, replaced after each accepted dialog.
     */
    private HashMap<String, String> filterTexts;
    private JTextField[] inputs;

    public FilterAction(JXTable table)
    {
        this("Filter", table);
    }

    public FilterAction(String name, JXTable table)
    {
        super(name);
        this.table = table;
        filterTexts = new HashMap<String, String>();
    }

    public abstract String[] getFilterColumns();

    public void actionPerformed(ActionEvent e)
    {
        Filter[] filters = showFilterDialog();
        if(cancelled)
            return;
        // The pipeline applies the filters in turn; when every field is blank it is built from an
        // empty array.
        FilterPipeline fp = new FilterPipeline(filters);
        table.setFilters(fp);
    }

    private Filter[] showFilterDialog()
    {
        // Columns are read again each time the dialog opens, and inputs is indexed in the same
        // order.
        filterColumns = getFilterColumns();
        final JDialog d = new JDialog((Window)table.getTopLevelAncestor());
        d.setTitle("Display Samples Meeting Criteria:");
        JPanel pn = new JPanel();
        pn.setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));
        inputs = new JTextField[filterColumns.length];
        int ix = 0;
        for(String c : filterColumns)
        {
            JLabel lb = new JLabel(c);
            pn.add(lb);

            // A column with no saved text gets an empty field.
            inputs[ix] = new JTextField(filterTexts.get(c));
            pn.add(inputs[ix], "growx, wrap");
            ix++;
        }
        d.add(new JScrollPane(pn));
        JPanel pb = ButtonBar.createPanel(new Action[]{
            new AbstractAction("Ok")
            {
                public void actionPerformed(ActionEvent e)
                {
                    cancelled = false;
                    d.dispose();
                }
            },
            new AbstractAction("Cancel")
            {
                public void actionPerformed(ActionEvent e)
                {
                    cancelled = true;
                    d.dispose();
                }
            },
            new AbstractAction("Clear")
            {
                public void actionPerformed(ActionEvent e)
                {
                    for(JTextField tf : inputs)
                        tf.setText(null);
                }
            }
        }, true, 5);
        d.getContentPane().add(pb, BorderLayout.SOUTH);
        d.setSize(DialogUtils.getClampedDialogSize(0.4, 0.3));
        d.setLocation(DialogUtils.getCenteredLocation(d));
        d.setModal(true);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        cancelled = true;
        // Modal: blocks until the dialog is disposed; closing the window counts as Cancel.
        d.setVisible(true);

        if(cancelled)
            return null;

        List<Filter> filters = new ArrayList<Filter>();
        int i = 0;
        // Every column's text is recorded, blank ones too, so the next dialog shows exactly what
        // was accepted.
        filterTexts.clear();
        for(String fc : filterColumns)
        {
            String fv = inputs[i++].getText().trim();
            filterTexts.put(fc, fv);
            if(fv.isEmpty())
                continue;

            String pattern = buildPattern(fv);
            PatternFilter f;
            try
            {
                // The column is looked up by name in the table, and the filter is applied to that
                // column's model index rather than its view position.
                f = new PatternFilter(pattern, Pattern.CASE_INSENSITIVE, table.getColumnExt(fc).getModelIndex());
            }
            catch(PatternSyntaxException ex)
            {
                // Text that is no pattern, such as "a(b", leaves its column unfiltered, as a blank
                // entry does, and is kept to prefill the field next time.
                continue;
            }
            filters.add(f);
        }
        return filters.toArray(new Filter[0]);
    }

    /**
     * For example "ab*, *x" becomes "(^ab.*)|(.*x$)"; other regular-expression characters pass
     * through unchanged.
     */
    private String buildPattern(String fv)
    {
        // combine with alternation
        String[] ss = fv.split(","); // list delimiter
        for(int i = 0; i < ss.length; i++)
            ss[i] = wildcardToRegex(ss[i]);
        return TextUtil.joinArray(ss, "|");
    }

    private String wildcardToRegex(String s)
    {
        // Anchors a term at both ends unless it starts or ends with a star, which opens that end
        // to any text; "abc" alone becomes "(^abc$)", matching only the whole text abc in any
        // case.
        String r = s.trim();
        // using only wildcards, here, though regex is also (potentially) possible
        if(r.startsWith("*"))
            r = "." + r;
        else if(!r.isEmpty())
            r = "^" + r;
        if(r.endsWith("*"))
            r = r.substring(0, r.length() - 1) + ".*";
        else if(!r.isEmpty())
            r = r + "$";
        return "(" + r + ")";
    }
}
