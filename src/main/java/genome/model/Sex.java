/*
 * Parses a sex from text and maps it to a number per chromosome name: fromString accepts m, male,
 * f or female in any case and returns null for null or anything else.
 */
package genome.model;

public enum Sex {

    Male(1, 1),
    Female(2, 0);

    private final int xValue;
    private final int yValue;

    Sex(int xValue, int yValue) {
        this.xValue = xValue;
        this.yValue = yValue;
    }


    public static Sex fromString(String string) {
        if (string == null) {
            return null;
        }
        String lowercase = string.toLowerCase();
        if (lowercase.equals("m") || lowercase.equals("male")) {
            return Male;
        }
        if (lowercase.equals("f") || lowercase.equals("female")) {
            return Female;
        }
        return null;
    }


    /**
     * Names match exactly and case-sensitively: Male gives 1 for chrX and 1 for chrY, Female gives
     * 2 and 0, and any other name, such as chr1, gives 2.
     */
    public int valueForChromosome(String crname) {
        if (crname.equals("chrX")) return xValue;
        if (crname.equals("chrY")) return yValue;
        return 2;
    }
}
