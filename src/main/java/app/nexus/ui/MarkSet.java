/*
 * Holds genome marks as three parallel lists of position, color and annotation that stay aligned
 * by index. The constructor loads the profile's custom mark files, and later edits post change
 * events to listeners asynchronously. Positions are genome-wide coordinates: load converts
 * chromosome coordinates from files into them, while findMark and save map them back through the
 * current BuildSource. Each getter returns a copy of its list.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import bd.ui.UiInvoker;
import app.util.AppException;
import app.util.ChangeListenerRegistry;
import app.util.TableReader;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MarkSet implements ChangeListenerRegistry {

	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/**
	 * Index i in every list describes the same mark, and each add and remove touches all three
	 * lists together.
	 */
	private ArrayList<Double> positions;
	private ArrayList<Color> colors;
	private ArrayList<String> annotations;

	public MarkSet() {
		positions = new ArrayList<Double>();
		colors = new ArrayList<Color>();
		annotations = new ArrayList<String>();

		// A profile entry named N is read from N.txt in "custommarks" under the organism
		// directory; load skips any file that is missing.
		File dir = BuildSource.getCurrentInstance().getOrganismDir();
		dir = new File(dir, "custommarks");
		String[] fnames = OptionsManager.getInstance().getCurrentProfile().getCustomMarks();
		for (int i = 0; i < fnames.length; i++) {
			File f = new File(dir, fnames[i] + ".txt");
			load(f);
		}
	}

	@Override
	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	public void addMark(double position) {
		addMark(position, Color.GRAY);
	}

	public void addMark(double position, Color color) {
		addMark(position, color, "");
	}

	public void addMark(double position, Color color, String annotation) {
		addMark(position, color, annotation, true);
	}

	public void addMark(double position, Color color, String annotation, boolean fireChanged) {
		// A position already present is ignored, so the first color and annotation stored for it
		// are kept.
		if (positions.indexOf(position) >= 0)
			return;

		positions.add(position);
		colors.add(color);
		annotations.add(annotation);

		if (fireChanged)
			fireChanged();
	}

	public void removeMark(double position) {
		// A position that is not present gives index -1, which removeMarkAt ignores.
		removeMarkAt(positions.indexOf(position));
	}

	public void removeMarkAt(int index) {
		if (index < 0) return;

		positions.remove(index);
		colors.remove(index);
		annotations.remove(index);

		fireChanged();
	}

	public void setAnnotation(int index,
	                          String annotation) {
		// Unlike setColor, this posts no change event.
		if (index < 0)
			return;
		annotations.set(index, annotation);
	}

	public void setColor(int index, Color color) {
		if (index < 0)
			return;
		colors.set(index, color);
		fireChanged();
	}

	private void fireChanged() {
		// Listeners are notified later through UiInvoker.postLater, not inside the call that
		// changed the marks.
		UiInvoker.postLater(new Runnable() {

			@Override
			public void run() {
				// Runs later on the posted task, so listeners read the list state as it is at that
				// time.
				ChangeEvent evt = new ChangeEvent(MarkSet.this);
				for (Iterator<ChangeListener> iter = listeners.iterator(); iter.hasNext();) {
					ChangeListener listener = iter.next();
					listener.stateChanged(evt);
				}
			}

		});
	}

	public GenomicRange findMark(String query) {
		int n = positions.size();
		for (int i = 0; i < n; i++) {
			// The match is exact and case-sensitive, and the first matching mark in list order
			// wins.
			if (annotations.get(i) != null && annotations.get(i).equals(query)) {
				// localize
				GenomicRange r = BuildSource.getCurrentInstance().pointRange(null, positions.get(i));
				// center in twice the space around it
				ChromosomeInfo cr = BuildSource.getCurrentInstance().getChromosome(r.getChromosomeName());
				double s, e;
				// Worked example: start 30 with maxEnd 100 gives 60 ≤ 100, so the range is 0 to
				// 60; start 80 gives 160 > 100, so the range is 60 to 100.
				if (2 * r.getStart() <= cr.maxEnd) {
					s = 0;
					e = 2 * r.getStart();
				}
				else {
					s = 2 * r.getStart() - cr.maxEnd;
					e = cr.maxEnd;
				}

				return new GenomicRange(r.getChromosome(), s, e);
			}
		}

		// Null when no annotation equals the query.
		return null;
	}

	public ArrayList<Double> getPositions() {
		return new ArrayList<Double>(positions);
	}

	public ArrayList<Color> getColors() {
		return new ArrayList<Color>(colors);
	}

	public ArrayList<String> getAnnotations() {
		return new ArrayList<String>(annotations);
	}

	public String getAnnotation(int index) {
		return index < 0 || index >= annotations.size() ? null : annotations.get(index);
	}

	public void save(File f) {
		// The file is created first, and a failure is rethrown as AppException.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException x) {
				throw new AppException(x);
			}
		}

		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(f)));

			// Header row; load skips row 0, so the column order here must match what load reads.
			writer.println("Name\tStart\tEnd\tRed\tGreen\tBlue\tAnnotation");
			for (int i = 0; i < positions.size(); i++) {
				GenomicRange r = BuildSource.getCurrentInstance().pointRange(null, positions.get(i));
				writer.write(r.getChromosomeName());
				// Start and end are truncated to whole numbers, and a null annotation is written
				// as an empty last field.
				writer.write("\t" + Long.toString((long)(r.getStart())));
				writer.write("\t" + Long.toString((long)(r.getEnd())));
				Color color = colors.get(i);
				String annotation = annotations.get(i);
				writer.write("\t" + Integer.toString(color.getRed()));
				writer.write("\t" + Integer.toString(color.getGreen()));
				writer.write("\t" + Integer.toString(color.getBlue()));
				writer.write("\t");
				if (annotation != null)
					writer.write(annotation);
				writer.println();
			}
			writer.close();
		} catch (IOException x) {
			throw new AppException(x);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private void load(File f) {
		if (!f.exists()) return;

		try {
			String[][] fields = TableReader.read(f.getPath());

			// Starts at 1 to skip the header, and rows with fewer than three fields are ignored.
			for (int i = 1; i < fields.length; i++) {
				int length = fields[i].length;
				if (length < 3)
					continue;

				String chromosome = fields[i][0];
				Double start = Double.parseDouble(fields[i][1]);
				Double end = Double.parseDouble(fields[i][2]);
				start = BuildSource.getCurrentInstance().toGenomeCoordinate(chromosome, start);
				end = BuildSource.getCurrentInstance().toGenomeCoordinate(chromosome, end);


				// Any missing color column defaults to 128, so a row with only a position becomes
				// mid gray.
				int r = length > 3 ? Integer.parseInt(fields[i][3]) : 128;
				int g = length > 4 ? Integer.parseInt(fields[i][4]) : 128;
				int b = length > 5 ? Integer.parseInt(fields[i][5]) : 128;
				Color color = new Color(r, g, b);

				String annotation = length > 6 ? fields[i][6] : "";
				// The mark sits at the midpoint of the converted range, for example 1000 and 3000
				// give 2000, and no event is posted per row.
				addMark((start + end) / 2, color, annotation, false);
			}
		} catch (IOException x) {
			// Only IOException is converted here; a NumberFormatException from malformed numbers
			// propagates unchanged.
			throw new RuntimeException("Unable to read " + f.getPath());
		}
	}

}
