/*
 * Builds a Swing Action for a genomic region and a named data source.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;

import javax.swing.Action;

public interface ActionFactory {

	public Action createAction(GenomicRange region, String dataSource);
}
