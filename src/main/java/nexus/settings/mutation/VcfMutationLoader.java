package nexus.settings.mutation;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionSet;
import app.io.DelimitedWriter;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.FileDialogs;
import app.util.AppException;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads mutation data from a .vcf file into a sample. Insertions, deletions
 * and (unless allele frequencies are captured) SNVs are stored as mutations.
 * 
 */
class VcfMutationLoader implements MutationProcessing.Handler {
	private static int MAX_MESSAGES = 50;
	/**
	 * This minimum depth gates only allele-frequency derivation. It does not affect which variants
	 * are written as mutations.
	 */
	private static int MIN_DEPTH = 20; // Don't process vars with depth < MIN

	private MutationProcessing owner;
	private boolean recordSnps;
	RegionCollection<Double> alleleFrequencies;
	private List<String> messages;

	/**
	 * Create new instance that obtains parameters from the given loader.
	 * 
	 * @param loader
	 *            settings this instance is compared against
	 */
	public VcfMutationLoader(MutationProcessing loader) {
		owner = loader;
		recordSnps = true;
		alleleFrequencies = null;
		messages = new ArrayList<String>();
	}

	/** Call before processing in order to capture allele frequencies for snps. */
	public void enableFrequencyCapture() {
		// Must be called before process. From then on, SNVs feed only the frequency set and are no
		// longer written as mutation rows.
		alleleFrequencies = new RegionSet<Double>();
		recordSnps = false;
	}

	/** Invoked when a sample has changed. */
	@Override
	public void process(Sample sample, InputField errorOwner) {
		// If source is not new then exit without needing
		// to do anything.
		if (!checkOldSettings(sample.getDirectory()))
			return;

		// Process new file
		File vcfFile = FileDialogs
				.requireFile(sample.buildSampleInfo().tag);
		// false: the VCF is read without requiring an index file.
		VCFFileReader varIn = new VCFFileReader(vcfFile, false);
		File mutFile = new File(sample.getDirectory(),
				"calls-mutation.txt");
		DelimitedWriter mutsOut = new DelimitedWriter(mutFile);
		File noteFile = new File(sample.getDirectory(),
				"mutation notes.txt");
		DelimitedWriter notesOut = new DelimitedWriter(noteFile);
		// Set only once both outputs and the frequency save have finished. Otherwise finally
		// deletes the partial files, so a failed run leaves no half-written output.
		boolean saved = false;
		try {
			writeVariants(varIn, mutsOut, notesOut);
			saveFrequencies(sample);
			saved = true;
		} catch (IOException ex) {
			throw new AppException(ex);
		} finally {
			varIn.close();
			mutsOut.close();
			notesOut.close();
			if (saved == false) {
				mutFile.delete();
				noteFile.delete();
			}
		}
	}

	/**
	 * Returns false if sample has already been processed with no change in file
	 * or settings
	 */
	private boolean checkOldSettings(File directory) {
		File oldSetFile = new File(directory,
				"oldsettings-mutation.xml");
		if (oldSetFile.exists()) {
			// The saved settings are loaded into a throwaway track for comparison. On a match the
			// file is deleted and this run is skipped, so a later run will process again.
			MutationProcessing oldLoader = new VcfMutationTrack("temp");
			oldLoader.load(oldSetFile);
			if (oldLoader.equals(owner)) {
				oldSetFile.delete();
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes matching SNPs and indels from the given VCF source. Any variant
	 * with the FILTER flag set is ignored.
	 * 
	 * @param varReader
	 *            source file (must be VCF format)
	 * @param mutWriter
	 *            target for selected variations
	 * @param notesWriter
	 *            target for variation notes
	 */
	private void writeVariants(VCFFileReader varReader, DelimitedWriter mutWriter,
			DelimitedWriter notesWriter) {
		// Write headers
		mutWriter.writeRaw("Chromosome\tStart\tEnd\tValue");
		notesWriter.writeRaw("Chromosome\tStart\tEnd\tAnnotations");

		// Write each selected variant as a mutation
		CloseableIterator<VariantContext> variants = varReader.iterator();
		while (variants.hasNext()) {
			VariantContext vc = variants.next();
			if (vc.isFiltered())
				continue;

			// Determine type of variant
			String vcChrom = vc.getContig(); // chromosome name
			int chromIndex = GenomicRange.indexOfChromosome(vcChrom);
			// Contigs unknown to GenomicRange are skipped and reported, within the message cap.
			if (chromIndex < 0) {
				if (messages.size() < MAX_MESSAGES)
					messages.add("Unknown chromosome: " + vcChrom);
				continue;
			}
			// Value codes are 1 SNV, 2 insertion, 3 deletion. Other variant kinds are never
			// written.
			int variantType = -1;
			if (vc.isSimpleDeletion())
				variantType = 3;
			else if (vc.isSimpleInsertion())
				variantType = 2;
			else if (vc.isSNP()) {
				if (recordSnps)
					variantType = 1;
				// Called for every SNV. It returns at once unless capture is enabled.
				addAlleleFrequency(vc, chromIndex);
			}
			if (variantType != -1) {
				// The chromosome name is rebuilt from its index so output naming stays consistent.
				String prefix = GenomicRange.nameOfChromosome(chromIndex)
						+ "\t" + vc.getStart() + "\t" + vc.getEnd() + "\t";
				mutWriter.writeRaw(prefix + variantType);
				// Only the first ALT allele is recorded in the notes.
				notesWriter.writeRaw(prefix + "REF="
						+ vc.getReference().getBaseString() + ",ALT="
						+ vc.getAlternateAllele(0).getBaseString());
			}
		}
		variants.close();
	}

	/**
	 * Adds an allele frequency for the given variant call.
	 * 
	 * @param vc
	 *            SNP variant call
	 * @param chromIndex
	 *            index of the variant's chromosome
	 */
	private void addAlleleFrequency(VariantContext vc, int chromIndex) {
		// Check if capturing frequencies
		if (alleleFrequencies == null)
			return;

		// Find a usable frequency
		Genotype gt = vc.getGenotype("PRIMARY");
		// Falls back to the first genotype when none is named "PRIMARY".
		if (gt == null && vc.hasGenotypes())
			gt = vc.getGenotype(0);
		if (gt == null)
			return;
		// Sources are tried in order: AD, then FA, then NV/NR.
		Double bAlleleFrequency = allelicRatioFromAD(gt);
		if (bAlleleFrequency == null) {
			bAlleleFrequency = frequencyFromFA(gt);
			if (bAlleleFrequency == null)
				bAlleleFrequency = frequencyFromNvNr(gt);
		}
		if (bAlleleFrequency == null)
			return;

		// Enter value if valid
		boolean validFreq = bAlleleFrequency >= 0.0;
		// Values outside 0..1 are reported and not stored.
		validFreq = validFreq && bAlleleFrequency <= 1.0;
		if (validFreq) {
			GenericRegion<Double> freq = new GenericRegion<Double>(chromIndex,
					vc.getStart(), vc.getEnd(), bAlleleFrequency);
			alleleFrequencies.add(freq);
		} else if (messages.size() < MAX_MESSAGES)
			messages.add("Out of range B-allele frequency="
					+ bAlleleFrequency + " for chrom=" + vc.getContig()
					+ ", start=" + vc.getStart());
	}

	/**
	 * Computes allelic ratio from Allelic depth (AD field).
	 * 
	 * @param gt
	 *            genotype to read
	 * @return ratio or null if cannot be measured
	 */
	private Double allelicRatioFromAD(Genotype gt) {
		// Get array of allelic depths for each allele (AD)
		// NOTE: AD must include all alleles, 1st allele is REF,
		// remainder are ALT
		int[] allelicDepths = gt.getAD();
		if (allelicDepths == null)
			return null;
		// Total up depths and get 2nd allele's depth
		double totalDepth = 0;
		for (int depth : allelicDepths)
			totalDepth += depth;
		// Exit if depth insufficient to compute frequency
		if ((totalDepth < MIN_DEPTH) || (allelicDepths.length <= 1))
			return null;
		// The total includes every allele. For example, AD=15,10 gives 10/25 = 0.4, while AD=12,5
		// (total 17 < 20) gives null.
		return allelicDepths[1] / totalDepth;
	}

	/**
	 * Returns frequency from FA vcf field unless depth is insufficient (null will
	 * be returned in that case).
	 * 
	 * @param gt
	 *            genotype to read
	 * @return null or a frequency 0-1
	 */
	private Double frequencyFromFA(Genotype gt) {
		Object faObject = gt.getExtendedAttribute("FA");
		if (faObject == null)
			return null;
		Object dpObject = null;
		// Determine if depth exceeds minimum
		Integer depth = gt.getDP();
		// With no DP, FA is accepted without a depth check.
		if (depth != null)
			try {
				double readCount = Double.valueOf(Double.parseDouble(depth
						.toString()));
				if (readCount < MIN_DEPTH)
					return null;
			} catch (NumberFormatException nfex) {
				; // can't convert to double
			}
		// Compute alt/total ratio
		Double faDouble = null;
		try {
			faDouble = Double.parseDouble(faObject.toString());
		} catch (NumberFormatException nfex) {
			; // number not available, leave ratio null
		}
		return faDouble;
	}

	/**
	 * Returns ratio of NV (supporting reads) to NR (total reads) if NR reaches
	 * minimum depth. Returns null if number cannot be computed.
	 * 
	 * @param gt
	 *            genotype to read
	 * @return null or number 0-1
	 */
	private Double frequencyFromNvNr(Genotype gt) {
		Object nvObj = gt.getExtendedAttribute("NV");
		Object nrObj = gt.getExtendedAttribute("NR");
		if ((nvObj == null) || (nrObj == null))
			return null;
		Double freq = null;
		try {
			double totalReads = Double.parseDouble(nrObj.toString());
			// For example, NV=6 and NR=24 gives 0.25, while NR=19 gives null.
			if (totalReads >= MIN_DEPTH)
				freq = Double.parseDouble(nvObj.toString()) / totalReads;
		} catch (NumberFormatException nfex) {
			; // can't convert to double
		}
		return freq;
	}

	/**
	 * Writes frequency data for each SNP.
	 * 
	 * @param sample
	 *            sample receiving the frequencies
	 */
	private void saveFrequencies(Sample sample) throws IOException {
		if (alleleFrequencies == null)
			return; // no frequencies requested
		// Existing "snps" data takes precedence and is never overwritten from the VCF.
		if (sample.readDoubles("snps").countAll() > 0) {
			messages.add("B-allele frequencies already exist for sample "
					+ sample.getLabel() + ", not loaded from VCF file");
			return;
		}
		sample.writeDoubles(
				new RegionMap<Double>(alleleFrequencies.build()),
				"snps");
	}

	/** Returns any messages generated during processing. */
	@Override
	public List<String> getHeaders() {
		return messages;
	}
}
