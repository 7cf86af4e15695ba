/*
 * Reads spot-level microarray data from a file through ImaGeneReader and keeps only rows whose
 * value columns parse as numbers and carry a gene ID. It then runs the configured Corrector over
 * the value columns. loadSingle reads one value/second column pair, while loadPaired reads two
 * suffixed pairs and corrects each one separately. Both build a Spot per row from the
 * grid-position columns, rebuild the gene-to-Spot map that getGenes exposes, and hand the spots to
 * a SubgridCorrection before correcting. The paired flag set by each load method is shared state
 * read by the row validator.
 */
package bd.norvitia.operations;

import app.bratetix.io.ImaGeneReader;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.Spot;
import bd.bratetix.operations.SubgridCorrection;
import app.util.AppException;
import app.util.ListConverter;
import app.util.Mapper;
import app.util.TextUtil;
import app.util.Triple;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GeneDataReader
{
	/** The name of the column for the gene ID */
	public static final String geneIdColumn="Gene ID";

	/** The name of the column for the flag */
	public static final String flagColumn = "Flag";

	/** The name of the column for the field */
	public static final String fieldColumn="Field";

	/** The name of the column for the metarow */
	public static final String metaRowColumn="Meta Row";

	/** The name of the column for the metacolumn */
	public static final String metaColumnColumn="Meta Column";

	/** The name of the column for the row */
	public static final String rowColumn="Row";

	/** The name of the column for the column */
	public static final String columnColumn="Column";

	/**
	 * Base name of the primary value column; loadPaired reads it with the suffixes " 1" and " 2",
	 * so "Signal" becomes "Signal 1" and "Signal 2".
	 */
	private String valueColumn;
	private String secondColumn;
	/**
	 * Replaced, not cleared, by each load; with duplicate gene IDs the last row's Spot wins
	 * because put overwrites.
	 */
	private HashMap<String,Spot> spotsByGene;
	private Corrector normalizer;
	private boolean paired;
	private String dataType;

	public GeneDataReader(String dataType, String valueColumn, String secondColumn, Corrector normalizer)
	{
		this.valueColumn = valueColumn;
		this.secondColumn = secondColumn;
		this.normalizer = normalizer;
		this.dataType = dataType;
		spotsByGene = new HashMap<>();
	}

	public Triple<String[],String[],double[]> loadSingle(String file)
	{
		// read in data from a file, build Spot structures
		Set<String> columnNames = new HashSet<>();
		columnNames.add(geneIdColumn);
		columnNames.add(valueColumn);
		columnNames.add(secondColumn);
		columnNames.add(flagColumn);
		columnNames.add(fieldColumn);
		columnNames.add(metaRowColumn);
		columnNames.add(metaColumnColumn);
		columnNames.add(rowColumn);
		columnNames.add(columnColumn);

		// Must precede readColumns: the validator fixes its required columns from this flag when
		// it is created.
		paired = false;

		Map<String,List<String>> data = readColumns(file, columnNames);

		String[] fields = data.get(fieldColumn).toArray(new String[0]);
		String[] geneIds = data.get(geneIdColumn).toArray(new String[0]);
		int[] metaRows = ListConverter.toIntsFromStrings(data.get(metaRowColumn));
		int[] metaCols = ListConverter.toIntsFromStrings(data.get(metaColumnColumn));
		int[] rows = ListConverter.toIntsFromStrings(data.get(rowColumn));
		int[] columns = ListConverter.toIntsFromStrings(data.get(columnColumn));
		// All column lists are indexed in parallel below, so each is taken to have this many
		// entries.
		int numSpots = data.get(geneIdColumn).size();

		Spot[] spots = new Spot[numSpots];
		spotsByGene = new HashMap<>();
		for (int i=0; i<spots.length; i++)
		{
			spots[i] = new Spot(fields[i], metaRows[i], metaCols[i], rows[i], columns[i]);
			spotsByGene.put(geneIds[i], spots[i]);
		}

		double[] valuesOne = ListConverter.toDoublesFromStrings(data.get(valueColumn));
		double[] valuesTwo = ListConverter.toDoublesFromStrings(data.get(secondColumn));
		// A SubgridCorrection needs the spot layout before correct is called, so the spots are
		// handed over first.
		if (normalizer instanceof SubgridCorrection)
		{
			((SubgridCorrection) normalizer).setSpots(spots);
		}
		double[] correctedValues = normalizer.correct(valuesOne, valuesTwo);

		// Gene IDs and flag strings come back in row order, next to the corrector's output.
		return new Triple<>(geneIds, data.get(flagColumn).toArray(new String[0]), correctedValues);
	}

	public Triple<String[],String[],double[][]> loadPaired(String file)
	{
		// read in data from a file, build Spot structures
		Set<String> columnNames = new HashSet<>();
		columnNames.add(geneIdColumn);
		columnNames.add(valueColumn+" 1");
		columnNames.add(secondColumn+" 1");
		columnNames.add(valueColumn+" 2");
		columnNames.add(secondColumn+" 2");
		columnNames.add(flagColumn);
		columnNames.add(fieldColumn);
		columnNames.add(metaRowColumn);
		columnNames.add(metaColumnColumn);
		columnNames.add(rowColumn);
		columnNames.add(columnColumn);

		// As in loadSingle, set before reading so the validator demands all four suffixed value
		// columns.
		paired = true;

		Map<String,List<String>> data = readColumns(file, columnNames);

		String[] fields = data.get(fieldColumn).toArray(new String[0]);
		String[] geneIds = data.get(geneIdColumn).toArray(new String[0]);
		int[] metaRows = ListConverter.toIntsFromStrings(data.get(metaRowColumn));
		int[] metaCols = ListConverter.toIntsFromStrings(data.get(metaColumnColumn));
		int[] rows = ListConverter.toIntsFromStrings(data.get(rowColumn));
		int[] columns = ListConverter.toIntsFromStrings(data.get(columnColumn));
		int numSpots = data.get(geneIdColumn).size();

		Spot[] spots = new Spot[numSpots];
		spotsByGene = new HashMap<>();
		for (int i=0; i<spots.length; i++)
		{
			spots[i] = new Spot(fields[i], metaRows[i], metaCols[i], rows[i], columns[i]);
			spotsByGene.put(geneIds[i], spots[i]);
		}

		if (normalizer instanceof SubgridCorrection)
		{
			((SubgridCorrection) normalizer).setSpots(spots);
		}

		double[][] results = new double[2][];

		double[] valuesArray = ListConverter.toDoublesFromStrings(data.get(valueColumn+" 1"));
		double[] secondArray = ListConverter.toDoublesFromStrings(data.get(secondColumn+" 1"));
		results[0] = normalizer.correct(valuesArray, secondArray);

		valuesArray = ListConverter.toDoublesFromStrings(data.get(valueColumn+" 2"));
		secondArray = ListConverter.toDoublesFromStrings(data.get(secondColumn+" 2"));
		// Each replicate is corrected on its own; results[0] holds the " 1" columns and results[1]
		// the " 2" columns.
		results[1] = normalizer.correct(valuesArray, secondArray);

		return new Triple<>(geneIds, data.get(flagColumn).toArray(new String[0]), results);
	}

	/**
	 * Returns the live map from the most recent load, which is empty before any load.
	 */
	public Map<String,Spot> getGenes()
	{
		return spotsByGene;
	}

	private Map<String,List<String>> readColumns(String file, Set<String> names)
	{
		// Gene ID falls back to an empty string, the value the row validator rejects, while other
		// columns fall back to "0".
		ImaGeneReader reader = new ImaGeneReader(new File(file)) {
			protected String defaultValue(String name) {
				if (name.equals(geneIdColumn)) {return "";}
				else {return "0";}
			}
		};

		// Fails fast, listing every absent column in sorted order through the TreeSet and naming
		// the data type and file.
		Set<String> missing = reader.missingColumns(names);
		if (!missing.isEmpty())
		{
			throw new AppException("Missing column(s) "+new TreeSet<>(missing)+" of data type "+
				"\""+dataType+"\" in file "+file);
		}

		return reader.readColumns(names, columnValidator());
	}

	/**
	 * Builds a row filter that keeps a row only if each required value column is present and
	 * numeric and its gene ID is not empty; flag and grid columns are not checked.
	 */
	private Mapper<Map<String,String>,Boolean> columnValidator()
	{
		return new Mapper<Map<String,String>,Boolean>() {
			@Override
			public Boolean apply(Map<String,String> row)
			{
				for (String req : requiredColumns)
				{
					if (row.get(req) == null) {return false;}
					if (!TextUtil.isDouble(row.get(req))) {return false;}
				}
				if (row.get(geneIdColumn).equals(""))
				{
					return false;
				}
				return true;
			}

			// Initialised when the anonymous object is created, so it captures the paired value at
			// the moment columnValidator is called.
			String[] requiredColumns = (paired) ?
									new String[] {valueColumn+" 1", secondColumn+" 1",
											  valueColumn+" 2", secondColumn+" 2"} :
									new String[] {valueColumn,secondColumn};

		};
	}
}
