/*
 * Groups a String-valued region with a path, a name and a list of String labels in final fields;
 * create is a static factory that passes its four arguments to the constructor unchanged.
 */
package nexus.data;

import genome.valregs.Region;
import genome.model.RegionList;

class SourceEntry {
    final Region<String> source;
    final String path;
    final String name;
    final RegionList<String> values;

    SourceEntry(final Region<String> source, final String path, final String name, final RegionList<String> values) {
        this.source = source;
        this.path = path;
        this.name = name;
        this.values = values;
    }

    public static SourceEntry create(Region<String> region, String key, String name, RegionList<String> labels) {
        return new SourceEntry(region, key, name, labels);
    }
}
