package bratetix.settings;

import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.SummaryTransform;
import bd.nexus.operations.Transform;

/**
 * Every instance is named NONE and builds a new SummaryTransform on each call.
 */
public class SettingsStep extends OperationSettingsBase<Transform> {
    public static final java.lang.String NONE = "None";

    public SettingsStep() {
        super(NONE);
    }

    @Override
    public Transform createOperation() {
        return new SummaryTransform();
    }
}
