/*
 * Reads an array source's results table line by line and turns runs of lines into ProbeValues
 * holding parsed Channel 1 numbers, plus Channel 2 numbers when the header has that column. With
 * grouping on, adjacent lines sharing the same probes value form one group, while lines apart from
 * each other stay separate; with grouping off, every line is its own group. The static loaders use
 * the ungrouped form to build parallel arrays of names and channel means, optionally shifted by
 * per-channel baselines. Probe names pass through a static cache shared by every reader until
 * clearCache empties it.
 */
package norvitia.analysis;

import app.io.TableFile;
import app.norvitia.ArrayStore;
import app.util.ListUtils;
import app.util.PeekableIterator;
import app.util.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeGroupReader implements Iterable<ProbeValues> {

    private final ArrayStore source;

    private final boolean groupByProbe;

    /**
     * Maps each probe name seen to the first String instance with that text, so equal names across
     * readers share one object.
     */
    private static HashMap<String, String> stringCache = new HashMap<String, String>();

    /**
     * Adds baseline i to every value in the channel i+1 array. With baselines 0.5 and 1.2, a
     * channel 1 mean of 3.0 becomes 3.5 and each channel 2 mean rises by 1.2.
     */
    public static Triple<String[], float[], float[]> loadWithBaseline(ArrayStore source) {
        double[] baselines = source.readChannelValues();
        Triple<String[], float[], float[]> arrays = loadGroups(source, false);
        float[][] data = new float[][] {arrays.second, arrays.third};
        for (int i = 0; i < baselines.length; i++) {
            float base = (float) baselines[i];
            float[] values = data[i];
            for (int j = 0; j < values.length; j++) {
                values[j] += base;
            }
        }
        return arrays;
    }

    private static Triple<String[], float[], float[]> loadGroups(ArrayStore source, boolean probes) {
        List<ProbeValues> groups = ListUtils.nonNullList(new ProbeGroupReader(source, probes));
        String[] probeNames = new String[groups.size()];
        float[] Ms = new float[groups.size()];
        // For a single-channel source the channel 2 array stays null, and the returned triple
        // carries that null.
        float[] As = source.hasChannel2() ? new float[groups.size()] : null;
        for (int i = 0; i < groups.size(); i++) {
            ProbeValues probe = groups.get(i);
            // Drops the list's reference to each group once its values are copied out.
            groups.set(i, null);
            probeNames[i] = probe.name;
            Ms[i] = (float) probe.getChannel1Mean();
            if (As != null) {
                As[i] = (float) probe.getChannel2Mean();
            }
        }
        return Triple.of(probeNames, Ms, As);
    }

    /** Organizes the values of each probe together.  Call iterator to get iterator. */
    public ProbeGroupReader(ArrayStore source) {
        this(source, true);
    }

    /** Organizes the values of each object together.  Call iterator to get iterator. */
    private ProbeGroupReader(ArrayStore source, boolean groupByProbe) {
        this.source = source;
        this.groupByProbe = groupByProbe;
    }

    @Override
    public Iterator<ProbeValues> iterator() {
        return new GroupIterator(source, groupByProbe);
    }

    public static void clearCache() {
        stringCache.clear();
    }

    private static class GroupIterator implements Iterator<ProbeValues> {

        ProbeValues pending;

        boolean hasChannel2;

        boolean grouping;

        PeekableIterator<Map<String, String>> lines;

        private ArrayList<String> channel1Values = new ArrayList<String>();

        private ArrayList<String> channel2Values = new ArrayList<String>();

        private GroupIterator(ArrayStore source, boolean grouping) {
            this.grouping = grouping;
            TableFile table = new TableFile(source.getDpResultsFile());
            hasChannel2 = table.getHeaders().contains("Channel 2");
            lines = new PeekableIterator<Map<String, String>>(table.iterator());
        }

        @Override
        public boolean hasNext() {
            // advance fills pending only when it is empty, so hasNext can be called repeatedly
            // without skipping a group.
            advance();
            return pending != null;
        }

        @Override
        public ProbeValues next() {
            // When the table is exhausted this returns null instead of throwing.
            advance();
            ProbeValues d = pending;
            pending = null;
            return d;
        }

        private void advance() {
            if (pending != null) {
                return;
            }

            Map<String, String> fields = lines.next();
            if (fields == null) {
                return;
            }

            String probeName = intern(fields.get("probes"));
            channel1Values.clear();
            channel2Values.clear();
            // Collect consecutive lines of the same probe when grouping
            do {
                channel1Values.add(fields.get("Channel 1"));
                if (hasChannel2) {
                    channel2Values.add(fields.get("Channel 2"));
                }
                // Reads one line past the group. The loop stops at the end of the table or at a
                // new probe name, and after a single line when grouping is off.
                fields = lines.next();
            } while (grouping && fields != null && probeName.equals(fields.get("probes")));
            // Pushes that extra line back so the next advance starts its group with it; without
            // this, the first line of each following group would be lost.
            lines.setPeeked(fields);
            double[] channel1 = ListUtils.toDoublesFromStrings(channel1Values);
            double[] channel2 = hasChannel2 ? ListUtils.toDoublesFromStrings(channel2Values) : null;
            pending = new ProbeValues(probeName, channel1, channel2);
        }

        private String intern(String name) {
            String value = stringCache.get(name);
            if (value == null) {
                value = name;
                stringCache.put(name, name);
            }
            return value;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
