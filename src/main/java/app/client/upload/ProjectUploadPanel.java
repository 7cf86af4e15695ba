/*
 * Shows the progress of one project upload and runs that upload on a background SwingWorker. The
 * anonymous InputField is the channel the uploader reports through: progress fractions update the
 * elapsed/remaining label and the bar, text goes to the message label, and isEditable/setEnabled
 * read and write the same cancelled flag the Cancel button sets. The panel must be registered with
 * ProjectUploadTransferFrame before the worker starts, because both the null-user path and done()
 * call removePanel. When the upload ends, done() maps the outcome to a message dialog or rethrows
 * a runtime failure on the event thread.
 */
package app.client.upload;

import app.client.DomainSession;
import app.nexus.ProjectView;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.StateRegistry;
import app.ui.UiException;
import app.util.Pair;
import app.util.UserInputException;
import bd.net.ServiceException;
import bd.net.User;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

public class ProjectUploadPanel extends JPanel {
    private JLabel messageLabel;
    private JLabel elapsedLabel;
    private JProgressBar progressBar;
    private ProjectView project;
    private ProjectUploader uploader;
    /**
     * Shared between the Cancel button and the InputField; it is never reset to false here, so a
     * panel cannot be un-cancelled.
     */
    private boolean cancelled;
    /**
     * Set by the worker just before the upload starts; setValue measures elapsed time from it.
     */
    private long startTime;
    /**
     * Last whole second shown, so the labels and bar refresh only when a new second has passed.
     */
    private int elapsedSeconds;
    private String errorMessage;
    /**
     * Captured on the worker thread and rethrown from done() so it surfaces on the event dispatch
     * thread.
     */
    private RuntimeException failure;
    private SwingWorker worker;
    private InputField input = new InputField() {
        private double lastFraction;

        @Override
        public void setValue(double fraction) {
            // A zero fraction is skipped because the remaining-time estimate divides by it.
            if (fraction != 0.0) {
                if (fraction < lastFraction)
                    System.err.println("old=" + lastFraction + " new=" + fraction);
                lastFraction = fraction;
                long now = System.currentTimeMillis() - startTime;
                int seconds = (int) (now / 1000);
                // Nothing is redrawn during the first second, since elapsedSeconds starts at 0.
                if (seconds > elapsedSeconds) {
                    elapsedSeconds = seconds;
                    String s = formatTime("Elapsed: ", elapsedSeconds);
                    // Linear extrapolation in milliseconds: at 30000 ms with fraction 0.25, 30000
                    // / 0.25 * 0.75 = 90000 ms, shown after dividing by 1000 as "1 min. 30sec. ".
                    long estimatedSeconds = (long) (now / fraction * (1 - fraction));
                    s += " " + formatTime("Estimated remaining: ", estimatedSeconds / 1000);
                    elapsedLabel.setText(s);
                    progressBar.setValue((int) (100 * fraction));
                }
            }
        }

        @Override
        public void setText(String value) {
            messageLabel.setText(value);
        }

        @Override
        public boolean isEditable() {
            // Reports the cancelled flag, which both the Cancel button and setEnabled write.
            return cancelled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            cancelled = enabled;
        }

        @Override
        public String getText() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void setEditable(boolean b) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    public void cancel() {
        // Interrupts a running worker; done() then skips its reporting because isCancelled() is
        // true.
        if (worker != null) worker.cancel(true);
    }

    public ProjectUploadPanel(ProjectView project, ProjectUploader uploader) {
        this.project = project;
        this.uploader = uploader;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JLabel projectLabel = new JLabel("Project: " + project.getInfo().getName());
        add(labelRow(projectLabel));
        messageLabel = new JLabel("Waiting");
        add(labelRow(messageLabel));
        elapsedLabel = new JLabel("Waiting");
        add(labelRow(elapsedLabel));
        Box hbox = Box.createHorizontalBox();
        progressBar = new JProgressBar(0, 100);
        hbox.add(progressBar);
        hbox.add(Box.createHorizontalStrut(3));
        // Only raises the flag; the worker is not interrupted here, unlike cancel().
        AbstractAction abort = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
            }
        };
        JButton btn = new JButton(abort);
        hbox.add(btn);
        add(hbox);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Adds this panel to the transfer frame and starts the upload.
     *
     * @param user the user uploading the project
     */
    public void upload(User user, SampleUploader sampleUploader, boolean transferToPublicGroup) {
        // Registration comes first so removePanel, called when the upload finishes or no user is
        // given, finds a frame to remove from.
        ProjectUploadTransferFrame.addPanel(this);
        startUpload(user, sampleUploader, transferToPublicGroup);
    }

    /**
     * Wraps a label with trailing glue so it stays left-aligned inside the vertical BoxLayout.
     */
    private Box labelRow(JLabel lbl) {
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        Box hbox = Box.createHorizontalBox();
        hbox.add(lbl);
        hbox.add(Box.createHorizontalGlue());
        return hbox;
    }

    private void startUpload(final User princ, final SampleUploader sampleUploader, final boolean transferToPublicGroup) {
        worker = new SwingWorker() {
            private boolean userCancelled;

            protected List<String> runUpload() {
                // Lowered priority keeps the upload from competing with the user interface thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                DomainSession session = DomainSession.forUser(princ);
                startTime = System.currentTimeMillis();
                try {
                    Pair<String, Map<String, String>> pair = uploader.uploadProject(sampleUploader, input);
                    String projectId = pair.first;
                    String oldprojid = project.getInfo().getProperties().getProperty("Project_Id");
                    if (transferToPublicGroup && oldprojid != null) session.requestGroupAccess(Collections.singletonList(oldprojid));
                    project.getInfo().updateSamples(princ.getUserName(), pair.second);
                    project.getInfo().getProperties().setProperty("Project_Id", projectId);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                    errorMessage = "Connection to server broken.";
                } catch (UserInputException ex) {
                    errorMessage = ex.getMessage();
                } catch (ServiceException ex) {
                    ex.printStackTrace();
                    errorMessage = ServiceException.simpleCauseString() + " Try later.";
                } catch (UiException ex) {
                    userCancelled = true;
                } catch (RuntimeException ex) {
                    failure = ex;
                }
                // The result is always null; outcomes travel through errorMessage, failure and
                // userCancelled.
                return null;
            }

            @Override
            protected void done() {
                // Runs on every completion, including cancellation.
                sampleUploader.clearUploadDir();
                if (!isCancelled()) {
                    ProjectUploadTransferFrame.removePanel(ProjectUploadPanel.this);
                    // Precedence is runtime failure, then error message, then user cancellation,
                    // then success.
                    if (failure != null) throw failure; else if (errorMessage != null) {
                        ApplicationUi.getInstance().showMessage("Failed to upload project\n" + errorMessage);
                    } else if (userCancelled) {
                        ApplicationUi.getInstance().showMessage("Upload of project " + project.getInfo().getName() + " cancelled");
                    } else {
                        project.getStatus().setStatus(false, true);
                        // After a successful upload the project's current state is captured and
                        // recorded through the status.
                        StateRegistry saved = project.getInfo().getStateRegistry().createState();
                        project.getStatus().setStatus(saved, true);
                        ApplicationUi.getInstance().showMessage("Upload of project " + project.getInfo().getName() + " complete.");
                    }
                }
            }

            @Override
            protected Object doInBackground() throws Exception {
                return runUpload();
            }
        };
        // Without a user the worker never runs, so the panel is removed at once to keep the
        // frame's list accurate.
        if (princ != null) worker.execute();
        else ProjectUploadTransferFrame.removePanel(this);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives "Elapsed: 1 hours 2 min. 5sec. ".
     * Zero returns "Finishing" without the label, and minutes print even when zero once hours are
     * present.
     */
    private String formatTime(String label, long seconds) {
        if (seconds == 0) {
            return "Finishing";
        }
        long min = seconds / 60;
        seconds %= 60;
        long hour = min / 60;
        min %= 60;
        StringBuilder sb = new StringBuilder(label);
        if (hour > 0) {
            sb.append(hour);
            sb.append(" hours ");
        }
        if (min > 0 || hour > 0) {
            sb.append(min);
            sb.append(" min. ");
        }
        if (seconds > 0 || min > 0 || hour > 0) {
            sb.append(seconds);
            sb.append("sec. ");
        }
        return sb.toString();
    }
}
