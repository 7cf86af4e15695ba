/*
 * Holds a total and three counts, any of which may be null, and derives each count's percentage of
 * the total.
 */
package nexus.data;

public class CountPercentages {
    private final Long total;
    private final Long secondCount;
    private final Long firstCount;
    private final Long thirdCount;

    /**
     * Parameters come in the order total, first, second, third, which differs from the field
     * order.
     */
    CountPercentages(Long total, Long firstCount, Long secondCount, Long thirdCount) {
        this.total = total;
        this.secondCount = secondCount;
        this.firstCount = firstCount;
        this.thirdCount = thirdCount;
    }

    public Long getTotal() {
        return total;
    }

    public Long getSecondCount() {
        return secondCount;
    }

    public Long getFirstCount() {
        return firstCount;
    }

    public Long getThirdCount() {
        return thirdCount;
    }

    /**
     * Computed in float as 100 * count / total, so 25 of 200 gives 12.5. Returns NaN when the
     * count is null or the total is null or zero.
     */
    public Float getSecondPercent() {
        if (secondCount != null && hasTotal()) {
            return 100f * secondCount / total;
        }
        return Float.NaN;
    }

    public Float getFirstPercent() {
        if (firstCount != null && hasTotal()) {
            return 100f * firstCount / total;
        }
        return Float.NaN;
    }

    public Float getThirdPercent() {
        if (thirdCount != null && hasTotal()) {
            return 100f * thirdCount / total;
        }
        return Float.NaN;
    }

    /**
     * Guards against division by zero and against unboxing a null total.
     */
    private boolean hasTotal() {
        return total != null && total != 0;
    }
}
