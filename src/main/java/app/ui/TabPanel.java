/*
 * A tab strip of buttons above a card-layout panel. Each added component becomes a card named by
 * its title, and clicking its button shows that card and restyles the button as selected. Titles,
 * buttons and components are kept in three lists at the same index, which selectIndex and
 * selectByTitle rely on. Selection always goes through the button's action, whether by a user
 * click or by doClick, so styling and selectedTab stay in step with the visible card.
 */
package app.ui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TabPanel extends JPanel {
    private static final Color selectedColor = new Color(150, 150, 220);
    /**
     * Parallel lists: entry i of each belongs to the same tab.
     */
    private List<String> tabTitles;
    private List<TabButton> tabButtons;
    private List<Component> tabComponents;
    private JPanel buttonBar;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private Box buttonRow;
    private TabButton selectedTab;
    private Color defaultForeground;

    public TabPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        buttonBar = new JPanel();
        tabTitles = new ArrayList<>();
        tabButtons = new ArrayList<>();
        tabComponents = new ArrayList<>();
        buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
        buttonBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()
        ));
        buttonBar.setBackground(Color.WHITE);
        buttonRow = Box.createHorizontalBox();
        buttonBar.add(buttonRow);
        // Glue after the row keeps the tab buttons packed at the left of the bar.
        buttonBar.add(Box.createHorizontalGlue());
        add(buttonBar);
        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        add(cardPanel);
        // Makes the button row its own focus cycle, so keyboard traversal cycles among the tabs.
        buttonRow.setFocusCycleRoot(true);
    }

    @Override
    public Component add(final String title, final Component component) {
        tabTitles.add(title);
        tabComponents.add(component);
        final TabButton button = new TabButton(title);
        tabButtons.add(button);
        // Captured before styling; the action uses it to restore the foreground of a tab that
        // loses selection.
        defaultForeground = button.getForeground();
        button.setHighlightColor(Color.RED);
        button.setOpaque(true);
        button.setBackground(Color.WHITE);
        button.setFocusPainted(false);
        button.setAction(new AbstractAction(title) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                cardLayout.show(cardPanel, title);
                button.setTabSelected(true);
                if (selectedTab != null && selectedTab != button) {
                    selectedTab.setTabSelected(false);
                }
                // Resetting the old tab before styling the new one matters when the current tab is
                // clicked again: it is restored to plain and then highlighted again, rather than
                // left plain.
                if (selectedTab != null) {
                    selectedTab.setBackground(Color.WHITE);
                    selectedTab.setForeground(defaultForeground);
                    selectedTab.setFont(selectedTab.getFont().deriveFont(Font.PLAIN));
                }
                button.setBackground(selectedColor);
                button.setForeground(Color.WHITE);
                button.setFont(button.getFont().deriveFont(Font.BOLD));
                selectedTab = button;
                selectedTab.requestFocusInWindow();
            }
        });
        buttonRow.add(button);
        button.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent focusEvent) {
                if(selectedTab != button){
                }
            }

            public void focusLost(FocusEvent focusEvent) {
            }
        });
        if (tabTitles.size() == 1) {
        }
        // The title is also the card name that the action passes to cardLayout.show.
        cardPanel.add(component, title);
        return component;
    }

    public String getSelectedCommand(){
        // Needs a selected tab; before the first selection selectedTab is null.
        return selectedTab.getActionCommand();
    }

    public Component selectByTitle(String title) {
        // Uses the first tab with this title; an unknown title gives index -1, so null is
        // returned.
        return selectIndex(tabTitles.indexOf(title));
    }

    public Component selectIndex(int index) {
        // Negative indexes return null, while an index past the end throws from the list. doClick
        // runs the tab's action, so the switch matches a user click.
        if (index >= 0) {
            tabButtons.get(index).doClick();
            return tabComponents.get(index);
        }
        return null;
    }

    public static void main(String[] args) {
        // Demo with three tabs; none is selected until a button is clicked.
        TabPanel pnl = new TabPanel();
        pnl.add("fun", new JLabel("In the Sun!"));
        pnl.add("boring", new JLabel("See, I told you"));
        pnl.add("A much longer link than we should make", new JLabel("Yes way too big"));
        JFrame frm = new JFrame();
        frm.getContentPane().add(pnl);
        frm.setVisible(true);
    }
}
