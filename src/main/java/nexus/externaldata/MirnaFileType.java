/*
 * An external-data type for miRNA built on the build source's miRNA symbols. Both entry factories
 * tag each entry with the "mirna" folder key. It offers no comparison table and is not editable.
 * checkValid throws when the type is not ready.
 */
package nexus.externaldata;

import app.io.DataDirectory;
import nexus.data.BuildSource;
import app.util.AppException;

import java.io.File;
import java.util.List;

import javax.swing.table.TableModel;

class MirnaFileType extends AbstractExternalData
{
	/**
	 * Shared by both createEntry overloads, so entries made from a name or from a directory are
	 * stored alike.
	 */
	private static final String FOLDER_KEY = "mirna";

	public MirnaFileType(File path, BuildSource buildSource)
	{
		super("miRNA", path, buildSource.getMirnas());
	}

	@Override
	protected ExternalDataSet createEntry(String name, File path)
	{
		return new ExternalDataSet(name, path, FOLDER_KEY, getSymbols());
	}

	@Override
	protected ExternalDataSet createEntry(DataDirectory parent)
	{
		return new ExternalDataSet(parent, FOLDER_KEY, getSymbols());
	}

	@Override
	public TableModel tableModelFor(List<String> files)
	{
		// No table model is offered here, so callers must handle null.
		return null;
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public String getDescription()
	{
		return "miRNA";
	}

	@Override
	public void checkValid()
	{
		if (!isReady()) {
			throw new AppException("miRNA's have not been specified. " +
					"Please add file\nmirnas.txt to the directory for the organism");
		}
	}
}
