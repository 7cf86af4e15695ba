/*
 * Interface for a comparison's two maps of nested per-key double arrays, its names, a
 * sequence-variant flag and its profile.
 */
package bd.nexus.ui.comparison;

import java.util.Map;

public interface ComparisonData {

	public boolean hasSeqVariantData();

	public String getFirstName();

	public String baseName();

	public Map<String, Map<String, double[]>> getFirstValues();

	public Map<String, Map<String, double[]>> getSecondValues();

	public ProfileComparison getProfile();

}
