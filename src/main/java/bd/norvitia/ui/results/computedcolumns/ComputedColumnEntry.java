/*
 * Carries one new computed column: its descriptor and its values, where values[i] belongs to the
 * key names.get(i), so names needs at least as many entries as values.
 */
package bd.norvitia.ui.results.computedcolumns;

import java.util.List;

/**
 * Contains information about a new computed column.
 */
public class ComputedColumnEntry {
	private final ComputedColumn descriptor;
	private final List<String> names;
	private final double[] values;
	
	public ComputedColumnEntry(ComputedColumn descriptor, List<String> names, double[] values) {
		this.descriptor = descriptor;
		this.names = names;
		this.values = values;
	}
	
	public ComputedColumn getDescriptor() {
		return descriptor;
	}
	
	public List<String> getNames() {
		return names;
	}
	
	public double[] getValues() {
		return values;
	}
}
