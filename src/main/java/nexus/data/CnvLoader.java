/*
 * Reads a tabular CNV file with a header row into a map of genomic regions, and records each row's
 * extra columns as annotations. loadCnvFile looks at the header to choose one of two column
 * layouts and checks that the layout's four location and type columns are present. It then passes
 * the reader and the layout's row converter to parseRecords. Each converted row becomes one region
 * whose value is its variant type, and it also adds an annotation row to the caller's builder,
 * keyed by that region's location. Rows on chromosomes missing from the source's index map are
 * dropped.
 */
package nexus.data;

import genome.valregs.RegionFactory;
import genome.valregs.Region;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import app.io.TabularReader;
import bd.bratetix.annotations.AnnotationTable.AnnotationTableBuilder;
import app.util.AppException;
import app.util.Converter;
import app.util.RecordIterables;
import app.util.UserInputException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CnvLoader {

    /**
     * Supplies the map from chromosome name to index that both layouts use.
     */
    private final BuildSource source;

    public CnvLoader(BuildSource source) {
        this.source = source;
    }

    /**
     * Converts every row with parser and collects the non-null regions into a RegionMap. A null
     * region, as returned for an unknown chromosome, is never added. With distinctIds, only the
     * first region for each value is kept, and later regions with an equal value are skipped. The
     * 1000 capacities are only initial sizes.
     */
    private RegionMap<String> parseRecords(Iterable<Map<String, String>> rows,
                                           Converter<Map<String, String>, Region<String>> parser, boolean distinctIds) {
        Set<String> idsSoFar = new HashSet<String>(1000);
        RegionCollection regions = SegmentStats.newListWithCapacity(1000);
        for (Region<String> region : RecordIterables.mapAll(rows,
                parser)) {
            if (region != null && !(distinctIds && idsSoFar.contains(region.getValue()))) {
                regions.add(region);
                // Recording ids only when deduplicating keeps the set empty in the common case.
                if (distinctIds) {
                    idsSoFar.add(region.getValue());
                }
            }
        }
        return new RegionMap<String>(regions.build());
    }

    /**
     * Describes where a layout finds the chromosome, start, end and type in a row, and which extra
     * columns become annotation attributes under which names. The columns passed as valueColumn
     * and endColumn give the start and end. columnNames and mappedNames are parallel: the value of
     * columnNames[i] is stored under mappedNames[i]. Subclasses decide how a chromosome value is
     * resolved and may edit the attribute map before it is stored.
     */
    private static abstract class ColumnLayout {

        protected String chromColumn;
        protected String valueColumn;
        protected String endColumn;
        protected String typeColumn;
        protected Map<String, Integer> chromosomeIds;
        protected String[] columnNames;
        protected String[] mappedNames;
        /**
         * Starts as the four location and type columns. loadCnvFile removes the columns found in
         * the header, so the set ends up holding only the missing ones. Being a TreeSet, it lists
         * them in sorted order in the error message.
         */
        public Set<String> requiredColumns;

        public ColumnLayout(Map<String, Integer> chromosomeIds, String[] columnNames, String[] mappedNames,
                            String chromColumn, String valueColumn, String endColumn, String typeColumn) {
            this.chromosomeIds = chromosomeIds;
            this.columnNames = columnNames;
            this.mappedNames = mappedNames;
            this.chromColumn = chromColumn;
            this.valueColumn = valueColumn;
            this.endColumn = endColumn;
            this.typeColumn = typeColumn;
            this.requiredColumns = new TreeSet<String>(Arrays.asList(chromColumn, valueColumn, endColumn, typeColumn));
        }

        abstract Integer getChromosomeId(Map<String, String> inRec, String chromColumn);

        abstract void adjustRecord(Map<String, String> outRec);

        /**
         * Returns null when the chromosome is not in the index map, and parseRecords treats that
         * as a skipped row. Start and end go through Double.parseDouble, so a missing or
         * non-numeric value throws instead of skipping the row.
         */
        public Region<String> parseRow(Map<String, String> row, AnnotationTableBuilder<GenomicRange> meta) {
            Integer chrom = getChromosomeId(row, chromColumn);
            if (chrom == null) {
                return null; // We can ignore regions on unknown chromosome
            }

            Region<String> region = RegionFactory.createRegion(chrom, Double.parseDouble(row.get(valueColumn)),
                    Double.parseDouble(row.get(endColumn)), row.get(typeColumn));

            // Columns absent from the row are left out rather than stored as null.
            Map<String, String> attributes = new HashMap<String, String>();
            for (int i = 0; i < columnNames.length; i++) {
                String value = row.get(columnNames[i]);
                if (value != null) {
                    attributes.put(mappedNames[i], value);
                }
            }

            // Adjustment runs after copying, so it can overwrite a copied attribute.
            adjustRecord(attributes);
            meta.addRow(region.getLocation(), attributes);

            return region;
        }

        /**
         * Wraps parseRow so that every converted row also writes its annotation row into meta.
         */
        public Converter<Map<String, String>, Region<String>> rowParser(final AnnotationTableBuilder<GenomicRange> meta) {
            return new Converter<Map<String, String>, Region<String>>() {

                @Override
                public Region<String> apply(Map<String, String> input) {
                    return parseRow(input, meta);
                }

            };
        }

    }

    /**
     * Looks up chromosome values unchanged and leaves the attributes as copied.
     */
    private static class PlainLayout extends ColumnLayout {

        public PlainLayout(Map<String, Integer> chromosomeIds, String[] columnNamesToParse, String[] mappedNamesToParse,
                           String chromColumn, String valueColumn, String endColumn, String typeColumn) {
            super(chromosomeIds, columnNamesToParse, mappedNamesToParse, chromColumn, valueColumn, endColumn, typeColumn);
        }

        @Override
        Integer getChromosomeId(Map<String, String> inRec, String chromColumn) {
            return chromosomeIds.get(inRec.get(chromColumn));
        }

        @Override
        void adjustRecord(Map<String, String> outRec) {
        }

    }

    /**
     * Used for files whose header contains variantaccession.
     */
    private static class ChrPrefixedLayout extends ColumnLayout {

        public ChrPrefixedLayout(Map<String, Integer> chromosomeIds, String[] columnNamesToParse,
                                 String[] mappedNamesToParse, String chromColumn, String valueColumn, String endColumn, String typeColumn) {
            super(chromosomeIds, columnNamesToParse, mappedNamesToParse, chromColumn, valueColumn, endColumn, typeColumn);
        }

        /**
         * For example, a value of 7 is looked up as chr7.
         */
        @Override
        Integer getChromosomeId(Map<String, String> inRec, String chromColumn) {
            // Column values lack the "chr" prefix used by the chromosome ids
            return chromosomeIds.get("chr" + inRec.get(chromColumn));
        }

        /**
         * This replaces any TotalGainLossInv value copied from the row, so the attribute is always
         * present and always empty.
         */
        @Override
        void adjustRecord(Map<String, String> outRec) {
            // Provide an empty TotalGainLossInv value
            outRec.put("TotalGainLossInv", "");
        }

    }

    /**
     * Returns null without reading when the file does not exist. Throws AppException naming the
     * missing required columns when the header lacks any of them. For example, a header that has
     * variantaccession but no end column fails with "Missing required column(s) [end]".
     */
    public RegionMap<String> loadCnvFile(File cnvSource,
                                         AnnotationTableBuilder<GenomicRange> meta) throws UserInputException {
        if (!cnvSource.exists()) {
            return null;
        }

        TabularReader reader = new TabularReader(cnvSource, true);
        Set<String> columns = reader.getHeaders();
        // A variantaccession column marks the alternate header style, which uses lowercase column
        // names.
        boolean useAlternateCnvPlatform = columns.contains("variantaccession");

        // These two arrays are parallel: entry i of one corresponds to entry i of the other.
        String[] columnNamesToParse = new String[]{"Reference", "Method/platform", "Gain", "Loss", "TotalGainLossInv",
                "PubMedID", "VariationID",
                "SampleSize"};

        String[] mappedNamesToParse = new String[]{"reference", "method", "observedgains", "observedlosses",
                "TotalGainLossInv", "pubmedid", "variantaccession", "samplesize"};

        // The alternate layout reads the lowercase names and stores the values under the
        // capitalized ones, so observedgains becomes Gain and variantaccession becomes
        // VariationID. The plain layout keeps the header names as attribute names, so both layouts
        // produce attributes with the same naming.
        ColumnLayout layout = useAlternateCnvPlatform
                ? new ChrPrefixedLayout(source.getChromosomeIndices(), mappedNamesToParse, columnNamesToParse,
                "chr", "start", "end", "varianttype")
                : new PlainLayout(source.getChromosomeIndices(), columnNamesToParse, columnNamesToParse,
                "Chr", "Start", "End", "VariationType");

        layout.requiredColumns.removeAll(columns);

        if (!layout.requiredColumns.isEmpty()) {
            throw new AppException("Incorrect format for CNV file \""
                    + cnvSource.getPath() + "\".\nMissing required column(s) " + layout.requiredColumns
                    + ".\nDelete the file from the customcnv folder or correct it and restart Nexus");
        }

        RegionMap<String> result = parseRecords(reader, layout.rowParser(meta), false);

        // Reset is called only after parseRecords has iterated every row.
        reader.reset();
        return result;
    }
}
