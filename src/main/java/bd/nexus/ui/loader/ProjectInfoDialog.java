/*
 * Edits a project's description, keywords and platforms, held in a Properties object the caller
 * passes in. The constructor fills the fields from that object. Save writes "description",
 * "keywords" and "platforms" back and hides the dialog; Cancel hides it without writing. When the
 * database licence is enabled, a third button first fetches common keywords in the background and
 * lists those not yet entered, then, renamed, adds the selected ones to the keywords field. The
 * suggestions list is shared between that button and the list model, and parseKeywords rewrites
 * the keywords field each time it runs.
 */
package bd.nexus.ui.loader;

import app.client.DomainSession;
import app.client.LoginManager;
import app.framework.license.LicenseManager2;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.util.TextUtil;
import bd.net.User;
import nexus.data.Project;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ProjectInfoDialog extends JDialog {
    /**
     * Known platforms get a checkbox; any other stored platform name goes to the free-text Others
     * field.
     */
    public static final String[] PLATFORM_NAMES = {"Affymetrix", "Agilent", "Illumina",
            "Roche Nimblegen"};

    private Project project;
    private Properties settings;
    private JTextArea descriptionArea;
    private JTextField otherPlatformsField;
    private JTextField keywordsField;
    /**
     * Empty until a fetch finds new suggestions; its size decides whether the suggestions button
     * fetches or adds the current selection.
     */
    List<String> suggestions = Collections.emptyList();
    private SuggestionPanel suggestionPanel;
    private JPanel contentPanel;
    /**
     * Keyed by platform name; as a HashMap, its iteration order, used both for layout and for the
     * saved string, does not follow PLATFORM_NAMES.
     */
    private HashMap<String,JCheckBox> platformBoxes;

    private AbstractAction saveAction = new AbstractAction("Save") {
        public void actionPerformed(ActionEvent e) {
            settings.put("description", descriptionArea.getText().trim());
            settings.put("keywords", keywordsField.getText().trim());
            // Builds a comma list without spaces: boxes A and B checked plus Others text "X" give
            // "A,B,X", with A and B in map order.
            StringBuffer platforms = new StringBuffer();
            boolean first = true;
            for (String tmpPlatform : platformBoxes.keySet()) {
                if (platformBoxes.get(tmpPlatform).isSelected()) {
                    if (!first) {
                        platforms.append(",");
                    }
                    platforms.append(tmpPlatform);
                    first = false;
                }
            }
            // The Others text is appended exactly as typed, without trimming or splitting, so any
            // ", " separators it holds are kept in the saved value.
            String otherPlatforms = otherPlatformsField.getText();
            if (otherPlatforms != null && otherPlatforms.length() > 0) {
                if (!first) {
                    platforms.append(",");
                }
                platforms.append(otherPlatforms);
            }
            settings.put("platforms", platforms.toString());
            ProjectInfoDialog.this.setVisible(false);
        }
    };

    private AbstractAction cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
             ProjectInfoDialog.this.setVisible(false);
        }
    };

    private AbstractAction suggestionsAction = new AbstractAction("DB Suggestions") {
        public void actionPerformed(ActionEvent e) {
            // One button, two roles: while no suggestions are held it fetches them; afterwards it
            // adds the selected ones.
            if (suggestions.size() == 0) {
                fetchSuggestions();
            } else {
                addSelectedSuggestions();
            }
        }
    };

    private JPanel createPlatformPanel() {
        // Initialize platform checkboxes.
        platformBoxes = new HashMap<>();
        for (String name : PLATFORM_NAMES) {
            platformBoxes.put(name, new JCheckBox(name));
        }

        // Set up existing selections.
        String[] platforms = TextUtil.splitCopy(settings.getProperty("platforms"), ',', true);
        StringBuilder otherPlatformsSB = new StringBuilder();
        boolean firstPlatform = true;
        for (String platform : platforms) {
            boolean found = false;
            for (String name : PLATFORM_NAMES) {
                if (platform.equals(name)) {
                    platformBoxes.get(platform).setSelected(true);
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (!firstPlatform) {
                    otherPlatformsSB.append(", ");
                }
                otherPlatformsSB.append(platform);
                firstPlatform = false;
            }
        }

        // Put the panel together.
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout());
        // Boxes are placed one per row in HashMap iteration order.
        for (JCheckBox checkbox : platformBoxes.values()) {
            panel.add(checkbox, "wrap");
        }
        panel.add(new JLabel("Others:"), "wrap");
        otherPlatformsField = new JTextField(60);
        otherPlatformsField.setText(otherPlatformsSB.toString());
        panel.add(otherPlatformsField, "span");
        panel.setBorder(BorderFactory.createTitledBorder("Platforms"));
        return panel;
    }

    public ProjectInfoDialog(JFrame parent, Project project, Properties settings) {
        super(parent, "Project Info");
        this.project = project;
        this.settings = settings;

        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        infoPanel.setLayout(new MigLayout());

        descriptionArea = new JTextArea(6, 60);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setText(settings.getProperty("description"));
        infoPanel.add(new JLabel("Description:"), "wrap");
        JScrollPane sp = new JScrollPane(descriptionArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        infoPanel.add(sp, "wrap 5");

        keywordsField = new JTextField();
        keywordsField.setToolTipText("Enter comma separated keywords.");
        // Called for its side effect: it puts the stored keywords into the field trimmed,
        // de-duplicated and joined with ", ".
        parseKeywords(settings.getProperty("keywords"));

        infoPanel.add(new JLabel("Keywords:"), "top, wrap");
        final JTextField noteField = new JTextField("  NOTE: Keywords are visible to all Nexus DB users.");
        noteField.setEditable(false);
        noteField.setBorder(BorderFactory.createEmptyBorder());
        noteField.setForeground(Color.red);
        infoPanel.add(noteField, "span 5 1, wrap");
        infoPanel.add(keywordsField, "span, grow, wrap");

        // Checkbox panel.
        infoPanel.add(createPlatformPanel(), "span");

        contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout());
        contentPanel.add(infoPanel);
        // Built now but added to contentPanel only when a fetch returns suggestions that are not
        // already keywords.
        suggestionPanel = new SuggestionPanel();

        add(contentPanel, "Center");
        // The suggestions button is offered only when the database licence check passes.
        final AbstractAction[] actions = LicenseManager2.isDbEnabled()
            ? new AbstractAction[]{saveAction, suggestionsAction, cancelAction}
            : new AbstractAction[]{saveAction, cancelAction};
        add(ButtonBar.createButtonBar(actions, true, 10), "South");
        pack();
        setLocation(DialogUtils.getCenteredOverLocation(parent, this));
    }

    private void fetchSuggestions() {
        // A login is required; if it yields no user, nothing is fetched and the button keeps its
        // fetch role.
        final User user = LoginManager.loginFromMainFrame();
        if (user == null) {
            return;
        }
        BackgroundTask<List<String>,Object> task
                = new BackgroundTask<List<String>,Object>(false) {
            protected List<String> doWork(ProgressHandler handler) {
                DomainSession session = DomainSession.forUser(user);
                // Passes 15 and the project's organism name to the session's common-keyword query;
                // this runs in doWork, not in onFinished.
                return session.getMostCommonKeywords(15, project.getOrganism().getOrganism());
            }

            protected void onFinished(boolean cancelled) {
                List<String> suggestions = getResult();
                // A null or empty result leaves the dialog as it was, so the next press fetches
                // again.
                if (suggestions != null && suggestions.size() > 0) {
                    suggestionPanel.showSuggestions(suggestions,
                                                    parseKeywords(keywordsField.getText()));
                }
            }
        };
        task.execute(true);
    }

    private void addSelectedSuggestions() {
        // Selected suggestions are merged into the parsed keywords; blank ones are skipped and the
        // set drops any duplicates.
        Object[] suggestions = suggestionPanel.suggestionList.getSelectedValues();
        Set<String> keywords = parseKeywords(keywordsField.getText());

        for (Object obj : suggestions) {
            String keyword = obj.toString();
            if (keyword != null && !"".equals(keyword.trim())) {
                keywords.add(keyword);
            }
        }
        keywordsField.setText(joinKeywords(keywords));

        // Clearing the selection fires the list listener, which disables the button until
        // something is selected again.
        suggestionPanel.suggestionList.setSelectedIndices(new int[0]);
    }

    /**
     * Returns the trimmed, non-blank comma tokens as a set and also rewrites keywordsField with
     * them; for example " a, ,b,a" becomes "a, b", in HashSet order.
     */
    private HashSet<String> parseKeywords(String input) {
        HashSet<String> keywords = new HashSet<>();
        if (input != null && !"".equals(input.trim())) {
            String[] tokens = TextUtil.splitOn(input, ',', true);
            for (String keyword : tokens) {
                if (keyword != null && !"".equals(keyword.trim())) {
                    keywords.add(keyword.trim());
                }
            }
        }
        keywordsField.setText(joinKeywords(keywords));
        return keywords;
    }

    /**
     * Joins with ", " and no leading or trailing separator; an empty set gives an empty string.
     */
    private String joinKeywords(Set<String> keywords) {
        StringBuffer sb = new StringBuffer();
        String separator = ", ";
        String sep = "";
        for (String keyword : keywords) {
            sb.append(sep).append(keyword);
            sep = separator;
        }
        return sb.toString();
    }

    private class SuggestionPanel extends JPanel {
        JList suggestionList;
        SuggestionListModel model;

        private SuggestionPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            suggestionList = new JList();
            suggestionList.setBackground(getBackground());
            model = new SuggestionListModel();
            suggestionList.setModel(model);
            int maxVisible = 20;
            suggestionList.setVisibleRowCount(maxVisible);
            suggestionList.setPrototypeCellValue(ButtonBar.createFiller(40));
            suggestionList.setMaximumSize(new Dimension(400, 1000));
            JScrollPane sp = new JScrollPane(suggestionList);
            add(sp);
            add(Box.createVerticalGlue());
            // Keeps the button enabled only while at least one suggestion is selected.
            suggestionList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    suggestionsAction.setEnabled(suggestionList.getSelectedIndex() >= 0);
                }
            });
        }

        private void showSuggestions(List<String> suggestions, Set<String> currentKeywords) {
            if (suggestions == null || suggestions.size() == 0) {
                return;
            }
            // Replaces the shared list, keeping only trimmed suggestions that are non-blank and
            // not already among the keywords.
            ProjectInfoDialog.this.suggestions = new ArrayList<>();
            for (String suggestion : suggestions) {
                if (suggestion != null && !"".equals(suggestion.trim())
                        && !currentKeywords.contains(suggestion.trim())) {
                    ProjectInfoDialog.this.suggestions.add(suggestion.trim());
                }
            }
            // Only a non-empty filtered list switches the dialog into add mode: the model reports
            // the new rows, the button is renamed and disabled until a selection is made, and the
            // panel is added and the dialog resized.
            if (ProjectInfoDialog.this.suggestions.size() > 0) {
                model.refresh();
                setBorder(BorderFactory.createTitledBorder("Repository Suggestions"));
                suggestionsAction.putValue("Name", "Add Selection");
                suggestionsAction.setEnabled(false);
                contentPanel.add(this);
                contentPanel.revalidate();
                pack();
            }
        }

        private class SuggestionListModel extends AbstractListModel {
            /**
             * Reads the dialog's suggestions field directly, so the model shows whichever list is
             * currently assigned there.
             */
            public int getSize() {
                return suggestions.size();
            }

            public Object getElementAt(int index) {
                return suggestions.get(index);
            }

            private void refresh() {
                // Reports rows 0 to size-1 as added; for example, 3 suggestions fire the interval
                // 0..2. It is called only after the list has become non-empty.
                fireIntervalAdded(this, 0, suggestions.size() - 1);
            }
        }
    }
}
