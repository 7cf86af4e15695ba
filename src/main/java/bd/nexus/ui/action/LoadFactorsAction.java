/*
 * Reads a factor table chosen by the user and hands its rows to the project controller as factor
 * values for samples. actionPerformed takes column names from the first row, drops the sample key
 * column and asks whether overlapping factors should be replaced. It then renames columns that
 * clash with the sample table's header names through uniqueFactorName, and rewrites every row
 * under the new names before applying them. The wait cursor set at the start is reset in the
 * finally block on every exit, including the early returns.
 */
package bd.nexus.ui.action;

import app.nexus.ProjectManager;
import app.nexus.NexusJXFrame;
import bd.nexus.action.BaseAction;
import bd.nexus.ProjectController;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.TextUtil;
import app.util.SetUtils;
import app.util.UserInputException;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class LoadFactorsAction extends BaseAction
{
	public LoadFactorsAction()
	{
		super("Load Factors");
	}

	@Override
	protected boolean isApplicable()
	{
        // There must be some samples loaded prior to loading (adding) factors; BaseAction also
        // asks after the project has closed.
        if (ProjectManager.getInstance().getProject() != null && ProjectManager.getInstance().getProject().getSampleCount() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tries factorName_1, factorName_2 and so on, and returns the first candidate that is neither
	 * a key of the file's name map nor an existing project factor. For example, with Age_1 already
	 * a factor, Age yields Age_2.
	 */
	private static String uniqueFactorName(final Map<String, String> fileFactorMap, final Set<String> existingFactorNames, String factorName)
	{
		final int MAX_CHECKS = Integer.MAX_VALUE;
		for (int x = 0; x < MAX_CHECKS; x++)
		{
			final String candidateFactorName = factorName + "_" + Integer.toString(x + 1);
			if (fileFactorMap.get(candidateFactorName) == null && !existingFactorNames.contains(candidateFactorName))
			{
				return candidateFactorName;
			}
		}
		// NOTE: This may never happen.
		throw new AppException("this is impossible");
	}

    /**
     * Loads factors from a file chosen by the user. Reserved column names are renamed.
     */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Choose factor file.
		final Object src = evt.getSource();
		// A source that is not a component gives the chooser a null parent.
		final JComponent comp = src instanceof JComponent ? (JComponent) src : null;
		final File factorFile = FileDialogs.chooseFile(comp, true, "Select factors file");
		if (factorFile == null)
		{
			return;
		}
		try
		{
			final NexusJXFrame frame = NexusJXFrame.currentFrame;
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			final ProjectController dataProvider = ProjectManager.getInstance().getController();

			final Set<String> existingFactorNames = dataProvider.getProject().getFactorNames();
			final List<Map<String, String>> rows = dataProvider.loadFactorFile(factorFile);
			// No rows means there are no column names to read, so nothing is applied.
			if (rows.isEmpty())
			{
				return;
			}
			// Column names come from the first row alone. Only one key column is removed: if
			// Sample is present, a Sample Name column stays and is handled as a factor.
			final Set<String> factorNamesFromFile = new HashSet<String>(rows.get(0).keySet());
			// Check to make sure the Sample-Key is there.
			if (!factorNamesFromFile.remove("Sample") && !factorNamesFromFile.remove("Sample Name"))
			{
                throw new AppException("File must contain a column named 'Sample'" +
                        "or 'Sample Name'");
			}

			boolean replaceData = true;
			final Set<String> intersection = SetUtils.intersection(factorNamesFromFile, existingFactorNames);
			if (intersection.size() > 0)
			{
				// Ask whether the values of the existing factors should be updated.
				final String msg = "<html>File contains already existing factor name(s)."
						+ "<br>Do you want to update the values for samples included in file being loaded?</html>";
				final String intCols = TextUtil.joinObjects(intersection, "\n");
				final String[] choices =
				{ "Yes", "No" };
				int choice = DialogUtils.showOptionDialog(msg, intCols, "Replace Factor Values", choices);
				// Only the first choice, Yes, replaces values; No or closing the dialog keeps the
				// existing values.
				replaceData = (choice == 0);
			}
            // Maps column names from the file to internal factor names.
			final Map<String, String> fileFactorToInternalFactor = new HashMap<String, String>();
			final String[] reservedNames = ProjectSampleTableModel.getHeaderNames();
			for (String factorName : factorNamesFromFile)
			{
				// Any non-reserved name is not changed.
				if (TextUtil.indexOfString(reservedNames, factorName) < 0)
				{
					fileFactorToInternalFactor.put(factorName, factorName);
				}
			}
			// Rename reserved columns.
			boolean reservedColumnDetected = false;
			// This pass runs after all non-reserved names are in the map, so uniqueFactorName
			// treats them as taken and a renamed column cannot collide with another file column.
			for (String factorName : factorNamesFromFile)
			{
				final int index = TextUtil.indexOfString(reservedNames, factorName);
				if (index >= 0)
				{
					reservedColumnDetected = true;
					final String newName = uniqueFactorName(fileFactorToInternalFactor, existingFactorNames, factorName);
					fileFactorToInternalFactor.put(factorName, newName);
				}
			}
			if (reservedColumnDetected)
			{
				String prompt = "<html>File contains reserved column name(s). <br> ";
				prompt += "The names will be changed as follows: <br>";
				// Only reserved names are listed, since every other key maps to itself.
				for (String factorName : fileFactorToInternalFactor.keySet())
				{
					final int index = TextUtil.indexOfString(reservedNames, factorName);
					if (index >= 0)
					{
						prompt += factorName + " -> " + fileFactorToInternalFactor.get(factorName) + "<br>";
					}
				}
				prompt += "</html>";
                JOptionPane.showMessageDialog(null, prompt);
			}

			final List<Map<String, String>> preparedRows = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : rows)
			{
				final Map<String, String> preparedRow = new HashMap<String, String>();
				for (String columnName : row.keySet())
				{
					final String mappedName = fileFactorToInternalFactor.get(columnName);
					// Columns absent from the map, such as the removed sample key, keep their
					// names.
					final String finalName = mappedName == null ? columnName : mappedName;
					preparedRow.put(finalName, row.get(columnName));
				}
				preparedRows.add(preparedRow);
			}
            ProjectManager.getInstance().getController().applyFactorValues(preparedRows, replaceData);
		}
		catch (UserInputException e)
		{
			throw new AppException(e);
		}
		finally
		{
			NexusJXFrame.currentFrame.setCursor(Cursor.getDefaultCursor());
		}
	}
}
