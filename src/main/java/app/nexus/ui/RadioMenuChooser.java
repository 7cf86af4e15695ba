/*
 * Shows a popup with one radio item per transcript ID, ticks the item that matches the current
 * selection and adds a trailing Clear item. Every item reports to the same listener. A fresh popup
 * is built on each call to show.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import bd.nexus.data.organsim.Transcript;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class RadioMenuChooser {

	private JPopupMenu pop;
	Transcript selected;
	private ActionListener listener;
	private List<Transcript> items;

	public RadioMenuChooser(List<Transcript> items, Transcript selectedItem, 
			ActionListener listener) {
		this.items = items;
		this.selected = selectedItem;
		this.listener = listener;
	}

	public void show(JComponent comp, int x, int y, GenomicRange gr) {
		String[] items = new String[this.items.size()];
		int i = 0;
		for(Transcript t : this.items) {
			items[i++] = t.transcriptId;
		}
		pop = new JPopupMenu();
		JRadioButtonMenuItem menuItem;
		ButtonGroup group = new ButtonGroup();

		i = 0;
		for(String s : items) {
			menuItem = new JRadioButtonMenuItem(s);
			group.add(menuItem);
			menuItem.addActionListener(listener);
			pop.add(menuItem);
			// An item is ticked only when both its transcript ID and its gene name match; with no
			// selection, no item is ticked.
			if(selected != null) {
				menuItem.setSelected(this.items.get(i).transcriptId.equals(selected.transcriptId)
						&& this.items.get(i).geneName.equals(selected.geneName));
			}
			i++;
		}
		pop.addSeparator();

		// Clear is kept out of the button group, so choosing it does not untick a transcript item.
		menuItem = new JRadioButtonMenuItem("Clear");
		menuItem.addActionListener(listener);
		pop.add(menuItem);

		pop.show(comp, x, y);
	}
}
