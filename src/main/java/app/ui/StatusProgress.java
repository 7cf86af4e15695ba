/*
 * Shows a running task's progress in a status bar. The constructor adds a 0 to 100 progress bar
 * and, optionally, a Cancel button; setCancelable later removes both and sets them to null.
 * Pressing Cancel only sets a flag, which callers read through isEditable. Status text goes to the
 * status bar, and while timing is enabled each message's elapsed time is printed to standard error
 * when the next message replaces it.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXStatusBar;

public class StatusProgress implements ProgressHandler {
    private StatusBar statusBar;
    private int lastPercent;
    private boolean cancelled;
    private JButton cancelButton;
    JProgressBar progressBar;
    private boolean timingEnabled;
    private String currentMessage;
    private long messageStartMillis;

    private Action cancelAction = new AbstractAction("Cancel") {

        public void actionPerformed(ActionEvent actionEvent) {
            cancelled = true;
            setText("Cancel requested");
        }
    };


    public StatusProgress(StatusBar statusBar, boolean indeterminate, boolean cancelable) {
        this.statusBar = statusBar;
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(!indeterminate);
        progressBar.setMaximumSize(new Dimension(10000, 3));
        setText("Running...");
        JXStatusBar.Constraint c2 = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(progressBar, c2);
        if (cancelable) {
            cancelButton = new JButton(cancelAction);
            cancelButton.setPreferredSize(new Dimension(80, 8));
            cancelButton.setMaximumSize(new Dimension(100, 8));
            statusBar.add(cancelButton);
        }
    }

    @Override
    public void setValue(double percent) {
        // Takes a fraction and truncates it to whole percent, e.g. 0.427 becomes 42; anything that
        // scales above 100, such as 1.5, throws.
        int pc = (int) (percent * 100.0);
        if(pc > 100){
            throw new IllegalStateException("Progress");
        }
        else if (lastPercent != percent) {
            this.lastPercent = pc;
            progressBar.setValue(lastPercent);
        }
    }

    @Override
    public void setEditable(final boolean b) {
        // The change is posted to the event thread; the null check covers setCancelable having
        // removed the bar before the task runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setIndeterminate(b);
                }
            }
        });
    }

    @Override
    public void setIndeterminate(boolean b) {
        setEditable(b);
    }

    /**
     * True until setCancelable takes the progress bar out of the status bar.
     */
    public boolean isEnabled() {
        return progressBar != null;
    }

    @Override
    public void setText(String message) {
        // Before switching messages, reports how long the previous timed message lasted in whole
        // seconds, e.g. 2500 ms prints 2.
        if (currentMessage != null) {
            System.err.println(currentMessage + " - sec: " + (System.currentTimeMillis() - messageStartMillis)/1000);
        }
        // A message is recorded for timing only while timing is enabled; otherwise currentMessage
        // stays null and nothing is printed on the next change.
        if (timingEnabled) {
            currentMessage = message;
            messageStartMillis = System.currentTimeMillis();
        }
        statusBar.setStatus(message);
    }

    @Override
    public boolean isEditable() {
        return cancelled;
    }

    @Override
    public void setCancelable(boolean b) {
        // A second call finds both references null and only repaints.
        if (progressBar != null) {
            statusBar.remove(progressBar);
            progressBar = null;
        }
        if (cancelButton != null) {
            statusBar.remove(cancelButton);
            cancelButton = null;
        }
        if (b) {
            statusBar.setStatus("Ready");
        }
        statusBar.repaint();
    }

    @Override
    public void setEnabled(boolean b) {
        cancelled = true;
    }

    public JButton getCancelButton() {
        return this.cancelButton;
    }

    @Override
    public String getText() {
        return statusBar.getStatus();
    }

    @Override
    public void setTimingEnabled(boolean b){
        if (timingEnabled != b) {
            timingEnabled = b;
        }
        messageStartMillis = 0;
        currentMessage = null;
    }
}
