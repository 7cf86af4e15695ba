/*
 * Builds lists of project ids for queries from the session's projects, narrowed by the saved
 * sample filter options. A project is kept only if at least one of its comma-separated platforms
 * is not filtered out and its sample count lies within the minimum and maximum, where 0 means no
 * limit. The public list keeps projects in the "Public" group. The full list keeps projects the
 * user owns or that share a group with the user.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.framework.ProductInfo;
import app.util.UserInputException;
import bd.net.Group;
import bd.net.cn.DBProjectWithInfoAndFactor;
import nexus.ui.options.OptionsManager;
import nexus.ui.options.SampleFilterOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectQueries 
{
	/**
	 * Visible and owned projects are appended into one list before the group and owner check.
	 */
	public static List<String> getAllProjectIds( DomainSession session ) throws IOException, UserInputException
	{
		List<DBProjectWithInfoAndFactor> list = session.listVisibleProjects();
		list.addAll( session.ownedProjects() );
		return filterByGroupAccess( list, session );
	}
	
	public static List<String> getPublicProjectIds( DomainSession session ) throws IOException, UserInputException
	{
		List<DBProjectWithInfoAndFactor> list = session.listVisibleProjects();
		
		List<DBProjectWithInfoAndFactor> resultList = new ArrayList<DBProjectWithInfoAndFactor>();
		for( DBProjectWithInfoAndFactor pp : list )
		{
			// Only projects whose group list holds "Public" are considered.
			if( pp.info.groups.contains( "Public" ) )
				resultList.add( pp );
		}
		
		SampleFilterOptions filterOptions = OptionsManager.getInstance().getSampleFilterOptions();
		List<String> groups = filterOptions.getFilteredOutGroups();
		List<String> platforms = filterOptions.getFilteredOutPlatforms();
		int maxSamples = filterOptions.getMaxSamples();
		int minSamples = filterOptions.getMinSamples();
		
		// Filtering out the "Public" group removes every public project, so the result is empty.
		if( groups.contains("Public") )
			return Collections.emptyList();
		
		List<String> result = new ArrayList<String>();
		for( DBProjectWithInfoAndFactor pf : resultList )
		{
			// The sample count test does not depend on the platform, so a project passes if any
			// one platform is not filtered out and its count is in range. For example, with min
			// 10, max 0 and 5 samples, the project is dropped.
			String[] projectPlatforms = pf.project.properties.get("platforms").split(",");
			
			PLATFORMS:
			for ( String p : projectPlatforms )
			{
				if( platforms.contains(p) )
					continue PLATFORMS;
			
				if( maxSamples == 0 || (pf.project.sampleCount <= maxSamples ) )
				{
					if( minSamples == 0 || (pf.project.sampleCount >= minSamples ) )
					{
						result.add( pf.project.id );
						// Stops at the first passing platform so each project id is added at most
						// once.
						break PLATFORMS;
					}	
				}
			}
		}
		
		return result;
	}

	/**
	 * A project passes the group check through a group the user belongs to that is not filtered
	 * out.
	 */
	private static List<String> filterByGroupAccess( List<DBProjectWithInfoAndFactor> list, DomainSession session )
			throws IOException, UserInputException
	{
		List<String> result = new ArrayList<String>();
		SampleFilterOptions filterOptions = OptionsManager.getInstance().getSampleFilterOptions();
		List<Group> groups = session.listMemberGroups();
		
		ArrayList<String> accessList = new ArrayList<String>( groups.size() + 1 );
		for( Group group : groups ) 
			accessList.add( group.name );
		
		List<String> platforms = filterOptions.getFilteredOutPlatforms();
		List<String> myFilteredGroups = filterOptions.getFilteredOutGroups();
		int maxSamples = filterOptions.getMaxSamples();
		int minSamples = filterOptions.getMinSamples();
		
		String myUserName = session.getUserName();
		
		for( DBProjectWithInfoAndFactor pp : list )
		{
			boolean allowedByGroup = false;
			for( String groupName : pp.info.groups ) 
			{
				if( accessList.contains( groupName ) && ! myFilteredGroups.contains( groupName ) )
				{
					allowedByGroup = true;
					break;
				}
			}
			
			// An owner's project skips the group check but still meets the platform and sample
			// count limits.
			if( allowedByGroup || pp.info.owner.equals( myUserName ) )
			{
				String[] projectPlatforms = pp.project.properties.get("platforms").split(",");
				PLATFORMS:
				for ( String p : projectPlatforms )
				{
					if( platforms.contains(p) )
						continue PLATFORMS;
				
					if( maxSamples == 0 || (pp.project.sampleCount <= maxSamples ) )
					{
						if( minSamples == 0 || (pp.project.sampleCount >= minSamples ) )
						{
							result.add( pp.project.id );
							break PLATFORMS;
						}	
					}
				}
			}
		}
		
		return result;	
	}

	/**
	 * The message depends on the product code: one version points to the database filter options,
	 * the other to the project selection tab.
	 */
	public static String describeQueryScope()
	{
		if( ProductInfo.getProductCodeStatic().equals("NS") )
			return "This query is based on the \"Filter Out Projects\" settings in the Database Options.\n"+
				"This query cannot be executed because your current settings, filter out all projects.";
		else
			return "This query is based on projects selected in the Nexus DB tab.\n"+
			"But since you have not selected projects in the Nexus DB tab\n"+
			"we are unable to execute this query.";
	}
	
}
