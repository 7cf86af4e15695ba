/*
 * Reads a CNV text table into a RegionMap of Row regions keyed by chromosome index. parse opens a
 * TextTableReader and hands it to parseFile. parseFile picks one of two column layouts from the
 * headers: lowercase names when a "variantaccession" column exists, capitalized names otherwise.
 * It checks that the four location columns are present, then turns each record into a region
 * through the mapping's row parser. While rows are converted, the mapping flags which optional
 * columns held values, and those report names are added to usedColumns, which keeps growing across
 * every file this instance parses.
 */
package nexus.data;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.io.TextTableReader;
import nexus.data.TrackTable.Row;
import app.util.AppException;
import app.util.ParsedRegions;
import app.util.RowMapper;
import app.util.SortedArrayMap;
import app.util.UserInputException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CnvFileParser {

  private final BuildSource settings;
  /**
   * Set from the headers by each parseFile call, so it reflects only the most recently parsed
   * file.
   */
  private boolean hasVariantAccession;
  /**
   * Report names gathered from every file parsed by this instance; it is never cleared, and the
   * TreeSet keeps them sorted.
   */
  private TreeSet<String> usedColumns;

  public CnvFileParser(BuildSource settings) {
    this.settings = settings;
    this.usedColumns = new TreeSet<String>();
  }

  /**
   * @return attributes used in the user's custom CNV track, as defined by actually available column in
   *         the custom CNV file.
   */
  public Set<String> getUsedColumns() {
    return usedColumns;
  }


  /**
   * Maps each record through recordParser and drops null results, which come from rows whose
   * chromosome did not resolve. The rest are collected into a RegionMap. parseFile passes false,
   * so no duplicate filtering happens on that path.
   */
  private RegionMap<Row> parseRecords(Iterable<Map<String, String>> recordSet, RowMapper<Map<String, String>, Region<Row>> recordParser,
      boolean skipDuplicates) {

    Iterable<Region<Row>> records = ParsedRegions.collect(recordSet, recordParser);

    Set<String> keys = new HashSet<String>(1000);
    RegionCollection recs = SegmentStats.newListWithCapacity(1000);
    for (Region<Row> record : records) {
      if (record != null && (!skipDuplicates || !keys.contains(record.getValue()))) {
        recs.add(record);
        if (skipDuplicates)
          keys.add(record.getValue().key);
      }
    }

    return new RegionMap<>(recs.build());
  }

  private RegionMap<Row> parseFile(File file, TextTableReader reader) {
    Set<String> columns = reader.getHeaders();
    hasVariantAccession = columns.contains("variantaccession");

    // selected column is only set to true if the value for the corresponding column is not null
    String[] report    = {"Reference", "Method/platform", "Gain",  "Loss",   "TotalGainLossInv", "PubMedID",   "VariationID",      "SampleSize"    };
    // The two arrays are index-aligned: entry i of the source-name array is read from the file and
    // written under entry i of the target array. For example, with the variant layout
    // "observedgains" is stored as "Gain".
    String[] toRequest = {"reference", "method",          "observedgains", "observedlosses", "TotalGainLossInv", "pubmedid", "variantaccession", "samplesize"};

    ColumnMapping mapping;
    if (hasVariantAccession) {
      mapping = new VariantColumns(settings.getChromosomeIndices(), toRequest, report, "chr", "start", "end", "varianttype");
    }
    else {
      mapping = new PlainColumns(settings.getChromosomeIndices(), report, report, "Chr", "Start", "End", "VariationType");
    }

    // missingCheck starts as the four location columns, so removing the headers leaves only the
    // absent ones. A file lacking "End" leaves [End] and triggers the error below.
    mapping.missingCheck.removeAll(columns);
    if (!mapping.missingCheck.isEmpty())
      throw new AppException("Incorrect format for CNV file \"" + file.getPath() + "\".\n" + "Missing required column(s) " +
          mapping.missingCheck + ".\n" +
          "Delete the file from the customcnv folder or correct it and restart Nexus");

    // columnUsed is filled while rows are converted, so the loop below must run after parseRecords
    // has consumed every record.
    RegionMap<Row> recs = parseRecords(reader, mapping.newRowParser(), false);

    for (int i = 0; i < mapping.columnUsed.length; i++) {
      if (mapping.columnUsed[i])
        usedColumns.add(mapping.targetColumns[i]);
    }
    // augmentRow writes this field into every row, so it is reported even when no row held a value
    // for it.
    if (hasVariantAccession)
      usedColumns.add("TotalGainLossInv"); // see VariantColumns.augmentRow
    return recs;
  }

  /**
   * Returns null when the file does not exist. The reader is reset in the finally block even when
   * parseFile throws for missing columns.
   */
  public RegionMap<Row> parse(File file) throws UserInputException {
    if (!file.exists())
      return null;

    TextTableReader reader = new TextTableReader(file, true);
    try {
      return parseFile(file, reader);
    } finally {
      reader.reset();
    }
  }


  /**
   * Holds one column layout: the chromosome-name-to-index map, the parallel source and target name
   * arrays, and the four location column names that toRecord reads.
   */
  private abstract static class ColumnMapping {

    protected Map<String, Integer> requiredColumns;

    // columns in the source file to annotation fields
    protected String[] sourceColumns;
    protected String[] targetColumns;
    /**
     * Mutated by parseFile: it is reduced to the required columns that the file lacks.
     */
    protected Set<String> missingCheck; // missing required columns

    private final String chromosomeColumn;
    private final String startColumn;
    private final String endColumn;
    private final String typeColumn;
    /**
     * Index-aligned with targetColumns. An entry turns true the first time any row has a non-null
     * value in the matching source column and is never reset.
     */
    private boolean[] columnUsed;

    private ColumnMapping(Map<String, Integer> requiredColumns, String[] columns, String[] toRequest, String chromosomeColumn,
        String startColumn, String endColumn, String typeColumn) {

      this.requiredColumns = requiredColumns;
      this.sourceColumns = columns;
      this.targetColumns = toRequest;
      this.chromosomeColumn = chromosomeColumn;
      this.startColumn = startColumn;
      this.endColumn = endColumn;
      this.typeColumn = typeColumn;

      this.columnUsed = new boolean[toRequest.length];
      missingCheck =
          new TreeSet<String>(Arrays.asList(new String[] {chromosomeColumn, startColumn, endColumn, typeColumn}));
    }


    abstract Integer findChromosome(Map<String, String> item, String key);

    abstract void augmentRow(Map<String, String> fieldValues);


    /**
     * Returns null when the chromosome lookup fails, and parseRecords discards such rows. A
     * missing or non-numeric start or end value makes Double.parseDouble throw.
     */
    private Region<Row> toRecord(Map<String, String> values) {
      Integer chromIdx = findChromosome(values, this.chromosomeColumn);
      if (chromIdx == null)
        return null;

      String variantType = values.get(this.typeColumn);
      Map<String, String> fieldValues = new HashMap<>();
      for (int i = 0; i < sourceColumns.length; i++) {
        String value = values.get(sourceColumns[i]);
        if (value != null) {
          fieldValues.put(targetColumns[i], value);
          columnUsed[i] = true;
        }
      }

      // Runs after the copy loop, so values added here replace copied ones. With VariantColumns, a
      // copied "TotalGainLossInv" value becomes "".
      augmentRow(fieldValues);

      Row row = new Row(variantType, new SortedArrayMap<String, String>(fieldValues));
      Region<Row> record = RegionFactory.createRegion(
          chromIdx, Double.parseDouble(values.get(this.startColumn)), Double.parseDouble(values.get(this.endColumn)), row);

      return record;
    }

    private RowMapper<Map<String, String>, Region<Row>> newRowParser() {
      return new RowMapper<Map<String, String>, Region<Row>>() {
        @Override
        public Region<Row> apply(Map<String, String> values) {
          return toRecord(values);
        }
      };
    }

  }


  /**
   * The chromosome column holds bare names here, so "chr" is prefixed before the lookup. A value
   * of "7" looks up "chr7", and the derived field is blanked.
   */
  private static class VariantColumns extends ColumnMapping {
    public VariantColumns(Map<String, Integer> requiredColumns, String[] columns, String[] toRequest, String chr,
        String start, String end, String varType) {
      super(requiredColumns, columns, toRequest, chr, start, end, varType);
    }

    @Override
    Integer findChromosome(Map<String, String> values, String chr) {
      return requiredColumns.get("chr" + values.get(chr));
    }

    @Override
    void augmentRow(Map<String, String> fieldValues) {
      fieldValues.put("TotalGainLossInv", "");
    }

  }

  /**
   * The chromosome value is looked up as written, for example "chr7", and no fields are added.
   */
  private static class PlainColumns extends ColumnMapping {
    public PlainColumns(Map<String, Integer> requiredColumns, String[] columns, String[] toRequest, String chr, String start,
        String end, String varType) {
      super(requiredColumns, columns, toRequest, chr, start, end, varType);
    }

    @Override
    Integer findChromosome(Map<String, String> values, String chr) {
      return requiredColumns.get(values.get(chr));
    }

    @Override
    void augmentRow(Map<String, String> fieldValues) {
    }
  }
}
