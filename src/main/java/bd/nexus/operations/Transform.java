/*
 * Adds to summarizing an operation that maps one value pair to another.
 */
package bd.nexus.operations;

import bd.bratetix.operations.Summarizer;
import app.nexus.process.ValuePair;

public interface Transform extends Summarizer {
	ValuePair apply(ValuePair pair);
}
