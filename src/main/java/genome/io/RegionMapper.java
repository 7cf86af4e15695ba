/*
 * Converts between genomic regions carrying a typed value and rows held as maps from column key to
 * string. RegionFormat writes the Chromosome, Start and End columns and then delegates the value
 * columns to an inner RowFormat. MapToRegion parses those columns back and returns null instead of
 * throwing when a row cannot become a region. The shared static keys tie the two directions
 * together, so a row written by a format can be read back by the matching mapper.
 */
package genome.io;

import app.io.ParamMappers;
import app.io.RowFormat;
import app.util.Mapper;
import genome.model.Genome;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

import java.util.HashMap;
import java.util.Map;

public class RegionMapper {

    // Column keys for chromosome, start, end
    public static final String CHROMOSOME = "Chromosome", START = "Start", END = "End";
    public static final String VALUE = "Value";

    public static final RowFormat<Region<Double>> DOUBLE_VALUE_TYPE =
            new RegionFormat<Double>(ParamMappers.doubleToKey(VALUE));

    public static final RowFormat<Region<Integer>> INTEGER_VALUE_TYPE =
            new RegionFormat<Integer>(ParamMappers.intToKey(VALUE));

    public static final RowFormat<Region<String>> STRING_VALUE_TYPE =
            new RegionFormat<String>(ParamMappers.stringToKey(VALUE));

    /**
     * Builds a fresh mapper on each call, so giving it a genome does not touch the shared
     * constants below. Range checking is switched on only when the flag is set and a genome is
     * loaded; otherwise any coordinates are accepted.
     */
    public static Mapper<Map<String, String>, Region<Double>> createDoubleMapper(boolean prepareForRepliogram) {
        MapToRegion<Double> mapper = new MapToRegion<Double>(ParamMappers.doubleFromKey(VALUE));
        if (prepareForRepliogram && Genome.getGenome() != null) {
            mapper.setGenome(Genome.getGenome());
        }
        return mapper;
    }

    public static final Mapper<Map<String, String>, Region<Integer>> INTEGER_VALUE_MAP =
            new MapToRegion<Integer>(ParamMappers.intFromKey(VALUE));

    public static final Mapper<Map<String, String>, Region<Boolean>> BOOLEAN_VALUE_MAP =
            new MapToRegion<Boolean>(ParamMappers.booleanFromKey(VALUE));

    public static final Mapper<Map<String, String>, Region<String>> STRING_VALUE_MAP =
            new MapToRegion<String>(ParamMappers.stringFromKey(VALUE));

    public static class RegionFormat<T> implements RowFormat<Region<T>> {

        private static final String[] BASE_KEYS = new String[] {
                CHROMOSOME, START, END
        };

        private final String[] keys;
        private final RowFormat<T> forString;

        /**
         * Columns come out in a fixed order: the three base keys first, then the value columns, so
         * a single Value column gives four keys.
         */
        public RegionFormat(RowFormat<T> forString) {
            this.forString = forString;
            String[] valueKeys = forString.getColumns();
            keys = new String[BASE_KEYS.length + valueKeys.length];
            System.arraycopy(BASE_KEYS, 0, keys, 0, BASE_KEYS.length);
            System.arraycopy(valueKeys, 0, keys, BASE_KEYS.length, valueKeys.length);
        }

        @Override
        public String[] getColumns() {
            return keys;
        }

        @Override
        public Map<String, String> apply(Region<T> r) {
            Map<String, String> result = new HashMap<String, String>(2*keys.length);
            // Value columns go in first, so a value column that reuses a base key name is
            // overwritten by the position columns.
            result.putAll(forString.apply(r.getValue()));
            result.put(CHROMOSOME, r.getLocation().getChromosomeName());
            // Casting to long drops any fractional part, so a start of 1234.7 is written as
            // "1234".
            result.put(START, Long.toString((long) r.getStart()));
            result.put(END, Long.toString((long) r.getEnd()));
            return result;
        }
    }
    
    public static class MapToRegion<T> implements Mapper<Map<String, String>, Region<T>> {

        private Mapper<Map<String, String>, T> valueMapper;
        /**
         * Null until setGenome is called, and then range checks are skipped; it is indexed by the
         * chromosome index that apply looks up.
         */
        private int[] chromosomeLengths;

        public MapToRegion(Mapper<Map<String, String>, T> valueMapper) {
            this.valueMapper = valueMapper;
        }

        public void setGenome(Genome genome) {
            chromosomeLengths = new int[genome.getChromosomeCount()];
            for (int i=0 ; i<chromosomeLengths.length ; i++) {
                // Uses the largest band end, not the declared size, as the upper bound.
                chromosomeLengths[i] = genome.getChromosome(i).maxEnd;
            }
        }

        @Override
        public Region<T> apply(Map<String, String> row) {
            try {
                int chr = GenomicRange.indexOfChromosome(row.get(CHROMOSOME));
                if (chr < 0) {
                    return null;
                }
                // Parsed as double, so "1.5e6" is accepted as well as plain integers.
                double start = Double.parseDouble(row.get(START));
                double end = Double.parseDouble(row.get(END));
                // Both bounds are inclusive: for a chromosome length of 1000, an end of 1000
                // passes and 1001 yields null.
                if (chromosomeLengths != null && (
                        start < 0 || start > chromosomeLengths[chr] ||
                        end < 0 || end > chromosomeLengths[chr]))
                {
                    return null;
                }
                return RegionFactory.createRegion(chr, start, end, valueMapper.apply(row));
            }
            catch (NullPointerException ex) {
                return null;
            }
            catch (NumberFormatException ex) {
                return null;
            }
        }
    }

}
