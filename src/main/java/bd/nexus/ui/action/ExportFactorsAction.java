/*
 * The action is enabled only while a project with samples is open. When used, it asks for a save
 * file and builds one string map per sample, keyed by column name. It then passes the maps and the
 * column order to TsvWriter. Choosing no file ends the action without writing, and a failed write
 * becomes an AppException carrying the path and the I/O message.
 */
package bd.nexus.ui.action;

import app.io.TsvWriter;
import app.nexus.ProjectManager;
import app.ui.FileDialogs;
import app.util.AppException;
import bd.nexus.action.BaseAction;
import nexus.data.Project;
import nexus.data.Sample;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the factors of the project's samples to a tab-delimited text file: a "Sample" column
 * with the sample names, then one column per factor in name order. Load Factors reads such a
 * file back.
 */
public class ExportFactorsAction extends BaseAction
{
	public ExportFactorsAction()
	{
		super("Export Factors");
	}

	@Override
	protected boolean isApplicable()
	{
		Project project = ProjectManager.getInstance().getProject();
		return project != null && !project.getSamples().isEmpty();
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		final Object src = evt.getSource();
		// The file dialog's parent is the event source when that is a component, else null.
		final Component parent = src instanceof Component ? (Component) src : null;
		final File target = FileDialogs.chooseSaveFile(parent, "factors.txt", "txt", FileDialogs.TEXT_FILTER);
		if (target == null)
		{
			return;
		}
		final Project project = ProjectManager.getInstance().getProject();
		// Columns follow this set's iteration order, and every row is filled from the same set, so
		// row keys always match the header.
		final Set<String> factorNames = project.getFactorNames();
		// One extra slot holds the Sample column, so 3 factors give 4 columns.
		final String[] columns = new String[factorNames.size() + 1];
		columns[0] = "Sample";
		int c = 1;
		for (String name : factorNames)
		{
			columns[c++] = name;
		}
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Sample sample : project.getSamples())
		{
			final Map<String, String> row = new HashMap<String, String>();
			row.put("Sample", sample.getName());
			for (String name : factorNames)
			{
				// A sample without a value for the factor gets an empty field.
				final String value = sample.getAttribute(name);
				row.put(name, value == null ? "" : value);
			}
			rows.add(row);
		}
		try
		{
			TsvWriter.writeFile(target, rows, columns);
		}
		catch (IOException e)
		{
			// actionPerformed cannot throw the checked IOException, so it is rethrown as the
			// unchecked AppException.
			throw new AppException("Unable to write " + target.getPath() + ": " + e.getMessage());
		}
	}
}
