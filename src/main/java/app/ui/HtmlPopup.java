/*
 * Shows read-only HTML in an undecorated dialog sized to the editor's preferred size, and shows it
 * at a point relative to a component. Activated links go to BrowserLauncher.openUrl. Escape
 * disposes the dialog. Moving the mouse out of the editor only hides it. The focused flag is set
 * by callers through setFocused and cleared when the window loses focus.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JRootPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlPopup extends JDialog {

    /**
     * Never set to true inside this class; only setFocused does that.
     */
    private boolean focused;
    private JEditorPane editorPane;

    public HtmlPopup(String html) {
        buildEditor(html);
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        Dimension dim = editorPane.getPreferredSize();
        // The bounds come from the first HTML only; setContent later replaces the text without
        // resizing the dialog.
        setBounds(100, 100, (int) dim.getWidth(), (int) dim.getHeight());

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                focused = false;
            }
        });
        // A close request from the window system leaves the dialog open; it goes away through
        // Escape, mouse exit or the caller.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    private void buildEditor(String html) {
        editorPane = new JEditorPane("text/html", html);
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    BrowserLauncher.openUrl(e.getURL().toString());
                }
            }
        });
        editorPane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    HtmlPopup.this.dispose();
                }
            }
        });
        editorPane.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                setVisible(false);
            }
        });
        editorPane.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        getContentPane().add(editorPane);
    }

    public boolean isPopupFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setContent(String html) {
        editorPane.setText(html);
    }

    /**
     * With a component, x and y are offsets from its screen position, so the component must be
     * showing. Without one, they are screen coordinates.
     */
    public void showRelativeTo(Component component, int x, int y) {
        if (component != null) {
            Point fp = component.getLocationOnScreen();
            // The sum is done in long and clamped, so a large offset cannot wrap around. For
            // example, an origin of 2147483600 plus 100 becomes Integer.MAX_VALUE rather than a
            // negative value.
            long realX = (long) fp.x + x;
            long realY = (long) fp.y + y;
            if (realX > Integer.MAX_VALUE) realX = Integer.MAX_VALUE;
            if (realX < Integer.MIN_VALUE) realX = Integer.MIN_VALUE;
            if (realY > Integer.MAX_VALUE) realY = Integer.MAX_VALUE;
            if (realY < Integer.MIN_VALUE) realY = Integer.MIN_VALUE;

            setLocation((int) realX, (int) realY);

        } else {
            setLocation(x, y);
        }

        setVisible(true);

    }
}
