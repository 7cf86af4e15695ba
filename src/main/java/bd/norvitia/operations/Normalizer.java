/*
 * Joins the generic String[]-keyed normalizer with the Operation contract and adds no members.
 */
package bd.norvitia.operations;

public interface Normalizer extends bd.bratetix.operations.Normalizer<String[]>, Operation
{
}
