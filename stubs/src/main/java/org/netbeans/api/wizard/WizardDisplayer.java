// Stands in for the NetBeans Wizard library (org.netbeans.api.wizard): shows a wizard in a dialog.
package org.netbeans.api.wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;

/**
 * Shows a wizard's pages in order in a modal dialog with Back, Next, Finish and Cancel.
 */
public final class WizardDisplayer {

    private final Wizard wizard;
    private final JDialog dialog;
    private final JPanel pageHolder = new JPanel(new BorderLayout());
    private final JLabel steps = new JLabel();
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");
    private Object result;

    private WizardDisplayer(Wizard wizard, Rectangle bounds) {
        this.wizard = wizard;
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        steps.setVerticalAlignment(JLabel.TOP);
        steps.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(finish);
        buttons.add(cancel);
        back.addActionListener(e -> {
            if (wizard.back()) {
                showCurrentPage();
            }
        });
        next.addActionListener(e -> {
            if (wizard.next()) {
                showCurrentPage();
            }
        });
        finish.addActionListener(e -> doFinish());
        cancel.addActionListener(e -> doCancel());

        dialog.getContentPane().add(steps, BorderLayout.WEST);
        dialog.getContentPane().add(pageHolder, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        if (bounds != null) {
            dialog.setBounds(bounds);
        } else {
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        }
    }

    /**
     * Shows the wizard and waits until it is finished or cancelled.
     *
     * @param bounds the dialog's bounds, or null to size it to its pages
     * @return the result producer's result, or null when cancelled
     */
    public static Object showWizard(Wizard wizard, Rectangle bounds) {
        WizardDisplayer displayer = new WizardDisplayer(wizard, bounds);
        wizard.start();
        displayer.showCurrentPage();
        displayer.dialog.setVisible(true);
        return displayer.result;
    }

    private void showCurrentPage() {
        pageHolder.removeAll();
        pageHolder.add(wizard.getCurrentPage(), BorderLayout.CENTER);
        StringBuilder sb = new StringBuilder("<html>");
        for (int i = 0; i < wizard.getPageCount(); i++) {
            String d = wizard.getPage(i).getDescription();
            sb.append(i == wizard.getCurrentIndex() ? "<b>" + (i + 1) + ". " + d + "</b>" : (i + 1) + ". " + d);
            sb.append("<br>");
        }
        steps.setText(sb.append("</html>").toString());
        dialog.setTitle(wizard.getCurrentPage().getDescription());
        back.setEnabled(wizard.canGoBack());
        // Next is enabled by position alone, because pages here cannot report a problem; in the
        // real library a problem set on the page disables Next and Finish.
        next.setEnabled(wizard.canGoNext());
        finish.setEnabled(wizard.canFinish());
        pageHolder.revalidate();
        pageHolder.repaint();
    }

    private void doFinish() {
        if (!wizard.allowFinish()) {
            return;
        }
        try {
            // The result producer runs at once on the event thread and its return value is handed
            // back as it is; the real library can also run a deferred result in the background
            // while it shows progress.
            result = wizard.finish();
            dialog.dispose();
        } catch (WizardException e) {
            JOptionPane.showMessageDialog(dialog, e.getMessage(), dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void doCancel() {
        if (wizard.cancel()) {
            result = null;
            dialog.dispose();
        }
    }
}
