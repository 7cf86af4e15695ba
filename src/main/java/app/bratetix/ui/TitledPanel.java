/*
 * Non-interactive PlotPanel showing an HTML text as a label, with vertical glue above and below to
 * center it inside a 10-pixel empty border. It reports its title as its label and is never active,
 * so it never makes an enclosing options pane active.
 */
package app.bratetix.ui;

import app.util.HtmlUtil;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class TitledPanel extends PlotPanel {

    private String title;

    public TitledPanel(String title, String html) {
        this.title = title;
        buildLayout(html);
    }

    private void buildLayout(String html) {

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Box vbox = Box.createVerticalBox();
        vbox.add(Box.createVerticalGlue());

        html = HtmlUtil.wrapHtml(html);


        JLabel characterDesc = new JLabel(html, JLabel.CENTER);
        vbox.add(characterDesc);
        vbox.add(Box.createVerticalGlue());

        add(vbox);
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
