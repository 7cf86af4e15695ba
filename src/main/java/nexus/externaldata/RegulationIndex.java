/*
 * Indexes GeneRegulation entries by name and sorts the names into an up set and a set for every
 * other direction. The count, countMatching and namesFor methods select by two flags the same way:
 * both flags mean every name, one flag means that set, and neither means nothing.
 */
package nexus.externaldata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RegulationIndex {
    private Set<String> upNames = new HashSet<String>();
    private Set<String> downNames = new HashSet<String>();
    private Map<String, GeneRegulation> byName = new HashMap<String, GeneRegulation>();

    void add(GeneRegulation regulation) {
        // Any regulation other than "up" (case ignored), such as "neutral", goes into downNames.
        // Re-adding a name with a new direction leaves it in its old set, while byName keeps the
        // newer entry.
        if (regulation.getRegulation().equalsIgnoreCase("up")) {
            this.upNames.add(regulation.getName());
        } else {
            this.downNames.add(regulation.getName());
        }
        this.byName.put(regulation.getName(), regulation);
    }

    GeneRegulation get(String name) {
        return this.byName.get(name);
    }

    int size() {
        return this.byName.size();
    }

    int count(boolean up, boolean down) {
        if (up) {
            if (down)
                return this.byName.size();
            return this.upNames.size();
        }
        if (down) {
            return this.downNames.size();
        }
        return 0;
    }

    int countMatching(Set<String> possibleMatches, boolean up, boolean down) {
        if (!up && !down)
            return 0;
        int n = 0;
        Set<String> names = this.namesFor(up, down);
        // Example: with possible matches {a, b, c}, upNames {a, c} and only up requested, the
        // result is 2.
        for (String k : possibleMatches) {
            if (!names.contains(k))
                continue;
            ++n;
        }
        return n;
    }

    Set<String> namesFor(boolean up, boolean down) {
        // The live internal sets are returned, so changes a caller makes to them alter the index.
        // With neither flag set, a fresh empty set comes back.
        if (up && down)
            return this.byName.keySet();
        if (up)
            return this.upNames;
        if (down)
            return this.downNames;
        return new HashSet<String>(0);
    }
}
