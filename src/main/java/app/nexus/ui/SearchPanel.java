/*
 * A search bar with a text field and a Find button that share one listener. The listener parses
 * the query into genomic ranges with a lazily built RegionParser, using the chromosome the
 * subclass reports. A single match goes straight to onResultSelected, and several matches appear
 * in a popup whose items call the same hook. When nothing parses and a MarkSet was given, the
 * listener falls back to mark annotations. Subclasses supply the chromosome context and decide
 * what selecting a range does.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import genome.model.Genome;
import nexus.data.BuildSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public abstract class SearchPanel extends JPanel {

	private RegionParser searcher;
	/**
	 * Must be a BuildSource at run time for a search to work, because the parser is built from a
	 * cast of it.
	 */
	protected Genome genome;
    private ActionListener searchListener;
    private JTextField queryField;
	private MarkSet marks;

	public SearchPanel(Genome genome) {
        this.genome = genome;
		buildUi();
	}

	public SearchPanel(Genome genome,
	                   MarkSet marks) {
		this.genome = genome;
		this.marks = marks;
		buildUi();
	}

	private void buildUi() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		queryField = new JTextField();
		final JButton searchButton = new JButton("Find");
        searchListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String query = queryField.getText().trim();
                if (query.isEmpty()) {
                    return;
                }

                // Built on the first non-empty query rather than in the constructor.
                if (searcher == null) {
                    searcher = new RegionParser((BuildSource) genome);
                }

                GenomicRange[] rr = searcher.parseRegions(getChromosomeName(), query);

                // With a mark set, the query is tried as an exact annotation and nothing is shown
                // on failure; the "not found" message appears only when no mark set exists.
                if (rr == null || rr.length == 0) {
					if (marks != null) {
						GenomicRange mr = marks.findMark(query);
						if (mr != null) {
							onResultSelected(mr.getChromosomeName(), mr.getStart(), mr.getEnd());
						}
					}
					else {
						showMessage(query + " not found");
					}
                }
                else if (rr.length == 1) {
                    onResultSelected(rr[0].getChromosomeName(), rr[0].getStart(), rr[0].getEnd());
                }
                else {
                    JPopupMenu matchMenu = new JPopupMenu();
                    for (GenomicRange rrr : rr) {
                        matchMenu.add(new SearchResultAction(rrr.toString(), rrr));
                    }

                    // The menu opens 25 pixels below the field's location, which matches the
                    // field's fixed 25-pixel height.
                    matchMenu.show(queryField, queryField.getLocation().x, queryField.getLocation().y + 25);
                }

            }
        };

		queryField.addActionListener(searchListener);
		searchButton.addActionListener(searchListener);

		add(new JLabel("   Search: "));
		queryField.setPreferredSize(new Dimension(100,25));
		queryField.setMinimumSize(new Dimension(50,25));
		// Equal minimum, preferred and maximum heights fix the row at 25 pixels while BoxLayout
		// lets the width stretch.
		queryField.setMaximumSize(new Dimension(20000,25));
		add(queryField);
		add(Box.createHorizontalStrut(5));
		add(searchButton);
		setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
	}

    public void search(String query)
    {
        if (query == null) return;
        queryField.setText(query);
        // The listener never reads its event, so passing null is enough; a query that is empty
        // after trimming does nothing.
        searchListener.actionPerformed(null);
    }

    private void showMessage(String msg) {
		if (msg != null)
			JOptionPane.showMessageDialog((JFrame)getTopLevelAncestor(), msg);
	}

	/**
	 * Builds a two-line message with the chromosome's name and maxEnd for subclasses to show.
	 */
	protected String outOfRangeMessage(ChromosomeInfo cr) {
	    return "Base pair end is beyond end of the chromosome.\n" +
	           "The end of " + cr.name + " is " + cr.maxEnd;
	}

	/**
	 * Each popup item is labelled with its range's toString and forwards that range to
	 * onResultSelected.
	 */
	private class SearchResultAction extends AbstractAction {
		GenomicRange region;

		private SearchResultAction(String name, GenomicRange region) {
			super(name);
			this.region = region;
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			SearchPanel.this.onResultSelected(region.getChromosomeName(), region.getStart(), region.getEnd());
		}
	}

	protected abstract void onResultSelected(String name, double start, double end);

	protected abstract String getChromosomeName();

}
