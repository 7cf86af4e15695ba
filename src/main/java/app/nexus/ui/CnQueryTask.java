package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.SegmentBuilder;
import genome.model.SegmentSet;
import app.client.DomainSession;
import app.client.ui.SampleCallAggregator;
import app.client.ui.UserTabs;
import app.framework.ProductInfo;
import bd.net.User;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBSample;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import nexus.data.Project;
import nexus.ui.db.ProjectQueries;
import nexus.ui.db.ProjectsPanel;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Background task for doing CN and segmentation queries. Shows the results in a new window when
 * finished.
 */
public class CnQueryTask extends BackgroundTask<SampleAndProjectListResponse, Object> {

	private User user;

	private String queryName;

	private int sampleTotal;

	private String filterName;

	private GenomicRange filter;

	private Map<DBProject, Map<String, double[]>> projectResults;

	private List<SegmentSet> chartData;

	private SampleCallAggregator aggregator;

	public CnQueryTask(Window owner, User user, String queryName, boolean b) {
		super(owner, false);
		this.user = user;
		this.queryName = queryName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void setFilter(GenomicRange filter) {
		this.filter = filter;
	}

	@Override
	protected SampleAndProjectListResponse doWork(ProgressHandler progress) {
		try {
			DomainSession session = DomainSession.forUser(user);

			// Find the project IDs for accessible and public projects; fail if there are none.
			List<String> projectIds;
			List<String> publicProjectIds;
			// The product code decides which query source lists the private and public projects.
			if (ProductInfo.isProductCode("NS")) {
				// first get all the project IDs that are accessible
				projectIds = ProjectQueries.getAllProjectIds(session);
				// then the public project IDs
				publicProjectIds = ProjectQueries.getPublicProjectIds(session);
			} else {
				projectIds = ProjectsPanel.listProjectNames(session, false);
				publicProjectIds = ProjectsPanel.listProjectNames(session, true);
			}
			// This throws only when both lists are empty, so at least one CN query always runs
			// below.
			if (projectIds.isEmpty() && publicProjectIds.isEmpty()) {
				throw new AppException(ProjectQueries.describeQueryScope());
			}

			// CN search on the samples of the private and public projects
			SampleAndProjectListResponse privateProjectResult = null;
			if (!projectIds.isEmpty()) {
				privateProjectResult = session.queryCn(Project.getCurrent().getOrganism(),
						queryName, projectIds, false);
			}
			// if there are public projects, do a sample search over those samples too
			SampleAndProjectListResponse publicProjectResult = null;
			if (!publicProjectIds.isEmpty()) {
				publicProjectResult = session.queryCn(Project.getCurrent().getOrganism(),
						queryName, publicProjectIds, true);
			}
			// The total counts all samples for the organism, not only the matching ones.
			sampleTotal = session.countVisibleSamples(Project.getCurrent().getOrganism(), false);
			// aggregate the results if both searches found some
			SampleAndProjectListResponse result = null;
			// Results are merged only when both searches ran. Otherwise the single result is used
			// as is.
			if (privateProjectResult != null && publicProjectResult != null) {
				result = SampleAndProjectListResponse.add(privateProjectResult,
						publicProjectResult);
			} else if (privateProjectResult != null) {
				result = privateProjectResult;
			} else if (publicProjectResult != null) {
				result = publicProjectResult;
			}

			List<DBProjectAndInfo> projects = result.projects();

			/* User-defined segmentation query */
			// only execute if there are projects and a filter is set
			if (projects.size() > 0 && filter != null) {

				List<DBSample> samples = result.samples();
				Map<String, String> sampleNames = new HashMap<String, String>();
				Map<String, String> sampleProjects = new HashMap<String, String>();
				for (DBSample s : samples) {
					sampleNames.put(s.id, s.properties.get("Name"));
				}

				// The initial capacity is twice the project count.
				projectResults = new HashMap<DBProject, Map<String, double[]>>(2 * projects.size());
				Map<String, double[]> allUserResults = new HashMap<String, double[]>();

				for (DBProjectAndInfo pj : projects) {
					DBProject project = pj.project;
					ArrayList<String> sampleIds = new ArrayList<String>();
					for (DBSample sample : samples) {
						// A sample belongs to a project when its ID starts with the project ID and "_".
						if (sample.id.startsWith(project.id + "_")) {
							sampleIds.add(sample.id);
							sampleProjects.put(sample.id, project.properties.get("projectname"));
						}
					}

					// compute the segmentation chart data
					Map<String, double[]> segmentCalls = session.getCallsForSamples(sampleIds,
							filterName, filter.getChromosomeName(), filter.getStart(),
							filter.getEnd());

					projectResults.put(project, segmentCalls);

					// Calls from a later project replace earlier ones for the same sample ID.
					allUserResults.putAll(segmentCalls);

					// compile the segmentation results into a list of segment sets
					chartData = new ArrayList<SegmentSet>(projects.size());
					for (DBProject key : projectResults.keySet()) {
						SegmentBuilder builder = new SegmentBuilder(
								key.properties.get("projectname"), projectResults.get(key).values());
						chartData.add(builder.toSegments());
					}

					// The aggregator is also recreated on each pass. Only the one built from all
					// accumulated results is kept.
					aggregator = new SampleCallAggregator(allUserResults, sampleNames, sampleProjects);
					aggregator.compute(session, filterName, filter.getChromosomeName());
				}
			}

			return result;
		} catch (IOException e) {
			// I/O and user input errors are both rethrown as AppException.
			throw new AppException(e);
		} catch (UserInputException e) {
			throw new AppException(e);
		}
	}

	@Override
	protected void onFinished(boolean success) {
		// This runs whatever the success flag is. projectResults, aggregator and chartData stay
		// null when no filter is set or no projects are found.
		final SampleAndProjectListResponse result = getResult();
		// The results window is built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UserTabs results = new UserTabs(result, sampleTotal, queryName, filterName, filter,
						projectResults, aggregator, chartData);
				Window resultsDialog = results.showInDialog(getOwner(), "Results of " + queryName);
				resultsDialog.setVisible(true);
			}
		});
	}

}
