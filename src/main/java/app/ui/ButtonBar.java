/*
 * Builds BoxLayout button rows through many static factory names that all end in the one
 * constructor. It also collects stateless static helpers for labels, texts, the loading icon, busy
 * dialogs and dispatch to the event thread. The constants fix the shared loading and waiting texts
 * and the class path of the loading image.
 */
package app.ui;

import bd.ui.UiInvoker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * A horizontal row of buttons, as placed at the foot of a dialog or along the top of a table.
 * <p>
 * A centred bar (the dialog case) pads both ends with glue and gives every button the width of
 * the widest one; a bar that is not centred lines the buttons up from the left. The gap is the
 * number of pixels between two neighbouring buttons.
 * <p>
 * The class also gathers the small helpers the windows share: running code on the event thread,
 * loading and waiting texts, prototype strings for sizing columns and lists, and labels.
 */
public class ButtonBar extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Background of the table columns that are selected. */
    public static final Color HIGHLIGHT_COLOR = new Color(184, 207, 229);

    private static final String LOADING_TEXT = "Loading...";
    private static final String WAITING_TEXT = "Please wait...";
    private static final String LOADING_ICON = "bd/resources/loading.gif";

    public ButtonBar(JButton[] buttons, boolean centered, int gap) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Leaves 5 pixels of empty space around the whole row.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        if (centered) {
            // With glue at both ends the spare width is split evenly and the buttons sit in the
            // middle; without the leading glue all spare width goes to the right.
            add(Box.createHorizontalGlue());
        }
        for (int i = 0; i < buttons.length; i++) {
            // Struts go only between buttons, so three buttons with gap 10 get two 10-pixel struts
            // and none at the ends.
            if (i > 0) {
                add(Box.createHorizontalStrut(gap));
            }
            add(buttons[i]);
        }
        add(Box.createHorizontalGlue());
        if (centered) {
            // Runs after the buttons are added and uses their preferred sizes at this moment; a
            // later text change does not equalize them again.
            equalizeWidths(buttons);
        }
    }

    /**
     * Sets preferred, minimum and maximum size to the largest preferred width and height, so
     * BoxLayout neither shrinks nor stretches any button; widths 60 and 80 both become 80.
     */
    private static void equalizeWidths(JButton[] buttons) {
        int width = 0;
        int height = 0;
        for (JButton b : buttons) {
            Dimension d = b.getPreferredSize();
            width = Math.max(width, d.width);
            height = Math.max(height, d.height);
        }
        Dimension size = new Dimension(width, height);
        for (JButton b : buttons) {
            b.setPreferredSize(size);
            b.setMinimumSize(size);
            b.setMaximumSize(size);
        }
    }

    private static JButton[] toButtons(Action[] actions) {
        JButton[] buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) {
            // Each button takes its text, icon and enabled state from its action.
            buttons[i] = new JButton(actions[i]);
        }
        return buttons;
    }

    // ---- bars built from actions -------------------------------------------------------------

    public static ButtonBar createButtonBar(Action[] actions, boolean centered, int gap) {
        // Every create, build and layout variant below ends here and then in the constructor.
        return new ButtonBar(toButtons(actions), centered, gap);
    }

    public static ButtonBar createButtonBar(JButton[] buttons, boolean centered, int gap) {
        return new ButtonBar(buttons, centered, gap);
    }

    public static ButtonBar createButtonPanel(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar createButtonPanel(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar createButtonBarFromActions(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar createButtonBarFromButtons(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar create(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar create(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar createBar(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar createBar(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar createPanel(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar createButtons(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar createButtons(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar createActionBar(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar build(Action[] actions, boolean centered, int gap) {
        return createButtonBar(actions, centered, gap);
    }

    public static ButtonBar build(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    public static ButtonBar layout(JButton[] buttons, boolean centered, int gap) {
        return createButtonBar(buttons, centered, gap);
    }

    // ---- labels ------------------------------------------------------------------------------

    /**
     * A label showing the value's text with the given horizontal alignment (a SwingConstants
     * value); a null value shows nothing.
     */
    public static JLabel createLabel(Object value, int alignment) {
        return new JLabel(value == null ? "" : value.toString(), alignment);
    }

    /**
     * A row holding the text label and then the component.
     */
    public static JComponent labeled(String text, JComponent component) {
        // The label gets its preferred width at the left and the component fills the rest, with 5
        // pixels between them.
        JPanel row = new JPanel(new BorderLayout(5, 0));
        JLabel label = new JLabel(text);
        // Ties the label to the component for mnemonics and accessibility.
        label.setLabelFor(component);
        row.add(label, BorderLayout.WEST);
        row.add(component, BorderLayout.CENTER);
        // Keeps the row flush left when it is stacked in a vertical BoxLayout.
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    // ---- texts and icons ---------------------------------------------------------------------

    public static String loadingText() {
        return LOADING_TEXT;
    }

    public static String getLoadingText() {
        return LOADING_TEXT;
    }

    public static String getPlaceholder() {
        return LOADING_TEXT;
    }

    public static String getWaitingMessage() {
        return WAITING_TEXT;
    }

    /**
     * The animated loading indicator, or null when the image cannot be found.
     */
    public static Icon getLoadingIcon() {
        // The class loader resolves the path from the class path root, without a leading slash.
        java.net.URL url = ButtonBar.class.getClassLoader().getResource(LOADING_ICON);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * The title of a frame or dialog, or an empty title for any other window or none.
     */
    public static String getDialogTitle(Window window) {
        // A null window matches neither test and gets an empty title.
        if (window instanceof Frame) {
            return ((Frame) window).getTitle();
        }
        if (window instanceof Dialog) {
            return ((Dialog) window).getTitle();
        }
        return "";
    }

    /**
     * The length as a whole number with grouping, e.g. "12,345".
     */
    public static String formatLength(int length) {
        // The grouping separator follows the default locale, so the example holds for English
        // locales.
        return NumberFormat.getIntegerInstance().format(length);
    }

    /**
     * A string of the given number of characters, as prototype value to size a column or list.
     */
    public static String createPrototype(int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, 'X');
        return new String(chars);
    }

    public static String createFiller(int length) {
        return createPrototype(length);
    }

    public static String prototypeText(int length) {
        return createPrototype(length);
    }

    /**
     * A placeholder label of the given length, shown in place of real text where it is hidden.
     */
    public static String getLabel(int length) {
        char[] chars = new char[length];
        // One asterisk per hidden character, so length 4 gives "****".
        Arrays.fill(chars, '*');
        return new String(chars);
    }

    /**
     * An undecorated dialog that shows the message over an indeterminate progress bar. It is not
     * shown yet.
     */
    public static JDialog createBusyDialog(String message) {
        // The dialog is modeless and has no owner; the caller shows it and disposes it when the
        // work ends.
        JDialog dialog = new JDialog();
        // No title bar or close button, so the user cannot dismiss it.
        dialog.setUndecorated(true);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        content.add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        content.add(bar, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Packed here so it has its size before the caller positions it.
        dialog.pack();
        return dialog;
    }

    // ---- event thread ------------------------------------------------------------------------

    /**
     * Runs the task on the event thread and returns once it has run, so a value it sets can be
     * read next.
     */
    public static void runOnEventThread(Runnable task) {
        UiInvoker.invokeAndWait(task);
    }

    public static void runAndWait(Runnable task) {
        UiInvoker.invokeAndWait(task);
    }

    /**
     * Runs the task at once when called on the event thread, else posts it there.
     */
    public static void runOnEdt(Runnable task) {
        UiInvoker.invokeLater(task);
    }

    public static void runOnUiThread(Runnable task) {
        UiInvoker.invokeLater(task);
    }

    /**
     * Posts the task to the event thread, to run after the events already queued.
     */
    public static void runLater(Runnable task) {
        UiInvoker.postLater(task);
    }
}
