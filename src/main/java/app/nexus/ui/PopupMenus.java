/*
 * Handles a popup click on a sample's mutation track. It finds the sample's mutation calls near
 * the clicked range and pairs them with the sample's annotation list, found by binary search from
 * the first hit. A single hit opens a details dialog at once; several hits produce a menu with one
 * entry per hit, each opening the same kind of dialog. handlePopup returns true when it showed
 * something and false when there are no hits or no annotations for the sample.
 */
package app.nexus.ui;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionList;
import app.nexus.collections.MutationType;
import nexus.data.Sample;
import nexus.settings.mutation.MutationProcessing;
import app.ui.DialogUtils;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;

public class PopupMenus {
	public static boolean handlePopup(final MouseEvent e, ResultsViewController controller, Sample sample, GenomicRange location,
			double pix) {
		// Hits are the sample's mutation calls within two pixels of the location.
		final RegionList m = controller.getSampleDetails().get(sample).mutationRegions.regionsOverlapping(location, pix * 2);

		if (m.size() > 0) {
			RegionList annotations = controller.getDataSource().annotations.get(sample);

			if (annotations != null) {
				// find the first hit's region among the annotations
				final int offset = annotations.binarySearchWith(new GenericRegion<>(m.get(0).getRegion(), null), RegionFactory.byPosition);
				final JComponent component = (JComponent) e.getComponent();

				// One hit skips the menu and opens its dialog directly.
				if (m.size() == 1) {
					showDetailsDialog(component, MutationType.labelLookup.apply((Integer) m.get(0).getValue()), annotations.get(offset));
					return true;
				} else {
					JPopupMenu popup = new JPopupMenu();

					for (int i = 0; i < m.size(); i++) {
						final Region hit = m.get(i);
						// This relies on the annotations from offset onward matching the hits one
						// to one, in order.
						final Region annotation = annotations.get(offset + i);
						String text = ((MutationProcessing.AnnotatedEffect) annotation.getValue()).annotations;

						final String label = MutationType.labelLookup.apply((Integer) hit.getValue());

						String idLabel = null;

						// Entries whose annotation text begins with ID= are labelled with that
						// text up to the first comma, prefix kept: "ID=x1,Gene=y" gives "ID=x1",
						// and text with no comma is used whole. Other entries use the
						// mutation-type label.
						if (text.startsWith("ID=")) {
							int r = text.indexOf(",");

							if (r == -1) {
								r = text.length();
							}

							idLabel = text.substring(0, r);
						}

						// Each action captures its own final label and annotation, so an item
						// opens the dialog for the hit it was built for.
						popup.add(new AbstractAction(idLabel != null ? idLabel : label) {
							@Override
							public void actionPerformed(ActionEvent event) {
								showDetailsDialog(component, label, annotation);
							}
						});
					}

					popup.show(e.getComponent(), e.getX(), e.getY());

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows the annotation's attributes as read-only HTML in a modal dialog over the component's
	 * window, titled with the mutation label.
	 */
	private static void showDetailsDialog(JComponent component, String label,
			Region<MutationProcessing.AnnotatedEffect> annotation) {
		JEditorPane f = new JEditorPane("text/html", TextUtil.attributesToText(annotation.getValue().annotations, true));
		f.setEditable(false);
		// A caret at 0 keeps the view at the top of the text.
		f.setCaretPosition(0);
		f.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 45));

		f.setText(TextUtil.attributesToText(annotation.getValue().annotations, true));

		// The component's top-level ancestor must be a Window for this cast to succeed.
		Window parent = (Window) component.getTopLevelAncestor();
		JDialog dialog = new JDialog(parent, label);
		dialog.getContentPane().add(f, BorderLayout.CENTER);
		dialog.pack();
		DialogUtils.sizeToFitTitle(dialog);
		DialogUtils.centerWindowOver(parent, dialog);
		// Modality is set before the dialog is shown, so setVisible blocks until it is closed.
		dialog.setModal(true);
		dialog.setVisible(true);
	}
}
