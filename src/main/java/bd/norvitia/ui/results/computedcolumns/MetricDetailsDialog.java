/*
 * Dialog that describes a distance column with a header showing its metric, a scrolling HTML list
 * of the column's sample labels, and a Close button. showFor is the only way to create it. It
 * picks the owner type, builds the content, and then sizes, centers and shows the dialog.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.HtmlUtil;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class MetricDetailsDialog extends JDialog {

    private MetricDetailsDialog(Frame owner, DistanceColumn column) {
        super(owner, "Details of " + column.getLabel());
        buildContent(column);
    }

    private MetricDetailsDialog(JDialog owner, DistanceColumn column) {
        super(owner, "Details of " + column.getLabel());
        buildContent(column);
    }

    /**
     * A JDialog owner is used as such; any other container is cast to Frame. The owner must
     * therefore be one of the two, or the cast throws ClassCastException.
     */
    public static void showFor(Container owner, DistanceColumn column) {
        MetricDetailsDialog dialog = null;
        if (owner instanceof JDialog) {
            dialog = new MetricDetailsDialog((JDialog) owner, column);
        } else {
            dialog = new MetricDetailsDialog((Frame) owner, column);
        }
        dialog.positionAndShow();
    }

    private void buildContent(DistanceColumn column) {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        JLabel header = new JLabel("Metric: " + column.getMetric());
        header.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        getContentPane().add(header);

        // Each sample label goes on its own line after a bold heading, and HtmlUtil wraps the
        // fragment into an HTML document.
        StringBuilder details = new StringBuilder();
        details.append("<strong>Samples:</strong>");

        for (String label : column.getSamples()) {
            details.append("<br>");
            details.append(label);
        }

        JEditorPane pane = new JEditorPane("text/html", HtmlUtil.wrapHtml(details.toString()));
        pane.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // Putting the caret at the start makes the list open scrolled to the top.
        pane.setCaretPosition(0);
        // The vertical scrollbar is always shown and the horizontal one never, so long lists
        // scroll down while lines never scroll sideways.
        getContentPane().add(new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        AbstractAction closeAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        JButton closeButton = new JButton(closeAction);
        getContentPane().add(Box.createVerticalGlue());
        getContentPane().add(ButtonBar.createButtonBar(new JButton[] { closeButton }, true,
                0));

        closeButton.requestFocus();
    }

    /**
     * Sizes the dialog after pack: the width is at least the clamped width and the height at most
     * the clamped height. For example, a packed 300x900 against a clamp of 640x560 becomes
     * 640x560.
     */
    private void positionAndShow() {
        pack();

        Dimension size = getSize();
        Dimension maxDialogSize = DialogUtils.getClampedDialogSize(.5, 0.7f);
        int w = Math.max(size.width, maxDialogSize.width);
        int h = Math.min(size.height, maxDialogSize.height);
        setSize(new Dimension(w, h));

        // The parent is the owner passed to the constructor, a Frame or JDialog, so the cast to
        // Window holds.
        Point point = DialogUtils.getCenteredOverLocation((Window) getParent(), this);
        setLocation(point);
        setVisible(true);
    }
}
