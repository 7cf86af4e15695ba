// Stands in for the sample-database server's search: the query text that cnQuery takes.
package dbserver;

import app.nexus.collections.MutationEffect;
import app.nexus.collections.MutationType;
import app.util.UserInputException;
import bd.net.CallValues;
import bd.net.cn.DBProject;
import bd.net.cn.DBSampleData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query as the client writes it: items split by spaces, each marked "+" (required), "-"
 * (excluded) or neither (any one of these suffices when nothing is required). An item is a region
 * "KIND:CHROM:START-END[queryCompleteOverlaps,regionSize<N]" of kind gain, loss, loh, imbalance or
 * a sequence variant or effect, "factor:NAME[=VALUE]", "keyword:TEXT", "sampleid:ID",
 * "projectid:ID" (or "projectid=ID"), or a word found in the sample's or project's text.
 */
final class SampleQuery {

    private static final class Item {
        char sign;
        String kind, value, chromosome;
        double start, end, maxSize = Double.MAX_VALUE;
        boolean complete;
    }

    private final List<Item> items = new ArrayList<Item>();

    static SampleQuery parse(String text) throws UserInputException {
        SampleQuery q = new SampleQuery();
        for (String token : (text == null ? "" : text).trim().split("\\s+")) {
            Item item = new Item();
            item.sign = token.startsWith("+") || token.startsWith("-") ? token.charAt(0) : ' ';
            String rest = item.sign == ' ' ? token : token.substring(1);
            if (rest.isEmpty()) {
                continue;
            }
            int colon = rest.indexOf(':');
            int equals = rest.indexOf('=');
            int cut = colon < 0 ? equals : equals < 0 ? colon : Math.min(colon, equals);
            item.kind = cut > 0 ? rest.substring(0, cut).toLowerCase() : "";
            item.value = cut > 0 ? rest.substring(cut + 1) : rest;
            if (cut > 0 && isCallKind(item.kind)) {
                parseRegion(item, token);
            } else if (!item.kind.equals("factor") && !item.kind.equals("keyword") && !item.kind.equals("sampleid")
                    && !item.kind.equals("projectid")) {
                item.kind = "";
                item.value = rest;
            }
            q.items.add(item);
        }
        if (q.items.isEmpty()) {
            throw new UserInputException("The query is empty.");
        }
        return q;
    }

    private static void parseRegion(Item item, String token) throws UserInputException {
        String region = item.value;
        int bracket = region.indexOf('[');
        if (bracket >= 0 && region.endsWith("]")) {
            for (String option : region.substring(bracket + 1, region.length() - 1).split(",")) {
                if (option.trim().equals("queryCompleteOverlaps")) {
                    item.complete = true;
                } else if (option.trim().startsWith("regionSize<")) {
                    item.maxSize = number(option.trim().substring("regionSize<".length()), token);
                }
            }
            region = region.substring(0, bracket);
        }
        int colon = region.lastIndexOf(':');
        int dash = region.indexOf('-', colon + 1);
        if (colon <= 0 || dash < 0) {
            throw new UserInputException("Cannot read the region of " + token + "; write it as KIND:CHROM:START-END.");
        }
        item.chromosome = region.substring(0, colon);
        item.start = number(region.substring(colon + 1, dash), token);
        item.end = number(region.substring(dash + 1), token);
    }

    private static double number(String s, String token) throws UserInputException {
        try {
            return Double.parseDouble(s.replace(",", "").trim());
        } catch (NumberFormatException e) {
            throw new UserInputException("Cannot read the number " + s + " in " + token + ".");
        }
    }

    private static boolean isCallKind(String kind) {
        return kind.equals("gain") || kind.equals("loss") || kind.equals("loh") || kind.equals("imbalance")
                || MutationType.isValidName(kind) || MutationEffect.isValidName(kind);
    }

    /** The sample's calls of the kind by chromosome, or null for a kind that names no calls. */
    static Map<String, double[]> callsOf(String kind, DBSampleData s) {
        if (kind == null) {
            return null;
        }
        String k = kind.toLowerCase();
        if (k.equals("gain")) {
            return s.calls.computeGains();
        } else if (k.equals("loss")) {
            return s.calls.computeLosses();
        } else if (k.equals("loh")) {
            return s.zygosity == null ? null : s.zygosity.computeLOH();
        } else if (k.equals("imbalance")) {
            return index(s.zygosity, 3);
        } else if (MutationType.isValidName(k)) {
            return index(s.mutations, MutationType.fromName(k).getId());
        } else if (MutationEffect.isValidName(k)) {
            return index(s.mutationEffects, MutationEffect.fromName(k).getCode());
        }
        return null;
    }

    private static Map<String, double[]> index(CallValues values, int index) {
        return values == null ? null : values.computeForIndex(index);
    }

    /** "chr1", "Chr1" and "1" name one chromosome. */
    static boolean sameChromosome(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static String strip(String chromosome) {
        String c = chromosome.trim().toLowerCase();
        return c.startsWith("chr") ? c.substring(3) : c;
    }

    /** Whether two "chr:start-end" regions share a chromosome and overlap. */
    static boolean overlaps(String a, String b) {
        try {
            int ca = a.lastIndexOf(':');
            int cb = b.lastIndexOf(':');
            int da = a.indexOf('-', ca + 1);
            int db = b.indexOf('-', cb + 1);
            return sameChromosome(a.substring(0, ca), b.substring(0, cb))
                    && Double.parseDouble(a.substring(ca + 1, da)) <= Double.parseDouble(b.substring(db + 1))
                    && Double.parseDouble(b.substring(cb + 1, db)) <= Double.parseDouble(a.substring(da + 1));
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean matches(DBProject project, DBSampleData s) {
        boolean anyRequired = false;
        boolean anyOptional = false;
        boolean optionalMatched = false;
        for (Item item : items) {
            boolean hit = matches(item, project, s);
            if (item.sign == '-' && hit) {
                return false;
            } else if (item.sign == '+') {
                anyRequired = true;
                if (!hit) {
                    return false;
                }
            } else if (item.sign == ' ') {
                anyOptional = true;
                optionalMatched |= hit;
            }
        }
        return anyRequired || !anyOptional || optionalMatched;
    }

    private static boolean matches(Item item, DBProject project, DBSampleData s) {
        if (item.chromosome != null) {
            Map<String, double[]> calls = callsOf(item.kind, s);
            if (calls == null) {
                return false;
            }
            for (Map.Entry<String, double[]> e : calls.entrySet()) {
                if (!sameChromosome(e.getKey(), item.chromosome)) {
                    continue;
                }
                double[] v = e.getValue();
                for (int i = 0; i + 1 < v.length; i += 2) {
                    boolean overlap = item.complete ? v[i] <= item.start && v[i + 1] >= item.end
                            : v[i + 1] >= item.start && v[i] <= item.end;
                    if (overlap && v[i + 1] - v[i] < item.maxSize) {
                        return true;
                    }
                }
            }
            return false;
        }
        String value = item.value.toLowerCase();
        switch (item.kind) {
            case "factor":
                int eq = value.indexOf('=');
                String name = eq < 0 ? value : value.substring(0, eq);
                if (s.sample.factors != null) {
                    for (Map.Entry<String, String> f : s.sample.factors.entrySet()) {
                        if (f.getKey().equalsIgnoreCase(name) && f.getValue() != null && !f.getValue().trim().isEmpty()
                                && (eq < 0 || f.getValue().trim().equalsIgnoreCase(value.substring(eq + 1)))) {
                            return true;
                        }
                    }
                }
                return false;
            case "keyword":
                return contains(project.properties.get(DBProject.KWRDS_PROP), value);
            case "sampleid":
                return s.sample.id.equalsIgnoreCase(value);
            case "projectid":
                return project.id.equalsIgnoreCase(value);
            default:
                return contains(project.properties.get(DBProject.NAME_PROP), value)
                        || contains(project.properties.get(DBProject.DESCR_PROP), value)
                        || contains(project.properties.get(DBProject.KWRDS_PROP), value)
                        || anyContains(s.sample.properties, value) || anyContains(s.sample.factors, value);
        }
    }

    private static boolean contains(String text, String lowerWord) {
        return text != null && text.toLowerCase().contains(lowerWord);
    }

    private static boolean anyContains(Map<String, String> values, String lowerWord) {
        if (values != null) {
            for (String v : values.values()) {
                if (contains(v, lowerWord)) {
                    return true;
                }
            }
        }
        return false;
    }
}
