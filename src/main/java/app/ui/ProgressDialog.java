/*
 * Shows a progress bar, optionally with a Cancel button, in a small dialog centered on the screen,
 * for a task that reports progress through setProgress, increment or pauseForUpdate. Each
 * constructor leads to one of the two six-argument constructors, which store the range, message
 * and cancel flag and then call initialize to build the window and optionally show it. Redraws are
 * throttled: the bar moves only when the new value differs from the last drawn value by more than
 * (maximum - minimum) / updateRate. When threaded is true, a background thread running run() draws
 * whenever another method interrupts it; otherwise setProgress paints directly on the calling
 * thread. Cancelling only clears running, which the task must poll through isRunning.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class ProgressDialog extends JDialog implements Runnable, WindowListener {
    JProgressBar progressBar = null;
    /**
     * With range 0..100 the bar moves only on a change of 3 or more: 2*40=80 is not above 100, but
     * 3*40=120 is.
     */
    int updateRate = 40; // This provides a crude way to redraw only every i%
    /**
     * current is the value last pushed to the bar, while progress holds the latest reported value
     * and can run ahead of it.
     */
    int minimum, maximum, current;
    boolean running = true;
    String message = null;
    static String PERCENT_LABEL = "Percent complete";
    String progressString = null;
    int progress = 0;
    /**
     * Created and started only in initialize when threaded is true. Every null check on it means
     * the method does nothing for a dialog built without the thread.
     */
    Thread updater = null;
    boolean cancelable = false;
    /**
     * Exactly one of the two owner fields is set, depending on which constructor family built the
     * dialog; the other stays null.
     */
    Window ownerWindow = null;
    Dialog ownerDialog = null;
    boolean threaded = false;

    /**
     * Registered only by addCancelButton, so closing the window cancels only a cancelable dialog.
     * The dialog stays open, because closing does nothing by default.
     */
    public void windowClosing(WindowEvent e) {
        cancel();
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     */
    public ProgressDialog(Frame parent) {
        // The Frame constructors default to no Cancel button and to showing the dialog at once.
        this(parent, 0, 100, PERCENT_LABEL, false, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     */
    public ProgressDialog(Frame parent, int min, int max) {
        this(parent, min, max, PERCENT_LABEL, false, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     */
    public ProgressDialog(Frame parent, int min, int max, String message) {
        this(parent, min, max, message, false, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     * @param cancelable adds cancel button
     */
    public ProgressDialog(Frame parent, int min, int max, String message, boolean cancelable) {
        this(parent, min, max, message, cancelable, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     * @param cancelable adds cancel button
     * @param show shows the dailog on creation
     */
    public ProgressDialog(Frame parent, int min, int max, String message, boolean cancelable,
            boolean show) {
        super(parent);
        this.ownerWindow = parent;
        this.minimum = min;
        this.maximum = max;
        this.progressString = message;
        this.cancelable = cancelable;
        this.initialize(show);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     */
    public ProgressDialog(Dialog parent) {
        // Unlike its Frame counterpart, this constructor and the range-only Dialog constructor
        // pass cancelable as true.
        this(parent, 0, 100, PERCENT_LABEL, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     */
    public ProgressDialog(Dialog parent, int min, int max) {
        this(parent, min, max, PERCENT_LABEL, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     */
    public ProgressDialog(Dialog parent, int min, int max, String message) {
        this(parent, min, max, message, false, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     * @param cancelable adds cancel button
     */
    public ProgressDialog(Dialog parent, int min, int max, String message, boolean cancelable) {
        this(parent, min, max, message, cancelable, true);
    }

    /**
     * Constructs a progress dialog
     *
     * @param parent
     * @param min
     * @param max
     * @param message
     * @param cancelable adds cancel button
     * @param show shows the dailog on creation
     */
    public ProgressDialog(Dialog parent, int min, int max, String message, boolean cancelable,
            boolean show) {
        super(parent);
        this.ownerDialog = parent;
        this.minimum = min;
        this.maximum = max;
        this.progressString = message;
        this.cancelable = cancelable;
        this.initialize(show);
    }

    public Window getOwnerWindow() {
        return ownerWindow;
    } // getOwnerWindow

    public Dialog getOwnerDialog() {
        return ownerDialog;
    } // getOwnerDialog

    /**
     * Only the fields change here. The bar's own minimum and maximum are copied in run() after the
     * interrupt, while the throttle in setProgress uses the new range at once.
     */
    public void setRange(int min, int max) {
        this.minimum = min;
        this.maximum = max;
        if (updater != null)
            updater.interrupt();
    }

    /**
     * Each of the two differences covers one direction. With range 0..100 and current 10, a value
     * of 12 gives 80 and is only recorded; a value of 14 gives 160, so the bar is drawn and
     * current becomes 14.
     */
    public void setProgress(int value) {
        this.progress = value;
        if ((value - current) * updateRate > maximum - minimum
                || (current - value) * updateRate > maximum - minimum) {
            if (!threaded) {
                progressBar.setValue(value);
                current = value;

                repaint();
                // Painting at once lets the bar change while the caller keeps the event-dispatch
                // thread busy with its task.
                progressBar.paintImmediately(new Rectangle(getSize()));
                progressBar.repaint();
            } else if (updater != null)
                updater.interrupt();
        }
    }

    /**
     * Uses the same threshold. With an updater it sleeps 100 ms before and after the interrupt, so
     * the update thread has time to redraw before the caller goes on. Without one, only progress
     * is recorded.
     */
    public void pauseForUpdate(int value) {
        this.progress = value;
        if ((value - current) * updateRate > maximum - minimum
                || (current - value) * updateRate > maximum - minimum) {
            if (updater != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                updater.interrupt();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public void setIndeterminate(boolean v) {
        progressBar.setIndeterminate(v);
    }

    /**
     * Never draws directly: the new value reaches the bar only through the updater. Going past
     * maximum is just logged.
     */
    public void increment() {
        progress++;
        if (progress > maximum)
            printLine("JProgressDialog:  val=" + progress + " max=" + maximum);
        if (updater != null)
            updater.interrupt();
    }

    /**
     * Called from run() with the latest progress. It applies the same throttle as setProgress, and
     * the null check covers an interrupt that arrives before the bar exists.
     */
    void updateBar(int i) {
        if (progressBar == null)
            return;
        if ((i - current) * updateRate > maximum - minimum
                || (current - i) * updateRate > maximum - minimum) {
            progressBar.setValue(i);
            current = i;
        }
    }

    static void printLine(String s) {
        System.out.println(s);
    }

    static void print(String s) {
        System.out.print(s);
        System.out.flush();
    }

    public void setProgressString(String s) {
        if (progressBar != null)
            progressBar.setString(s);
        progressString = s;
    } // setProgressString

    public void setStep(int value) {
    } // setStep

    public void setIconImage(Image i) {
    }

    /**
     * Paints each Swing child over the whole dialog area immediately; children that are not
     * JComponents are skipped.
     */
    void repaintChildren() {
        Rectangle r = new Rectangle(getSize());
        Component[] children = getContentPane().getComponents();
        for (int i = 0, n = 0; children != null && i < children.length; i++) {
            if (children[i] instanceof JComponent)
                ((JComponent) children[i]).paintImmediately(r);
        }
    }

    JLabel createLabel(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(Color.black);
        l.setAlignmentX(0.5f);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        return l;
    }

    void cancel() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * validate lays out the new button next to the bar. Registering the window listener here is
     * what makes the window's close request also cancel.
     */
    private void addCancelButton() {
        JButton cb = new JButton("Cancel");
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        getContentPane().add(cb);
        validate();
        running = true;
        addWindowListener(this);
    }

    /**
     * current is set to minimum before setProgress(minimum), so the difference is zero and the
     * call only records progress. The updater starts last, after the dialog is shown.
     */
    void initialize(boolean show) {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // If minimum >= maximum the bar keeps its default 0..100 range while the throttle still
        // uses the fields. For example, with min=max=0 any value of 1 or more gives a change above
        // zero and is drawn.
        if (minimum < maximum)
            progressBar = new JProgressBar(minimum, maximum);
        else
            progressBar = new JProgressBar();

        progressBar.setString(progressString);
        progressBar.setStringPainted(true);

        int width = 300, heightOneLabel = 30;
        // 30 * 2.5 = 75 pixels; after pack the packed width is kept and the height is forced to
        // this.
        int heightTwoLabels = (int) (heightOneLabel * 2.5);
        progressBar.setPreferredSize(new Dimension(width, heightOneLabel));

        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(progressBar);
        current = minimum;
        setProgress(minimum);
        if (cancelable) {
            addCancelButton();
        }
        pack();
        setSize(getWidth(), heightTwoLabels);
        ImageIcon ii = ImageResources.findImageIcon("gs.gif");
        if (ii != null) {
            setIconImage(ii.getImage());
        }

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension wd = getSize();
        // Integer centering: on a 1920x1080 screen a 320x75 dialog lands at (800, 502), since
        // (1080-75)/2 truncates 502.5.
        this.setLocation(new Point((d.width - wd.width) / 2, (d.height - wd.height) / 2));

        if (show) {
            progressBar.setVisible(true);
            this.setVisible(true);
        }
        if (threaded) {
            updater = new Thread(this);
            updater.start();
        }
    }

    /**
     * A normal 100 ms wake-up does nothing. Only an interrupt copies the range into the bar,
     * pushes progress through updateBar and repaints at once, so each interrupt from the other
     * methods becomes one refresh.
     */
    public void run() {
        while (progressBar != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                if (progressBar != null) {
                    progressBar.setMinimum(minimum);
                    progressBar.setMaximum(maximum);
                }
                updateBar(progress);
                repaintChildren();
            }
        }
    }

    /**
     * The interrupt gives the updater one last refresh, and the short sleep lets it run before the
     * dialog is hidden and released.
     */
    public void dispose() {
        System.out.println("In dispose of JProgrssDialog");
        if (updater != null) {
            updater.interrupt();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException ie) {
        }
        this.setVisible(false);
        super.dispose();
    }

    /**
     * Demo: a cancelable 0..100 dialog over the shared root frame. It fetches a remote resource up
     * to 100 times and reports each step. Pressing Cancel ends the loop early, and the dialog is
     * then disposed.
     */
    public static void main(String args[]) {
        int nums = 100, n = 0;
        ProgressDialog dialog = new ProgressDialog(JOptionPane.getRootFrame(), 0, nums,
                "Downloading from Acme Data", true);

        for (int i = 0; i < nums && dialog.isRunning(); i++) {
            downloadData();
            printLine("did it");
            dialog.setProgress(i);
        }
        dialog.dispose();
    }

    /**
     * Reads the whole response in 32 KB chunks and discards it. Any failure is printed, so the
     * demo loop goes on to the next step.
     */
    private static void downloadData() {
        byte[] b = new byte[32 * 1024];
        InputStream in;
        try {
            URL url = new URL("http://www.acmedata.example");
            URLConnection con = url.openConnection();
            in = con.getInputStream();
            for (int num; (num = in.read(b)) > 0;) {
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
