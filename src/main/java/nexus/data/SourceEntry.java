package nexus.data;

import genome.valregs.Region;
import genome.model.FixedList;

class SourceEntry {
    final Region<String> source;
    final String path;
    final String name;
    final FixedList<String> values;

    SourceEntry(final Region<String> source, final String path, final String name, final FixedList<String> values) {
        this.source = source;
        this.path = path;
        this.name = name;
        this.values = values;
    }

    /**
     * Forwards unchanged; key becomes path and labels becomes values.
     */
    public static SourceEntry create(Region<String> region, String key, String name, FixedList<String> labels) {
        return new SourceEntry(region, key, name, labels);
    }
}
