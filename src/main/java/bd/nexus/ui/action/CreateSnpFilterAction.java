/*
 * Lets the user pick a .bed file from the customtracks folder of the current organism directory,
 * then imports it through the current BuildSource in a background task. actionPerformed stores the
 * chosen path in a field before starting the task, and the task reads it from there.
 */
package bd.nexus.ui.action;

import bd.nexus.action.BaseAction;
import nexus.data.BuildSource;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;
import app.util.AppException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class CreateSnpFilterAction extends BaseAction 
{
	private String filePath;
	
	public CreateSnpFilterAction()
	{
		super("Create SNP binary filter file");
	}

	@Override
	protected boolean isApplicable() 
	{
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent evt) 
	{
		File rootFolder = BuildSource.getCurrentInstance().getOrganismDir();
		File folder = new File(rootFolder, "customtracks");
		
		JFileChooser chooser = new JFileChooser(folder);
		chooser.setDialogTitle("Select file for converting");
		FileFilter fileFilter = new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return "bed files (.bed)";
			}

			@Override
			public boolean accept(File f)
			{
				// Directories are accepted so the user can browse, and the extension test ignores
				// case.
				return f != null && (f.getName().toLowerCase().endsWith(".bed") || f.isDirectory());
			}
		};
		chooser.setFileFilter(fileFilter);
		
		final JFrame frame = new JFrame();
		int retValue = chooser.showOpenDialog(frame);
		// Cancelling or closing the dialog ends the action without starting a task.
		if (retValue != JFileChooser.APPROVE_OPTION)
		{
			return;
		}

		filePath = chooser.getSelectedFile().getPath();

		BackgroundTask<Boolean, Object> task = new BackgroundTask<Boolean, Object>()
		{
			@Override
			protected Boolean doWork(final ProgressHandler ph)
			{
				try
				{
					return convertFile(ph);
				}
				catch (IOException e)
				{
					// doWork cannot throw the checked IOException, so it is wrapped in the
					// unchecked AppException.
					throw new AppException(e);
				}
			}

			private Boolean convertFile(ProgressHandler ph) throws IOException
			{
				BuildSource buildSource = BuildSource.getCurrentInstance();
				buildSource.importFile(filePath, ph);
				
				// A cancelled import reports false and leaves progress unset.
				if (ph.isCancelled())
				{
					return false;
				}
				
				ph.setProgress(1);
				return true;
			}

			@Override
			protected void onFinished(boolean success)
			{
			}
		};
		task.execute(true);
	}
}
