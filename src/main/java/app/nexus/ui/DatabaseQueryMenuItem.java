/*
 * Adds a menu entry that, on each click, logs the user in. It then either reports that the event
 * type is not stored, or builds a filter expression for the event's range and runs a CnQueryTask
 * with it.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.client.LoginManager;
import bd.net.User;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class DatabaseQueryMenuItem extends JMenuItem {
	/**
	 * The action captures the region, type and owner, so every click repeats the login and the
	 * query.
	 */
	public DatabaseQueryMenuItem(final GenomicRange region, final String eventType, final boolean isGain, String eventName, final Window owner)
	{
		setAction(new AbstractAction("Query database") {
			@Override
			public void actionPerformed(ActionEvent e) {
				queryDatabase(region, eventType, isGain, owner);
			}
		});

	}

	private void queryDatabase(GenomicRange region, String eventType, boolean isGain, Window owner)
	{
		// A null user means login did not complete, so nothing is queried.
		User user = LoginManager.loginFromMainFrame();
		if (user == null)
			return;

		// These event types are never sent to the database; the user only gets a message.
		if (LabelConstants.ALLELIC_IMBALANCE.equalsIgnoreCase(eventType) ||
		    "Total Allelic Loss".equalsIgnoreCase(eventType))
		{
			ApplicationUi.getInstance().showMessage(owner, eventType + " events are not stored in Nexus DB.",
			                                        "Message");
		}
		else {

			// LOH and allelic loss map to "loh"; any other type maps to "gain" or "loss" according
			// to isGain.
			String filterName = "LOH".equalsIgnoreCase(eventType) ||
			                    LabelConstants.ALLELIC_LOSS.equalsIgnoreCase(eventType) ||
			                    "LOH".equalsIgnoreCase(eventType)
			                    ? "loh" : (isGain ? "gain" : "loss");

			// Coordinates are rounded. For example, loss from 1499.6 to 2500.2 gives
			// "+loss:<name>:1500-2500".
			StringBuilder filterExpr = new StringBuilder("+")
				.append(filterName)
				.append(":")
				.append(region.getChromosomeName())
				.append(":")
				.append(Math.round(region.getStart()))
				.append("-")
				.append(Math.round(region.getEnd()));

			// Query options are appended first and the suffix last.
			filterExpr.append(OptionsManager.getInstance().getSampleFilterOptions().getFilterText(isAvailable()));
			filterExpr.append(OptionsManager.getInstance().getSampleFilterOptions().getFilterSummary());

			// The task gets the full expression, then the region and the filter name, all before
			// execute starts it.
			CnQueryTask querier = new CnQueryTask(owner, user, filterExpr.toString(), true);
			querier.setFilter(region);
			querier.setFilterName(filterName);
			querier.execute(false);
		}

	}

    /**
     * Subclasses override this to change the argument passed to the query options.
     */
    protected boolean isAvailable(){
        return false;
    }
}
