/*
 * Holds one enrichment row: a name, score, p-value, gene count and an optional expected value,
 * ordered by score magnitude.
 */
package bd.norvitia.ui.results;

public class EnrichmentResult implements Comparable<EnrichmentResult> {
    String name;
    double score;
    double pValue;
    /**
     * Left at 0.0 when the four-argument constructor is used.
     */
    double expected;
    int geneCount;

    EnrichmentResult(String name, double score, double pValue, int geneCount) {
        this.name = name;
        this.score = score;
        this.pValue = pValue;
        this.geneCount = geneCount;
    }

    EnrichmentResult(String name, double score, double pValue, double expected, int geneCount) {
        this(name, score, pValue, geneCount);
        this.expected = expected;
    }

    @Override
    public int compareTo(EnrichmentResult o) {
        // The arguments are swapped so sorting puts the largest absolute score first, and the sign
        // is ignored: scores 3.0 and -5.0 sort as -5.0, then 3.0.
        return Double.compare(Math.abs(o.score), Math.abs(score));
    }

    @Override
    public String toString() {
        return name + " (Genes=" + geneCount + ", Score=" + score + ", p-value=" + pValue + ")";
    }
}
