/*
 * Maps integer copy-number codes to display labels and gain tests. When the product distribution
 * is "NM", it switches to a three-state label set. The distribution is read on every call, so
 * results follow its current value. fillCodeMap builds the reverse lookup from label to code.
 */
package nexus.data;

import app.framework.ProductInfo;
import app.nexus.collections.MutationType;
import app.util.ArrayUtils;

import java.util.Map;

public class CnvStates {

    public static final int HIGH_GAIN_CODE = 2;
    public static final int CN_GAIN_CODE = 1;
    public static final int UNCHANGED_CODE = 0;
    public static final int CN_LOSS_CODE = -1;
    public static final int HOMOZYGOUS_LOSS_CODE = -2;
    /**
     * CODES and LABELS are parallel arrays, ordered from the highest code to the lowest.
     */
    private static final int[] CODES = new int[]{HIGH_GAIN_CODE, CN_GAIN_CODE, UNCHANGED_CODE, CN_LOSS_CODE,
            HOMOZYGOUS_LOSS_CODE};
    public static final String[] LABELS = new String[]{"High Copy Gain", "CN Gain", "Unchanged", "CN Loss",
            "Homozygous Copy Loss"};

    /**
     * Parallel with NM_LABELS. The NM set has no high-gain or homozygous-loss state.
     */
    private static final int[] NM_CODES = new int[]{CN_GAIN_CODE, UNCHANGED_CODE, CN_LOSS_CODE};
    private static final String[] NM_LABELS = new String[]{"Methylated", "Normal", "Unmethylated"};

    /**
     * Finds the code's position in the code array and returns the label at that position. For
     * example, code -1 is index 3 of CODES, giving "CN Loss", and index 2 of NM_CODES, giving
     * "Unmethylated".
     */
    public static String getLabel(int code) {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? NM_LABELS[ArrayUtils.indexOfInt(NM_CODES, code)]
                : LABELS[ArrayUtils.indexOfInt(CODES, code)];
    }

    /**
     * Under NM only code 1 counts as a gain; otherwise codes 1 and 2 both do.
     */
    public static boolean isGain(int code) {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? code == CnvStates.CN_GAIN_CODE
                : (code == CnvStates.HIGH_GAIN_CODE || code == CnvStates.CN_GAIN_CODE);
    }

    /**
     * Returns "Methylated" under NM and "CN Gain" otherwise.
     */
    public static String getGainLabel() {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? NM_LABELS[0]
                : LABELS[1];
    }

    public static String getGainShortLabel() {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? NM_LABELS[0]
                : "Gain";
    }

    /**
     * Returns "Unmethylated" under NM and "CN Loss" otherwise.
     */
    public static String getLossLabel() {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? NM_LABELS[2]
                : LABELS[3];
    }

    public static String getLossShortLabel() {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? NM_LABELS[2]
                : "Loss";
    }

    public static String getUnchangedLabel() {
        return "NM".equals(ProductInfo.getDistributionStatic())
                ? "Normal"
                : "Unchanged";
    }

    /**
     * With modern set, maps each state label to its code and leaves out the unchanged state. Under
     * NM, only the gain and loss labels are added. Existing entries with the same label are
     * overwritten.
     */
    public static void fillCodeMap(Map<String, Integer> codeMap, boolean modern) {
        if (modern) {
            if (!"NM".equals(ProductInfo.getDistributionStatic())) {
                codeMap.put(getLabel(HIGH_GAIN_CODE), HIGH_GAIN_CODE);
            }
            codeMap.put(getLabel(CN_GAIN_CODE), CN_GAIN_CODE);
            codeMap.put(getLabel(CN_LOSS_CODE), CN_LOSS_CODE);
            if (!"NM".equals(ProductInfo.getDistributionStatic())) {
                codeMap.put(getLabel(HOMOZYGOUS_LOSS_CODE), HOMOZYGOUS_LOSS_CODE);
            }
        } else {
            // Codes start at 1, in label order
            for (int i = 0; i < MutationType.getLabels().length; i++) {
                codeMap.put(MutationType.getLabels()[i], i + 1);
            }
        }
    }
}
