/*
 * Opens a recent project whose folder path is stored as the "project" client property of the
 * button that fired the action. Events from other sources are ignored.
 */
package bd.nexus.ui.action;

import app.framework.UpdateSettings;
import app.nexus.ui.NewProjectPanel;
import app.ui.ApplicationUi;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class OpenProjectAction extends AbstractAction
{
	public OpenProjectAction()
	{
		super();
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if ( evt.getSource() instanceof AbstractButton)
		{
            System.out.println( "Open project: " + ((AbstractButton)evt.getSource()).getText());
            
            String projectLoc = (String)((AbstractButton)evt.getSource()).getClientProperty("project");
            File projectFile = new File(projectLoc);
            
            // A missing folder is dropped from the recent-project list and reported instead of
            // opened.
            if ( !projectFile.exists())
            {
            	UpdateSettings.removeRecentProject(projectLoc);
    			ApplicationUi.getInstance().showError("Unable to locate project " + projectLoc);
            }
            else
            	NewProjectPanel.openProjectFolder(projectFile);
		}
	}
}
