/*
 * Holds a project's owner, group lists, replaced project, submission time and total size, and
 * converts them to and from a flat map of strings. Group lists are kept as comma-joined text, the
 * size as a decimal string, and the submission time as a GMT date string that getSubmissionDate
 * parses.
 */
package bd.net.cn;

import app.util.TextUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * DBInfo for just a project.
 * 
 */

public class DBProjectInfo {
	
	public static final String OWNER = "project-owner";
	
	private static final String GROUPS = "groups";
	
	private static final String VISIBLE_ONLY = "visible-only-groups";
	
	private static final String REPLACING_PROJECT = "replacing";
	
	private static final String DATE = "date";
	
    private static final String GMT = "GMT";
    
    private static final String TOTAL_SIZE = "total-size";

	
	public final String owner;
	
	public final List<String> groups;
	
	public final List<String> visibleOnlyGroups;
	
	private String gmTimeString;
	
	/**
	 * The project to replace, or null.
	 */
	public final String replacingProjectId;
	
	
	/**
	 * The total size.
	 */
	public final long totalSize;

	/**
	 * Shorthand for no replaced project, a size of zero and an empty visible-only group list.
	 */
	public DBProjectInfo(String owner, List<String> groups) {
		this(owner, groups, null, 0);
	}
	
	public DBProjectInfo(String owner, List<String> groups,
	        String replacingProjectId, long totalSize) {
	    this(owner, groups, new ArrayList<String>(), replacingProjectId, totalSize);
	}

	/**
	 * The lists are kept as passed. The date string starts empty until setSubmissionUniversalDate
	 * is called.
	 */
	public DBProjectInfo(String owner, List<String> groups, List<String> visibleOnlyGroups,
			String replacingProjectId, long totalSize) {
		this.owner = owner;
		this.groups = groups;
		this.replacingProjectId = replacingProjectId;
		this.gmTimeString = "";
		this.totalSize = totalSize;
		this.visibleOnlyGroups = visibleOnlyGroups;
	}

	public DBProjectInfo(Map<String, Object> map) {
		owner = (String)map.get(OWNER);
		
		// Splitting empty text yields one empty group ("" gives [""]), while a missing key gives
		// an empty list. Lists from Arrays.asList are fixed-size.
		String str = (String)map.get(GROUPS);
		
		if (str != null) {
			String[] parts = str.split(",");
			groups = Arrays.asList(parts);
		}
		else {
			groups = Collections.emptyList();
		}
		
		gmTimeString = (String)map.get(DATE);
		
		replacingProjectId = (String)map.get(REPLACING_PROJECT);
	
		// A size that is present but is not a decimal long makes Long.parseLong throw
		// NumberFormatException.
		String tss = (String)map.get(TOTAL_SIZE);
		if (tss != null) {
	        totalSize = Long.parseLong(tss);
		}
		else {
		    totalSize = 0L;
		}

		String visibileOnlyString = (String)map.get(VISIBLE_ONLY);
		if(visibileOnlyString != null) {
			String[] parts = visibileOnlyString.split(",");
			visibleOnlyGroups = Arrays.asList(parts);
		}
		else {
			visibleOnlyGroups = Collections.emptyList();
		}

	}

	/**
	 * Matches only an exact, case-sensitive "Public" entry.
	 */
	public boolean isPublic() {
		return groups.contains("Public");
	}

	public void setSubmissionUniversalDate(String gmString) {
	    gmTimeString = gmString;
	}

	public String getSubmissionUniversalDate() {
	    return gmTimeString;
	}

    /**
     * Parses with the default locale's short date-time format in GMT. A null string gives the
     * epoch. An unparsable string, including the empty one new instances start with, gives
     * Date(Long.MAX_VALUE), the latest possible date.
     */
    public Date getSubmissionDate(){
        DateFormat format = DateFormat.getInstance();
        format.setTimeZone(TimeZone.getTimeZone(GMT));
        
        try {
            return(((null != gmTimeString)? format.parse(gmTimeString): new Date(0))); }
        catch(ParseException pEx) {
            return(new Date(Long.MAX_VALUE)); }
    }
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(OWNER, owner);
		map.put(GROUPS, TextUtil.joinObjects(groups, ","));
		
		// Optional keys are written only when they hold a value, so the map constructor's null
		// checks bring back an empty list and a null replacement.
		if(!visibleOnlyGroups.isEmpty()) {
			map.put(VISIBLE_ONLY, TextUtil.joinObjects(visibleOnlyGroups, ","));
		}
		
		if (replacingProjectId != null) {
			map.put(REPLACING_PROJECT, replacingProjectId);
		}

		map.put(DATE, gmTimeString);

	    map.put(TOTAL_SIZE, Long.toString(this.totalSize));
	    
		return map;
	}
}
