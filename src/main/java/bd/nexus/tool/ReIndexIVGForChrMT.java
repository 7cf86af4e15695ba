package bd.nexus.tool;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.DoubleRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.RegionSet;
import app.framework.CustomFileView;
import app.framework.FrameworkLauncher;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.ui.LabelConstants;
import app.ui.ConsoleProgress;
import app.ui.InputField;
import app.util.AppException;
import app.util.PropertyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A tool to re-index the chromosomes of projects built on NCBI Build 36.1 with chrMT.
 */
public class ReIndexIVGForChrMT {

	public static void main(String[] args) {

		// Both standard output and standard error go to ReIndexIVGForChrMT.log in the working
		// directory. If that file cannot be opened, the stack trace is printed and output stays on
		// the console.
		try {
			PrintStream out = 
				new PrintStream(new FileOutputStream(new File("ReIndexIVGForChrMT.log")));
			System.setOut(out);
			System.setErr(out);
		} catch (IOException e) {
			e.printStackTrace();
		}

		FrameworkLauncher.launch(new NexusProduct(), false);
		ProviderRegistry.setProvider( new NexusSettingsFactory() );
		// a Project reads its data types from the provider's registries
		ProviderRegistry.getProvider().initialize();

		ConsoleProgress progress = new ConsoleProgress("ReIndexIVGForChrMT");

		// without arguments the user picks a project folder
		if (args == null || args.length == 0) {
			CustomFileView fileView = new CustomFileView();
			
			File dir = fileView.chooseFile(null, "Select Project Folder",
					PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, "project.browse.dir"));
			if (dir != null && Project.isProjectDirectory(dir)) {
				processProject(new Project(dir.getAbsolutePath(), progress), progress);
			}
		} else {
			// Arguments are handled in order. The first one that is not a project directory is
			// reported and ends the loop, so any arguments after it are never processed.
			for (String arg : args) {
				if (Project.isProjectDirectory(new File(arg))) {
					processProject(new Project(arg, progress), progress);
				} else {
					System.out.println(arg + " is not a valid project.");
					break;
				}
			}
		}

		// The exit status is 0 whatever happened to the projects.
		System.exit(0);

	}

	/**
	 * Only projects whose build name equals "NCBI Build 36.1 with chrMT", ignoring case, are
	 * changed. The "reindexed" property guards against a second run: the chromosome change is a
	 * three-way rotation, so applying it again would move data on instead of restoring it. A
	 * missing value, or anything other than "true" in any case, counts as not yet re-indexed.
	 */
	private static void processProject(Project p, InputField input) {

		if ("NCBI Build 36.1 with chrMT".equalsIgnoreCase(p.getOrganism()
				.getAssembly())) {

			// we check if the project properties have a re-indexed flag.
			String reindexed = p.getProperties().getProperty("reindexed");
			if (reindexed == null || !Boolean.parseBoolean(reindexed)) {
				System.out.println("Start processing project: " + p.getName());
				for (Sample sample : p.getSamples()) {
					processSample(sample);
				}

				// set reindexed flag.
				p.getProperties().put("reindexed", "true");
				// The flag is added only after every sample has been visited, and just before
				// close.
				p.close(input);

				System.out.println("Done processing project: " + p.getName());
			} else {
				System.out.println("Project " + p.getName() + " already re-indexed.");
			}
		} else {
			System.out.println("Project " + p.getName() + " is not of NCBI Build 36.1 with chrMT");
		}
	}

	/**
	 * Rewrites four files in a fixed order. An IOException, or the AppException of a file that
	 * cannot be read, abandons the remaining files of this sample only, and the next sample is
	 * still processed.
	 */
	private static void processSample(Sample s) {
		try {

			System.out.println("Processing sample: " + s.getLabel());

			String probesfile = "combinedprobes";
			// Combined probes are rewritten when the sample has them; otherwise the plain "probes"
			// file is rewritten.
			if (!s.hasData("combinedprobes")) {
				probesfile = "probes";
			}

			processChannelVal(s, probesfile);
			processDoubleGenomeValues(s, "segments");
			processChannelVal(s, "snps");
			processDoubleGenomeValues(s, "snpsegments");
		} catch (IOException | AppException e) {
			System.err.println("Error processing sample: " + s.getLabel());
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private static void processChannelVal(Sample s, String filename) throws IOException {
		RegionMap<ArrayValue> probes = s.loadCalls(filename);
		// a sample without data of this kind (e.g. no SNPs) has nothing to move
		if (probes == null) return;

		// Results go into a fresh map rather than the loaded one, so moving 22 to 24 never
		// overwrites chromosome 24 before it has been read.
		Map<Integer, RegionList<ArrayValue>> newProbes = new HashMap<Integer, RegionList<ArrayValue>>();
		for(Map.Entry<Integer, RegionList<ArrayValue>> entry : probes.getByChromosome().entrySet()) {
			int chr = entry.getKey();

			// chromosome 22 moves to 24, 23 to 22 and 24 to 23
			int newChr = chr;
			// 22 becomes 24, 23 becomes 22 and 24 becomes 23. Every other chromosome keeps its
			// number.
			if (chr == 22) {
				newChr = 24;
			} else if (chr == 23) {
				newChr = 22;
			} else if (chr == 24) {
				newChr = 23;
			}

			RegionSet<ArrayValue> newChrProbes = new RegionSet<ArrayValue>();

			if (newChr != chr) {
				for (Region<ArrayValue> r : entry.getValue()) {
					GenomicRange range = r.getRange();
					
					// Each region is rebuilt on the new chromosome with the same start, end, value
					// and arrayIndex.
					ArrayRegion ar = new ArrayRegion(newChr, range.getStart(), range.getEnd(), r.getValue().value, r.getValue().arrayIndex);
					newChrProbes.add(ar);
				}
			} else {
				// Chromosomes that keep their number keep all their regions.
				newChrProbes.addAll(entry.getValue());
			}

			newProbes.put(newChr, newChrProbes.build());

		}

		s.writeCalls(new RegionMap<ArrayValue>(newProbes), filename);
	}

	@SuppressWarnings("unchecked")
	private static void processDoubleGenomeValues(Sample s, String filename) throws IOException {
		RegionMap<Double> probes = s.readDoubles(filename);
		// a sample without data of this kind (e.g. no SNPs) has nothing to move
		if (probes == null) return;

		// Same chromosome rotation and fresh-map rule as processChannelVal, for regions holding a
		// single double.
		Map<Integer, RegionList<Double>> newProbes = new HashMap<Integer, RegionList<Double>>();
		for(Map.Entry<Integer, RegionList<Double>> entry : probes.getByChromosome().entrySet()) {
			int chr = entry.getKey();

			// chromosome 22 moves to 24, 23 to 22 and 24 to 23
			int newChr = chr;
			if (chr == 22) {
				newChr = 24;
			} else if (chr == 23) {
				newChr = 22;
			} else if (chr == 24) {
				newChr = 23;
			}

			RegionSet<Double> newChrProbes = new RegionSet<Double>();

			if (newChr != chr) {
				for (Region<Double> r : entry.getValue()) {
					GenomicRange range = r.getRange();
					DoubleRegion dr = new DoubleRegion(newChr, range.getStart(), range.getEnd(), r.getValue());
					newChrProbes.add(dr);
				}
			} else {
				// Chromosomes that keep their number keep all their regions.
				newChrProbes.addAll(entry.getValue());
			}

			newProbes.put(newChr, newChrProbes.build());

		}

		s.writeDoubles(new RegionMap<Double>(newProbes), filename);
	}

}
