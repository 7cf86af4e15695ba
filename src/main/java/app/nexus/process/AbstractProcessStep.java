/*
 * Collects a process step's error messages in one list, routing the config reader's addError and
 * addErrors into it and exposing it through getErrors; also builds the message for an invalid file
 * descriptor.
 */
package app.nexus.process;

import bd.bratetix.process.ProcessConfigReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractProcessStep extends ProcessConfigReader implements AnalysisProcess {

	List<String> messages = new ArrayList<String>();

	public static String fileDescriptorError(String dataType, String desc, Map<String,String> meta) {
		String msg;
		// A non-empty File1 entry means a multifile descriptor was given; otherwise the File field
		// is missing.
		if (meta.get("File1") != null && meta.get("File1").length() > 0) {
			msg = desc + ": '" + dataType + "' data type doesn't support a multifile descriptor.";
		} else {
			msg = desc + ": Descriptor doesn't specify File field.";
		}
		return msg;
	}

	@Override
	public List<String> getErrors() {
		return messages;
	}

	@Override
	protected void addError(String error) {
		messages.add(error);
	}

	@Override
	protected void addErrors(List<String> errors) {
		messages.addAll(errors);
	}

}
