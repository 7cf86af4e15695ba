/*
 * Asks the user for a .bgr file, then writes browser lines and two bedGraph tracks, gains and then
 * losses, built from per-chromosome region maps of integer counts. exportTracks stores the total
 * in a field so that writeRegions can turn each count into a rounded percentage of it. Gains are
 * written as positive values and losses as negative ones. The writer is opened and closed within a
 * single exportTracks call.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.Project;
import app.io.DelimitedWriter;
import app.ui.ExtensionFileFilter;
import app.ui.FileDialogs;

import java.awt.Component;
import java.io.File;

public class BedGraphExporter  {

	private Component owner;
	private DelimitedWriter writer;
	/**
	 * Denominator for the percentages; it is reset at the start of each export.
	 */
	int total;

	public BedGraphExporter(Component owner) {
		this.owner = owner;
	}

	public void exportTracks(int total, RegionMap<Integer> losses, RegionMap<Integer> gains) {
		this.total = total;
		ExtensionFileFilter filter = new ExtensionFileFilter("BED format", "bgr");

		File f = FileDialogs.
				chooseSaveFile(owner, null, ".bgr", filter);

		// A cancelled dialog writes nothing.
		if(f == null) {
			return;
		}

		String baseName = FileDialogs.baseName(f.getName());

		writer = new DelimitedWriter(f);

		// The chromosome found at position 0.0 supplies the span of the browser's starting
		// position.
		ChromosomeInfo ch = Project.getCurrent().getOrganism().chromosomeAt(0.0);
		String position = ch.name + ":" + ch.minStart + '-' + ch.maxEnd;

		writer.writeRaw("browser position " + position);
		writer.writeRaw("browser hide all");
		writer.writeRaw("browser pack refGene encodeRegions");
		writer.writeRaw("browser full altGraph");

		String track1 = "track type=bedGraph name=\"" +
				baseName + " gains\" " + "description=\"Percentage frequencies by samples of Nexus project " + 
				Project.getCurrent().getName() + "\"";

		track1 += " visibility=full color=0,200,0 altColor=0,200,0 priority=20";

		writer.writeRaw(track1);

		for(Integer key : gains.chromosomeIds()) {
			writeRegions(gains.regionsOf(key), 1.0);
		}

		track1 = "track type=bedGraph name=\"" + baseName + " losses\" " + "description=\"-\"";
		track1 += " visibility=full color=200,0,0 altColor=200,0,0 priority=20";

		writer.writeRaw(track1);

		for(Integer key : losses.chromosomeIds()) {
			writeRegions(losses.regionsOf(key), -1.0);
		}

		writer.close();
	}

	private void writeRegions(RegionList<Integer> regions, double sign) {
		if(regions != null) {
			for(Region r : regions) {
				StringBuffer sb = new StringBuffer(GenomicRange.nameOfChromosome(r.getChromosome()));

				sb.append("\t");
				sb.append(Long.toString((long)r.getStart()));
				sb.append("\t");
				sb.append(Long.toString((long)r.getEnd()));
				sb.append("\t");
				// Adds 0.5 to the magnitude before the cast truncates toward zero, so for a value
				// of 3 and a total of 8 the result is 37.5 + 0.5 = 38, and in the loss track
				// -(38.0) gives -38.
				sb.append(Integer.toString(
						(int)(sign * ((((Integer)r.getValue()).doubleValue() / total) * 100 + 0.5))));

				writer.writeRaw(sb.toString());
			}
		}
	}
}
