/*
 * The main window's view switches between three cards of one CardLayout: start, content and
 * message. shownCard records the last card chosen through the private show method, and hideMessage
 * returns to it. showMessage does not change shownCard, so the wait card works as a temporary
 * cover. The start view's buttons forward to the handler and do nothing while none is set.
 */
package app.bratetix.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The main window's content. With no project it shows the start view, whose buttons call the
 * handler: New Project (onApply; not offered to a reader-only installation), Open Project
 * (onCancel) and Log In to the database (onReset; offered once setAdvanced(true) is called, and
 * named otherwise by setResetLabel for a handler whose onReset does something else).
 * setContent shows a component in place of the start view; showMessage covers the view with a
 * wait message until hideMessage.
 */
public class MainViewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String START_CARD = "start";
    private static final String CONTENT_CARD = "content";
    private static final String MESSAGE_CARD = "message";
    static final String NO_PROJECT_TEXT = "No project is open. Create a new project or open an existing one.";

    /**
     * The panel itself is the CardLayout's container, so every cards.show call passes this.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel contentCard = new JPanel(new BorderLayout());
    /**
     * A single space rather than empty text keeps the label one line tall, so the buttons do not
     * move when a message is set.
     */
    private final JLabel startMessage = new JLabel(" ", JLabel.CENTER);
    private final JButton newButton;
    private final JButton loginButton;
    private PanelCallbacks handler;
    /**
     * Starts as START_CARD to match the card shown by the constructor, so hideMessage works before
     * any other call.
     */
    private String shownCard = START_CARD;

    public MainViewPanel() {
        this(false);
    }

    public MainViewPanel(boolean readerOnly) {
        setLayout(cards);
        newButton = new JButton(new AbstractAction("New Project") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // A click with no handler set is ignored.
                if (handler != null) {
                    handler.onApply();
                }
            }
        });
        JButton openButton = new JButton(new AbstractAction("Open Project") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (handler != null) {
                    handler.onCancel();
                }
            }
        });
        loginButton = new JButton(new AbstractAction("Log In") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (handler != null) {
                    handler.onReset();
                }
            }
        });
        newButton.setVisible(!readerOnly);
        // Login starts hidden in every mode; only setAdvanced(true) shows it.
        loginButton.setVisible(false);

        Box buttons = Box.createHorizontalBox();
        // Glue on both sides centres the buttons horizontally; the vertical glue in start centres
        // the whole block.
        buttons.add(Box.createHorizontalGlue());
        buttons.add(newButton);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(openButton);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(loginButton);
        buttons.add(Box.createHorizontalGlue());

        Box start = Box.createVerticalBox();
        start.add(Box.createVerticalGlue());
        startMessage.setAlignmentX(Component.CENTER_ALIGNMENT);
        start.add(startMessage);
        start.add(Box.createVerticalStrut(15));
        start.add(buttons);
        start.add(Box.createVerticalGlue());
        start.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        add(start, START_CARD);
        add(contentCard, CONTENT_CARD);
        add(new JLabel("Please wait...", JLabel.CENTER), MESSAGE_CARD);
        cards.show(this, START_CARD);
    }

    /**
     * Offers the database login on the start view when true.
     */
    public void setAdvanced(boolean dbEnabled) {
        loginButton.setVisible(dbEnabled);
    }

    /**
     * Names the button that calls the handler's onReset.
     */
    public void setResetLabel(String label) {
        // Only the text changes; the button's action still calls onReset.
        loginButton.setText(label);
    }

    /**
     * The start view's buttons call this handler.
     */
    public void setHandler(PanelCallbacks handler) {
        this.handler = handler;
    }

    public PanelCallbacks getHandler() {
        return handler;
    }

    /**
     * Shows the component in place of the start view.
     */
    public void setContent(JComponent content) {
        // removeAll first, so the content card holds at most one component and a new one replaces
        // the old.
        contentCard.removeAll();
        contentCard.add(content, BorderLayout.CENTER);
        show(CONTENT_CARD);
        // Needed because the content card's children changed after layout; without it the new
        // component may not appear.
        revalidate();
        repaint();
    }

    /**
     * Shows the start view with no message.
     */
    public void showEmptyView() {
        // Drops the content component as well, so it is not kept once the start view is back.
        contentCard.removeAll();
        startMessage.setText(" ");
        show(START_CARD);
    }

    /**
     * Shows the start view telling that no project is open.
     */
    public void showNoProjectMessage() {
        contentCard.removeAll();
        startMessage.setText(NO_PROJECT_TEXT);
        show(START_CARD);
    }

    /**
     * Covers the view with a wait message; hideMessage brings back the view shown before.
     */
    public void showMessage() {
        // If setContent or a show method runs while this card is up, the wait card is replaced at
        // once, because they switch cards through show.
        cards.show(this, MESSAGE_CARD);
    }

    public void hideMessage() {
        cards.show(this, shownCard);
    }

    /**
     * The only place that updates shownCard, so every card meant to stay visible must go through
     * it.
     */
    private void show(String card) {
        shownCard = card;
        cards.show(this, card);
    }
}
