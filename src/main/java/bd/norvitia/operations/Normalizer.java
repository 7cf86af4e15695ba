package bd.norvitia.operations;

import bd.bratetix.operations.PairNormalizer;

/**
 * Two-array normalizer keyed by gene names that is also an Operation.
 */
public interface Normalizer extends PairNormalizer<String[]>, Operation
{
}
