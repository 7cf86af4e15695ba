/*
 * Runs processSample on each store in list order, handing each one a slice of the progress range,
 * and afterwards applies the subclass's operation once across all stores if that operation
 * requires groups. With such an operation, the samples share the first half of the range and the
 * operation gets the second half. For example, 4 stores get 0.125 each and the operation runs from
 * 0.5 to 1.0. Without one, each store gets 1/n.
 */
package bd.norvitia.process;

import bd.bratetix.process.ProcessConfigReader;
import app.norvitia.ArrayStore;
import app.norvitia.ProbeFilter;
import app.norvitia.ArrayType;
import bd.norvitia.operations.Operation;
import app.ui.InputField;
import app.ui.SubProgress;

import java.util.List;
import java.util.Map;

public abstract class MultiSampleProcess
        extends ProcessConfigReader
        implements SampleProcessor {

    protected void recordSamples(ArrayType manufArrayType, String[] manufSampleIds) {
        ProbeFilter.getInstance().checkAnnotations(manufArrayType, manufSampleIds);
    }

    @Override
    public void processAll(List<ArrayStore> stores, InputField x) {
        Operation operation = getOperation();
        // An operation that does not require groups is dropped, so no cross-store step runs for
        // it.
        if (operation != null && !operation.requiresGroups()) {
            operation = null;
        }

        double alloc = 0;
        if (operation != null) {
            alloc = 1.0 / (2 * stores.size());
        } else {
            alloc = 1.0 / (stores.size());
        }

        int i = 0;
        for (ArrayStore store : stores) {
            // Each sample reports within its own slice starting at i * alloc; after it finishes,
            // overall progress is set to the end of that slice.
            processSample(store.getRawValues(), store, new SubProgress(x, i * alloc, alloc));
            i++;
            x.setValue(i * alloc);
        }

        if (operation != null) {
            operation.applyTo(stores, new SubProgress(x, 0.5, 0.5));
        }

    }

    protected abstract Operation getOperation();

    protected abstract void processSample(Map<String, String> params, ArrayStore s, InputField x);
}
