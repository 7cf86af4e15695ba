/*
 * Operation contract for normalizing one array of values against its gene names.
 */
package bd.norvitia.operations;

import app.util.Pair;

public interface ArrayNormalizer extends Operation
{
	public Pair<String[],double[]> normalize(String[] genes, double[] values);
}
