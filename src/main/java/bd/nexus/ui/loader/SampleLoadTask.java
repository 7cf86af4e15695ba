/*
 * Background task that stores a sample collection in start and then, in doWork, hands it with the
 * progress handler to the project's task launcher to load.
 */
package bd.nexus.ui.loader;

import app.nexus.ProjectManager;
import nexus.data.Sample;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;

import java.util.Collection;

public abstract class SampleLoadTask extends BackgroundTask<Boolean, Sample> {

	private Collection<Sample> samples;
	
	
	public void start(Collection<Sample> samples) {
		this.samples = samples;
		super.execute(true);
	}

	@Override
	protected Boolean doWork(ProgressHandler progressHandler) {
		return ProjectManager.getInstance().getTaskLauncher().loadSamples(samples, progressHandler);
	}

	

}
