/*
 * Turns a pair of tab-delimited tables into mutation calls for each sample. The first table is a
 * scores file: its first column holds an id, and each later column holds one sample's score. The
 * second table is an assays file whose rows give id, external id, chromosome and position.
 * writeMutations joins the two tables on the id and writes a raw-mutation file and a notes file
 * into each sample's folder under the build. The ScoreFilter handler later reads that raw file and
 * keeps the rows that reach the shared "Score threshold" parameter, writing them to the calls
 * file. The raw files must therefore exist before the handler runs.
 */
package nexus.settings.mutation;

import genome.valregs.Region;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.process.SettingsLoader;
import app.ui.InputField;
import app.util.AppException;
import app.util.RegionFormatException;
import app.util.TableReader;
import app.util.TextUtil;
import app.bratetix.FileSpec;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class AffyMipMutationTrack extends MutationProcessing {
	/** Name of this class. */
	public static String displayName = "Affy MIP Somatic Mutation";

	/** Default constructor. */
	public AffyMipMutationTrack() {
		this(displayName);
	}

	/** General constructor. */
	public AffyMipMutationTrack(String className) {
		super(className);
		// The default threshold is stored as a Double, and createHandler parses its string form,
		// so 5.0 becomes a filter threshold of 5.0.
		setParameter("Score threshold", 5.0);
	}

	/** Returns the sample names listed in the file's header. */
	@Override
	public List<String> getBaseName(File fileName) {
		// Read in the first row from the scores file
		List<String> names = new ArrayList<String>();
		// Column 0 is skipped because writeMutations uses it as the id key. If the file has no
		// header, the list comes back empty.
		try {
			TableReader reader = new TableReader(new FileReader(fileName));
			String[] headers = reader.readHeader();
			if (headers != null)
				for (int i = 1; i < headers.length; i++)
					names.add(headers[i]);
			return names;
		} catch (IOException ex) {
			throw new AppException(ex);
		}
	}

	@Override
	protected boolean processGroup(String buildName, List<FileSpec> group,
			InputField errorOwner) {
		// Determine the scores file
		FileSpec fileSpec = group.get(0);

		// Process it
		try {
			// The first spec's tag is taken as the scores file path, while the whole group
			// supplies the sample names to match against its header.
			processScoreFile(buildName, fileSpec.tag, group);
		} catch (IOException ex) {
			throw new AppException(ex);
		}
		return true;
	}

	/** Writes out mutations for the samples based on the score file. */
	private void processScoreFile(String buildName, String fileName,
			List<FileSpec> group) throws IOException {
		// Determine filenames for mutation and score files
		int length = fileName.length() - "_Scores.txt".length();
		// The name is expected to end in "_Scores.txt"; for example, "run1_Scores.txt" gives
		// "run1_Assays.txt" at the same path.
		String mutationFile = fileName.substring(0, length) + "_Assays.txt";

		File scoreFile = new File(fileName);

		writeMutations(buildName, new FileReader(new File(mutationFile)),
				new FileReader(scoreFile), group);
	}

	/** Writes out the mutations, and their scores, for all sample specs. */
	public void writeMutations(String buildName, Reader mutationReader,
			Reader scoreReader, List<FileSpec> samples) throws IOException {
		// The whole assays table is held in memory and searched once for every scores row.
		String[][] muts = TableReader.readAll(mutationReader, false);
		TableReader reader = new TableReader(scoreReader);
		String[] headers = reader.readHeader();
		if (headers == null)
			return;
		// Find the header column of each sample
		List<Integer> headerIndices = new ArrayList<Integer>();
		for (FileSpec sample : samples) {
			// Samples missing from the header are dropped without a message, so headerIndices,
			// mutWriters and noteWriters stay parallel by position.
			int index = TextUtil.indexOfString(headers, sample.name);
			if (index >= 0)
				headerIndices.add(index);
		}

		// Create writers for mutation data
		List<PrintWriter> mutWriters = new ArrayList<PrintWriter>();
		List<PrintWriter> noteWriters = new ArrayList<PrintWriter>();
		for (int i = 0; i < headerIndices.size(); i++) {
			String baseName = headers[headerIndices.get(i)];
			// Output goes to buildName/<sample name>/, and FileWriter throws if that folder does
			// not exist.
			File file = new File(buildName, baseName);
			file = new File(file, "raw-mutation.txt");
			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new FileWriter(file)));
			writer.println("Chromosome\tStart\tEnd\tScore");
			mutWriters.add(writer);
			file = new File(buildName, baseName);
			file = new File(file, "mutation notes.txt");
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			writer.println("Chromosome\tStart\tEnd\tAnnotations");
			noteWriters.add(writer);
		}

		// Process each mutation
		String[] scoreLine;
		while ((scoreLine = reader.readRow(false)) != null) {
			// Find match in mutation detail data
			String pid = scoreLine[0];
			// This is a linear search, so the cost is score rows times assay rows. A row with no
			// matching id, or whose assay row has fewer than four fields, produces no output.
			int matchIndex = 0;
			while (matchIndex < muts.length && !muts[matchIndex][0].equals(pid))
				matchIndex++;
			if (matchIndex == muts.length)
				continue;
			String[] detailData = muts[matchIndex];
			if (detailData.length < 4)
				continue;

			// Get generic data
			String chrom = "chr" + detailData[2];
			String position = detailData[3];

			String mutationId = detailData[0];
			String extIdAnnot = detailData[1];

			// Write out the mutation for each sample
			for (int i = 0; i < headerIndices.size(); i++) {
				String sampValue = scoreLine[headerIndices.get(i)];
				String score = scoreLine[headerIndices.get(i)];
				PrintWriter writer = mutWriters.get(i);
				writer.print(chrom);
				writer.print("\t");
				writer.print(position);
				writer.print("\t");
				writer.print(position);
				writer.print("\t");
				writer.print(score);
				writer.println();

				writer = noteWriters.get(i);
				writer.print(chrom);
				writer.print('\t');
				writer.print(position);
				writer.print("\t");
				writer.print(position);
				writer.print("\t");
				// Notes are comma-separated key=value pairs, for example
				// "ID=P12,score=8.1,External ID=rs99".
				writer.print("ID=" + mutationId);
				writer.print(",score=" + score);
				writer.print(",External ID=" + extIdAnnot);
				writer.println();
			}
		}

		// Clean up
		for (int i = 0; i < headerIndices.size(); i++) {
			// Closing flushes the buffered writers; until then the files may be incomplete on
			// disk.
			mutWriters.get(i).close();
			noteWriters.get(i).close();
		}
		reader.close();
	}

	@Override
	public Handler createHandler(BuildSource source) {
		Object val = this.getValue("Score threshold");
		// The value is parsed from its string form, which works whether the parameter holds a
		// number or text.
		Handler output = new ScoreFilter();
		((ScoreFilter) output).setThreshold(Double.parseDouble(val.toString()));
		return output;
	}

	public class ScoreFilter implements Handler {
		/**
		 * addMessage caps this list at 50 entries, and later messages are discarded.
		 */
		List<String> messages = new ArrayList<String>();
		private double threshold;

		private void addMessage(String message) {
			if (messages.size() < 50)
				messages.add(message);
		}

		private void writeCalls(Sample sample, double threshold)
				throws IOException {
			File sampleDirectory = sample.getDirectory();
			File rawMutationFile = new File(sampleDirectory,
					"raw-mutation.txt");
			File mutationFile = new File(sampleDirectory,
					"calls-mutation.txt");
			TableReader reader = new TableReader(new FileReader(
					rawMutationFile));
			// The header row is discarded, and the columns are then read as chromosome, start, end
			// and score.
			reader.readHeader();

			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new FileWriter(mutationFile)));
			try {
				writeValueHeader(writer);
				String[] line;
				while ((line = reader.readRow(false)) != null) {
					// Form the region
					double score;
					try {
						score = Double.parseDouble(line[3]);
					} catch (NumberFormatException ex) {
						addMessage("Illegal number for score: " + line[3]);
						continue;
					}
					// A score equal to the threshold passes: with a threshold of 5.0, a score of
					// 5.0 is kept and 4.9 is dropped.
					if (score < threshold)
						continue;
					try {
						validateRegion(line[0], line[1], line[2]);
					} catch (RegionFormatException rfex) {
						// The row is skipped, and its region error is recorded as a message.
						addMessage(rfex.getMessage());
						continue;
					}

					// Write fields, excluding score
					for (int i = 0; i < line.length - 1; i++) {
						writer.print(line[i]);
						writer.print('\t');
					}
					writer.println(1);
				}
			} finally {
				writer.close();
			}
		}

		@Override
		public void process(Sample sample, InputField errorOwner) {
			// See if settings have changed
			MutationProcessing oldLoader = SettingsLoader
					.loadMutationSettings(sample);
			if (oldLoader != null) {
				Handler handler = oldLoader.createHandler(sample
						.getReference());
				if (handler instanceof AffyMipMutationTrack) {
					ScoreFilter oldFilter = (ScoreFilter) handler;
					if (threshold == oldFilter.threshold)
						return;
				}
			}

			// Process
			File sampleDirectory = sample.getDirectory();
			File rawMutationFile = new File(sampleDirectory,
					"raw-mutation.txt");
			// A sample without a raw-mutation file is left unchanged and no message is added.
			if (rawMutationFile.exists()) {
				try {
					writeCalls(sample, threshold);
				} catch (IOException ex) {
					throw new AppException(ex);
				}
			}
		}

		/** Returns errors. */
		@Override
		public List<String> getHeaders() {
			// The list holds the warnings collected while filtering, not column names.
			return messages;
		}

		public void setThreshold(double threshold) {
			this.threshold = threshold;
		}
	}

	/** Returns true if the region is valid. */
	@Override
	public boolean isValid(Region<Double> mutRegion) {
		Object threshold = this.getValue("Score threshold");
		if (threshold == null)
			return false;
		double threshDouble = Double.parseDouble((String) threshold);
		// This comparison is strict, so a value equal to the threshold is not valid here.
		return mutRegion.getValue().doubleValue() > threshDouble;
	}
}
