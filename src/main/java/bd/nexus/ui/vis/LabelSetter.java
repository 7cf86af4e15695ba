package bd.nexus.ui.vis;

/**
 * a small interface for elements whose view can be restricted
 * to a single chromosome.
 */
public interface LabelSetter {
	/**
	 * restrict rendered view to one chromosome.
	 * Set the chrom label to render results only for that chrom.
	 * Call with a null argument to clear.
	 * @param chrom
	 */
	void setLabel(String chrom);
}
