/*
 * Smoothing modes that show their label through toString; fromName matches the constant name, not
 * the label, and gives CLASSIC for unknown or null names.
 */
package nexus.ui.options;

public enum SmoothingMode {
	CLASSIC("Classic"),

	DYNAMIC_MEDIAN("Dynamic Smoothing");

	private final String label;

	private SmoothingMode(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	public static SmoothingMode fromName(String name) {
		SmoothingMode result = CLASSIC;
		for (SmoothingMode value : SmoothingMode.values()) {
			if (value.name().equals(name)) {
				result = value;
				break;
			}
		}
		return result;
	}
}
