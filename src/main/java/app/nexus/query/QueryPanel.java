/*
 * Collects a query from the user and shows its results. createDialog wraps a QueryPanel in a
 * dialog whose Run button calls runQuery. runQuery trims the typed lines, hands them to the
 * strategy chosen in the combo box and copies the coverage checkbox onto the result before
 * QueryDialog builds the results window. The triggering action is disabled while the dialog exists
 * and is re-enabled from the window-closed event.
 */
package app.nexus.query;

import nexus.data.SampleResults;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Entry of a query: the query type, the terms (one per line) and whether a term's range must be
 * covered completely. Running it shows the query results over the given samples.
 */
public class QueryPanel extends JPanel
{
    private final JComboBox typeBox;
    private final JTextArea termsArea = new JTextArea(12, 30);
    private final JCheckBox completeCoverageBox = new JCheckBox("Completely covered");

    public QueryPanel()
    {
        super(new BorderLayout(5, 5));
        // The items are the keys of getQueryTypes, so runQuery can map the selected item back
        // through a fresh map of the same names.
        typeBox = new JComboBox(QueryDialog.getQueryTypes().keySet().toArray());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(typeBox);
        row.add(completeCoverageBox);
        add(row, BorderLayout.NORTH);
        add(new JScrollPane(termsArea), BorderLayout.CENTER);
    }

    /**
     * The non-blank lines of the terms area, trimmed.
     */
    public List<String> getTerms()
    {
        List<String> terms = new ArrayList<String>();
        // Splits on any line ending, so "A\r\n\n  B " gives A and B.
        for (String line : termsArea.getText().split("\r\n|\r|\n"))
        {
            if (line.trim().length() > 0)
                terms.add(line.trim());
        }
        return terms;
    }

    /**
     * Runs the selected query type over the entered terms.
     */
    public QueryResult<?> runQuery()
    {
        QueryResult<?> query = QueryDialog.getQueryTypes().get(typeBox.getSelectedItem()).run(getTerms());
        // Set after run because the strategy creates the result, and buildResult reads it when the
        // results window is built.
        query.completeOnly = completeCoverageBox.isSelected();
        return query;
    }

    /**
     * Opens the query dialog on the event thread. The source action stays disabled while the
     * dialog is open.
     */
    public static void createDialog(final Window owner, final Action source, final SampleResults results)
    {
        // Everything below runs later on the event thread, so callers need not be on it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // This constructor makes a modeless dialog, so the owner stays usable, and
                // disabling the source is what stops a second copy.
                final JDialog dialog = new JDialog(owner, "Query");
                final QueryPanel panel = new QueryPanel();
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                buttons.add(new JButton(new AbstractAction("Run")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The results window is owned by this dialog.
                        QueryDialog resultDialog = QueryDialog.showResultDialog(panel.runQuery(), results, dialog);
                        if (resultDialog != null)
                            resultDialog.getDialog().setVisible(true);
                        else
                            JOptionPane.showMessageDialog(dialog, "Query returned no results.");
                    }
                }));
                buttons.add(new JButton(new AbstractAction("Close")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        dialog.dispose();
                    }
                }));
                dialog.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosed(WindowEvent e)
                    {
                        // Runs after dispose, whether it came from Close or from the window frame.
                        source.setEnabled(true);
                    }
                });
                // Without dispose on close, closing the frame would only hide the dialog,
                // windowClosed would not fire and the source would stay disabled.
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.add(panel, BorderLayout.CENTER);
                dialog.add(buttons, BorderLayout.SOUTH);
                dialog.pack();
                dialog.setLocationRelativeTo(owner);
                source.setEnabled(false);
                dialog.setVisible(true);
            }
        });
    }
}
