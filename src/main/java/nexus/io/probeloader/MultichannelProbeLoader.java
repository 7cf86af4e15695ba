package nexus.io.probeloader;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import bd.nexus.operations.ReferenceSubtraction;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads every numbered entryName column through the delegate, reverses it where asked, and
 * subtracts its matched reference. The series is keyed by column index.
 */
public class MultichannelProbeLoader extends AbstractProbeFilter {

    /**
     * ChannelLoader delegate this class relies on.
     */
    ChannelLoader delegate;

    /**
     * Entry name to seek.
     */
    private String entryName;

    /**
     * Create MultichannelProbeLoader with given ChannelLoader delegate
     * and the given entry name.
     *
     * @param delegate ChannelLoader used to load the probe data from
     * files.
     * @param entryName Name of the entries that will trigger multichannel
     * loading.
     */
    public MultichannelProbeLoader(ChannelLoader delegate, String entryName) {
        this.delegate = delegate;
        this.entryName = entryName;
    }

    @Override
    public ResultSeries load(Sample sample, InputField field) {
        final String TEXT_PREFIX = "Multichannel probe loader: ";
        Map<Integer, ValuePair> series = new HashMap<>();

        List<String> forwards = findForwardColumns(sample);
        List<String> matches = findMatchedColumns(sample);

        /*
	* On top of the specified columns there could also be a matched
	* column that will be used for the whole sample.
         */
        ValuePair wholeBase = null;

        /*
	* Initialize offset for sub-progress reporting, and calculate the
	* range for a single value and possible baseReference load.
         */
        double rangeStart = 0;
        double rangeLength;
        /*
	* If a base reference is available add one to the total number of
	* probes to show proper progress.
         */
        if(matches.size() > 0 &&
                matches.get(0) != null) {
            // The whole-sample match takes one extra progress slice. For example, 3 forward
            // columns give 0.25 each, and forward column i starts at 0.25 + i * 0.25.
            rangeLength = 1.0 / (forwards.size() + 1);
            field.setText(TEXT_PREFIX + "first match");
            // The index-0 matched column serves as both the whole-sample base and column 0's own
            // reference.
            wholeBase = delegate.load(sample, matches.get(0), new SubProgress(field, rangeStart, rangeLength));
            rangeStart = rangeLength;
        } else {
            rangeLength = 1.0 / forwards.size();
        }

        /*
	* Load the actual values for this sample.
	*
	* If a matched sample is available for this entry, normalize the values
	* against that sample before adding it to the series. Otherwise
	* normalize against the whole-sample match, if any.
         */
        boolean valueFound = false;

        for(int i = 0; i < forwards.size(); i++) {
            // Null entries are padding for unused indices. Columns with no path or an empty path
            // are skipped without error, which leaves a gap in the series keys.
            String path = sample.getSettings().get(forwards.get(i));

            // Check that we have anything here
            if(forwards.get(i) == null) {
                continue;
            }
            if(path == null || path.length() <= 0) {
                continue;
            }

            valueFound = true;
            field.setText(TEXT_PREFIX + "infos");
            ValuePair entry = delegate.load(sample,
                    forwards.get(i),
                    new SubProgress(field, rangeStart + i * rangeLength, rangeLength));
            /*
            * Check if this was a reversed loading and react to
            * it appropriately.
             */
            if(isReversed(sample, forwards.get(i))) {
                // Reversal negates the first values and maps each second value v to 1 - v. This
                // happens before subtraction, so the reference is not reversed.
                entry = reverseProbe(entry);
            }

            // A per-index match takes precedence over the whole-sample base. Its load reports no
            // progress.
            if(matches.size() > i &&
                    matches.get(i) != null) {
                field.setText(TEXT_PREFIX + "matches");
                ValuePair matchRef = delegate.load(sample,
                        matches.get(i),
                        new NullTaskMonitor());
                entry = ReferenceSubtraction.subtractReference(entry, matchRef);
            } else if(wholeBase != null) {
                entry = ReferenceSubtraction.subtractReference(entry, wholeBase);
            }

            series.put(i, entry);
            field.setValue((i + 1) * rangeLength);
        }

        /*
	* If none of the required entries were found, throw an exception
         */
        if(!valueFound) {
            // This is thrown only when no forward column had a non-empty path.
            throw new AppException("Sample " + sample.getLabel() + " doesn't have required entry " + entryName + " in its descriptor");
        }
        return new ResultSeries(series);
    }

    /**
     * Reverse {@link ValuePair} and return the result.
     *
     * @param p ValuePair to reverse.
     * @return Reversed {@link ValuePair}
     */
    private ValuePair reverseProbe(ValuePair p) {
        return new ValuePair(negateRegions(p.first), complementRegions(p.second));
    }

    /**
     * Negate all regions in the given list.
     *
     * @param positives List of regions to be negated.
     * @return Negated {@link Region} list.
     */
    private static RegionList<Double> negateRegions(RegionList<Double> positives) {
        RegionCollection ret = SegmentStats.newListWithCapacity(positives.size());

        for(Region positive : positives) {
            ret.add(RegionFactory.createDoubleRegion(positive.getRegion(),
                    -(Double) positive.getValue()));
        }

        return ret.build();
    }

    /**
     * Complement all regions in the given list.
     *
     * @param positives List of regions to be complemented.
     * @return Complement of all regions in the given list.
     */
    private static RegionList<Double> complementRegions(RegionList<Double> positives) {
        RegionCollection ret = SegmentStats.newListWithCapacity(positives.size());

        for(Region positive : positives) {
            ret.add(RegionFactory.createDoubleRegion(positive.getRegion(),
                    1 - (Double) positive.getValue()));
        }

        return ret.build();
    }

    /**
     * Decide if the channel should be reversed.
     *
     * @param sample {@link Sample} whose Comparison setting is read.
     * @param header Target column name.
     * @return True if the target header should be reversed. This can be either
     * due to providing a reversal header directly, or due to setting comparison
     * to reversed. False otherwise.
     */
    private static boolean isReversed(Sample sample, String header) {
        /*
	* It's being reversed if the header starts with a minus sign
         */
        boolean reverseHeader = header.startsWith("-");

        // First check if the reverse is explicitly set, so get the setting
        String description = sample.getSettings().get("Comparison");

        // If the reversal isn't set, just use the result from the header
        if(description == null) {
            // A leading "-" on the header marks a reversed column. The Comparison setting can flip
            // this.
            return reverseHeader;
        }

        String lowered = description.toLowerCase();

        if(lowered.equals("forward") || lowered.equals("")) {
            return reverseHeader;
        }

        // A reversed Comparison inverts the header flag, so "-X" with Comparison set to Reversed
        // is loaded forward.
        if(lowered.equals("reversed") || lowered.equals("reverse")) {
            return !reverseHeader;
        }

        // The match ignores case. Any value other than forward, reversed, reverse or empty is
        // rejected.
        throw new AppException(
                "Bad Comparison specification.\n"
                        + "Expected either Forward or Reversed, but found " + description);
    }

    /**
     * Find all valid forward columns.
     */
    private List<String> findForwardColumns(Sample sample) {
        return findColumns(entryName, sample.getSettings().keySet());
    }

    private List<String> findMatchedColumns(Sample sample) {
        return findColumns("Matched File", sample.getSettings().keySet());
    }

    /**
     * Returns original keys indexed by the numeric suffix after the prefix, with null holes. For
     * example, keys "Value" and "-value2" give ["Value", null, "-value2"]. Matching ignores case.
     */
    private List<String> findColumns(String prefix, Set<String> settings) {
        prefix = prefix.toLowerCase();
        List<String> ret = new ArrayList<>();
        for(String e : settings) {
            String header = e.toLowerCase();
            // The minus sign is stripped so reversed and forward columns share one index space.
            if(header.charAt(0) == '-') {
                header = header.substring(1);
            }

            // If this matches the prefix, fill placeholder based on the
            // position indicated by the number suffix, if any
            if(header.startsWith(prefix)) {
                int position = -1;
                // If sizes are same, it's implicitly fitting in position 0
                if(header.length() == prefix.length()) {
                    position = 0;
                } else {
                    String suffix = header.substring(prefix.length());
                    try {
                        // "Value01" parses to 1 and so collides with "Value1". A suffix such as "
                        // 2" or "-1" is not a valid index.
                        position = Integer.parseInt(suffix);
                    } catch(NumberFormatException ex) {
                        // non-numeric suffix: position stays negative
                    }
                }

                /*
				* If the position is negative, it means this is not
				* a valid header
                 */
                if(position < 0) {
                    continue;
                }

                /*
				* Pad the return list with nulls so it's long enough
				* for the header specified. Make sure another header
				* wasn't previously recorded at this position.
                 */
                ListUtils.padTo(ret, position + 1, null);
                // Two keys for one index, such as "Value" and "Value0", are an error rather than a
                // silent overwrite.
                if(ret.get(position) != null) {
                    throw new AppException("Multiple columns with the same index: " + ret.get(position) + " and " + e);
                }
                ret.set(position, e);
            }
        }

        return ret;
    }

    @Override
    public boolean isSameKind(ProbeLoader other) {
        // Only the delegates are compared; entryName is not.
        return other instanceof MultichannelProbeLoader
                && delegate.isEquivalent(((MultichannelProbeLoader) other).delegate);
    }

    /**
     * With no forward columns this returns true, even though load then throws.
     */
    @Override
    public boolean isAvailable(Sample s) {
        // Get all loadable forward columns
        List<String> forwardCols = findForwardColumns(s);

        /*
	* Check all loadable columns if all are available. If one of
	* them isn't, this filter isn't available for this sample.
         */
        for(int col = 0; col < forwardCols.size(); col++) {
            if(forwardCols.get(col) == null) {
                continue;
            }
            if(!delegate.isAvailable(s, forwardCols.get(col))) {
                return false;
            }
        }

        // Else mark this as available
        return true;
    }

    @Override
    public boolean isSupported(Sample s) {
        return delegate.isSupported(s);
    }
}
