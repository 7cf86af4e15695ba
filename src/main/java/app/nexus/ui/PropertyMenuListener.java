/*
 * Fills a menu with link templates from a build source's region-base properties and opens the
 * chosen one in a browser, with the current genomic range filled in. populateMenu records the
 * range and adds one item per key, in sorted order. Clicking an item uses its text as the key,
 * expands that key's template with the range and opens the result.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import app.ui.BrowserLauncher;
import genome.valregs.GenomicRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;

public class PropertyMenuListener implements ActionListener {
	/**
	 * All items created by this listener share this field, so a later populateMenu call changes
	 * the range that earlier items use too.
	 */
	private GenomicRange context;

	private Properties properties;
	private String[] keys;

	public PropertyMenuListener(BuildSource buildSource) {
		this.properties = buildSource.getRegionBases();
		this.keys = sortedKeys();
	}

	public void populateMenu(JMenuItem menu, GenomicRange p) {
		this.context = p;

		for (String key : keys) {
			JMenuItem item = new JMenuItem(key);
			item.addActionListener(this);
			menu.add(item);
		}
	}

	private String[] sortedKeys() {
		// The TreeSet sorts the keys; a null property set gives no keys.
		Set set = new TreeSet();
		if (properties != null)
			set.addAll(properties.keySet());

		return (String[]) set.toArray(new String[0]);
	}

	private void runCommand(String key) {
		String command = properties.getProperty(key);

		BrowserLauncher.openUrl(expandCommand(command));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		runCommand(((JMenuItem) e.getSource()).getText());
	}

	private String expandCommand(String command) {
		String res = null;

		// Asterisks mark where parts of the range go. Java's split drops trailing empty parts, so
		// "x*" yields one part and acts like "x". For example, "a*b" gives a, chromosome, b, then
		// start-end, and "a*b*c" gives a, chromosome without its first three characters, b, start,
		// c, end.
		String[] parts = command.split("\\*");

		if (parts.length == 1) {
			// With no asterisk, the range's string form is appended.
			res = parts[0] + context;
		} else if (parts.length == 2) {
			res = parts[0] + context.getChromosomeName() + parts[1] + context.getStart() + "-"
					+ context.getEnd();
		} else if (parts.length == 3) {
			res = parts[0] + context.getChromosomeName().substring(3) + parts[1] + context.getStart() + parts[2]
					+ context.getEnd();
		} else {
			// just append entire range
			res = command + context;
		}

		return res;
	}
}
