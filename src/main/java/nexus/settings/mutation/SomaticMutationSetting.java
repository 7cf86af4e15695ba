/*
 * Turns Affymetrix OSCHP somatic mutation calls for each sample into mutation regions and
 * annotation notes. createHandler builds a MutationCalls handler that holds the MutCall values to
 * drop, taken from a comma-separated parameter. For each sample, the handler first fills a static
 * annotation list, shared by all instances, from a tab-delimited file under the organism
 * directory. It then reads the sample's raw call file, matches each call to annotations by probe
 * set name, and saves integer-typed mutation regions along with text notes. processGroup stores
 * the raw OSCHP files for a group of file specs.
 */
package nexus.settings.mutation;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionSet;
import genome.model.SegmentStats;
import app.framework.ProductInfo;
import app.io.TabularReader;
import app.bratetix.FileSpec;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.settings.affy.OschpTuScanSettings;
import app.ui.InputField;
import app.util.AppException;
import app.util.Pair;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
// This parser for 'Somatic Mutations' (OSCHP) is not really external. We use an
//  internal file (Somatic_Mutation_Annotations.txt) to do the interpretation.
//
public class SomaticMutationSetting extends MutationProcessing
{
	public static String DISPLAY_NAME = "Affymetrix OSCHP-Seq. Variant";

	public SomaticMutationSetting()
	{
		this(DISPLAY_NAME);
	}

	public SomaticMutationSetting(String caption)
	{
		super(caption);
		// The default filter depends on the product edition. The "NA" edition filters nothing, and
		// any other edition drops calls whose value is "Undetected".
		String value = ("NA".equals(ProductInfo.getEdition())) ? "" : "Undetected";
		setParameter(REMOVE_MUTCALL_OPTION, value);
	}

	/**
	 * Fills the shared annotation cache on the first call only. Later calls return at once, even
	 * if the current build source has changed since then.
	 */
	private static void loadAnnotations()
	{
		// load them only once
		if (loadedAnnotations != null)
			return;

		loadedAnnotations = new ArrayList<SomaticMutationSetting.MutationAnnotation>();
		
		// open annotation file
		File root = BuildSource.getCurrentInstance().getOrganismDir();
		File oschdir = new File(root,"AffyOSCHP");
		File file = new File(oschdir,"Somatic_Mutation_Annotations.txt");
		TabularReader reader = new TabularReader(file,true);

		// read all lines
		for (Map<String,String> row : reader)
		{
			// determine mutation location
			int type = TextUtil.toInt(row.get("chr")) - 1;
			String spos = row.get("start position COSMIC");
			String epos = row.get("stop position COSMIC");
			String probeSet = row.get("ProbeSetName");

			GenomicRange pos = new GenomicRange(type,TextUtil.toDouble(spos),TextUtil.toDouble(epos));

			// store mutation information
			MutationAnnotation mutation = new MutationAnnotation();

			mutation.probeSetName = probeSet;
			mutation.position = pos;
			mutation.event = row.get("Event");
			mutation.eventType = row.get("Event Type");
			mutation.commonName = row.get("CommonName");
			mutation.cosmicId = row.get("COSMIC_MUTATION_ID");
			mutation.syntaxCds = row.get("mut_syntax_cds");
			mutation.syntaxAa = row.get("mut_syntax_aa");
			mutation.nucleotide = row.get("mut_nt");
			mutation.aminoAcid = row.get("mut_aa");
			mutation.source = row.get("source");
			mutation.codingStrand = row.get("coding strand");
			mutation.accession = row.get("accession_number");

			loadedAnnotations.add(mutation);
		}

		reader.reset();
	}

	

	@Override
	public Handler createHandler(BuildSource src)
	{
		// ignoredMutCalls must be set before process runs, because each row is checked against it.
		MutationCalls handler = new MutationCalls();

		// determine which mutation calls need to be ignored
		String value = (String) getValue(REMOVE_MUTCALL_OPTION);
		// Example: "A, ,B" splits into "A", " " and "B", and the set becomes {A, B}. An empty
		// value splits into one empty entry, which is skipped, so the set is empty.
		String[] entries = value.split(",");
		Set<String> ignored = new HashSet<String>();

		for (String entry : entries)
		{
			String tmp = entry.trim();

			if (!tmp.isEmpty())
				ignored.add(tmp.trim());
		}

		handler.ignoredMutCalls = ignored;
		return handler;
	}

	
	@Override
	public List<String> getBaseName(File container)
	{
		String baseName = container.getName();
		// The file name must contain a dot, or substring throws. Example: "tumor1.OSCHP" gives
		// "tumor1", and only the last extension is removed.
		return Collections.singletonList(baseName.substring(0,baseName.lastIndexOf(".")));
	}

	@Override
	protected boolean processGroup(String cytomap, List<FileSpec> specs, InputField field)
	{
		boolean res = true;

		for (FileSpec spec : specs)
		{
			File dir = new File(cytomap);
			// Because of the short-circuit, once one file fails to store, the remaining specs are
			// not stored at all. A file that cannot be read fails its group only.
			try
			{
				res = res && OschpTuScanSettings.storeFiles(spec.tag,new File(dir,spec.name),false);
			}
			catch (AppException e)
			{
				res = false;
			}
		}

		return res;
	}

	/**
	 * An inner, non-static class, so it belongs to the setting that created it. The messages it
	 * collects build up over every sample this handler processes.
	 */
	public class MutationCalls implements Handler
	{
		@Override
		public void process(Sample sample, InputField field)
		{
			// Annotations have to be loaded before the matching loop below reads
			// loadedAnnotations.
			loadAnnotations(); // initialize if not done so yet

			// create collections
			RegionCollection mutations = SegmentStats.newListWithCapacity(1000);
			RegionSet mutnotes = new RegionSet<>();
			String fieldList = "ProbeSetName/MutCall";
			// A copy-number load of the same sample replaces its folder; the calls are then read
			// again from the sample's Seq Var file.
			if (!sample.getTxtFile("raw-oschp-mutation").exists())
				OschpTuScanSettings.storeFiles(sample.buildSampleInfo().tag,sample.getDirectory(),false);
			// Only the ProbeSetName and MutCall columns are requested. MutScore may come back
			// null, and addOptional then leaves it out of the note.
			TabularReader reader = new TabularReader(sample.getTxtFile("raw-oschp-mutation"),fieldList.split("/"));
			List<String> missing = new ArrayList<String>();

			// read mutation records
			for (Map<String,String> row : reader)
			{
				String probeSetName = row.get("ProbeSetName");
				String mutcall = row.get("MutCall");
				String mutscore = row.get("MutScore");

				// Filtered calls are skipped before matching, so they never count as missing.
				if (ignoredMutCalls.contains(mutcall))
					continue;

				boolean found = false;

				// A linear scan over every annotation. Every annotation that matches adds its own
				// region and note, so one probe set can give several mutations.
				for (MutationAnnotation annotation : loadedAnnotations)
				{
					if (!annotation.probeSetName.equals(probeSetName))
						continue;

					// The event text is mapped to an integer type index, and that index is stored
					// as the region's value.
					int mutationIndex = MutationProcessing.getTypeIndex(annotation.event);

					mutations.add(RegionFactory.createIntegerRegion(annotation.position,mutationIndex));

					List<Pair<String,String>> addon = new ArrayList<Pair<String,String>>();

					addon.add(new Pair<String,String>("MutCall",mutcall));
					addon.add(new Pair<String,String>("MutScore",mutscore));
					String info = annotation.toAttributeString(addon);
					AnnotatedEffect effect = new AnnotatedEffect(info,annotation.eventType,annotation.event);

					mutnotes.add(RegionFactory.createRegion(annotation.position,effect));
					found = true;
				}

				// At most 10 unmatched probe set names are kept, so the warning stays short when
				// many fail to match.
				if (!found && missing.size() < 10)
					missing.add(probeSetName);
			}

			if (!missing.isEmpty())
			{
				// warn user on missing probesets
				String warning = "The following probeset names cannot be matched with probesets " + "in the Somatic_Mutation_Annotations.txt file:";

				for (int i = 0; i < missing.size(); i++)
				{
					if (i > 0)
						warning += ", ";
					warning += missing.get(i);
				}

				messages.add(warning);
			}

			reader.reset();

			// save mutations and mutation notes
			sample.saveRecords("calls-mutation", mutations.build(),RegionMapper.INTEGER_VALUE_TYPE);
			sample.saveRecords("mutation notes",mutnotes.build(),MutationProcessing.writer);
		}

		@Override
		public List<String> getHeaders()
		{
			// The warnings are returned as headers, and they include those from every sample
			// processed so far.
			return messages;
		}

		// parsing information
		List<String> messages = new ArrayList<String>();
		Set<String> ignoredMutCalls;
	}

	// raw mutation data
	private static class MutationAnnotation
	{
		public String probeSetName;
		public GenomicRange position;

		public String event;
		public String eventType;

		public String commonName;
		public String cosmicId;
		public String syntaxCds; // syntax coding DNA sequence
		public String syntaxAa; // syntax amino acids
		public String nucleotide;
		public String aminoAcid;
		public String codingStrand;
		public String source;
		public String accession;

		private void addOptional(List<Pair<String,String>> result, String name, String value)
		{
			// Null and empty values are dropped, so absent columns leave no "name=" entries.
			if (value == null || value.isEmpty())
				return;
			result.add(new Pair<String,String>(name,value));
		}

		/**
		 * Example: commonName "X", every other field null, and extra holding MutCall=Y gives
		 * "CommonName=X,MutCall=Y". The fixed fields come first, in a fixed order, and the extras
		 * follow.
		 */
		public String toAttributeString(List<Pair<String,String>> extra)
		{
			List<Pair<String,String>> attrs = new ArrayList<Pair<String,String>>();

			addOptional(attrs,"CommonName",commonName);
			addOptional(attrs,"COSMIC_MUTATION_ID",cosmicId);
			addOptional(attrs,"mut_syntax_cds",syntaxCds);
			addOptional(attrs,"mut_syntax_aa",syntaxAa);
			addOptional(attrs,"mut_nt",nucleotide);
			addOptional(attrs,"mut_aa",aminoAcid);
			addOptional(attrs,"source",source);
			addOptional(attrs,"coding strand",codingStrand);
			addOptional(attrs,"accession_number",accession);

			// add-on
			for (Pair<String,String> entry : extra)
				addOptional(attrs,entry.first,entry.second);

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < attrs.size(); i++)
			{
				if (i > 0)
					sb.append(",");

				Pair<String,String> pair = attrs.get(i);

				sb.append(pair.first);
				sb.append("=");
				sb.append(pair.second);
			}

			return sb.toString();
		}
	}

	private static String REMOVE_MUTCALL_OPTION = "Remove Somatic Mutations with MutCall Value(s)";
	/**
	 * Null until the first process call, then shared by all handlers for the life of the class.
	 */
	private static List<MutationAnnotation> loadedAnnotations = null;
}
