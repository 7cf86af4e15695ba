/*
 * String names of the commands exchanged with the server. Several must match the type strings
 * returned by message classes, for example ADD_GROUP equals addGroup and LIST_SAMPLES is the type
 * used by the ListSamplesMessage decoder.
 */
package app.net.group.messages;

public final class ApiCommands {

    public static final String UPLOAD_CN_PROJECT = "uploadCNProject";
    public static final String GET_SAMPLES = "getSamples";
    public static final String QUERY = "query";
    public static final String LIST_SAMPLES = "listSamples";
    public static final String LIST_USERS = "listUsers";
    public static final String ADD_USER = "addUser";
    public static final String LIST_GROUPS = "listGroups";
    public static final String ADD_GROUP = "addGroup";
    public static final String ADD_GROUP_USERS = "addGroupUsers";
    public static final String UPDATE_PROJECT_GROUPS = "updateProjectGroups";
    public static final String OWNED_PROJECTS = "ownedProjects";
    public static final String MEMBER_GROUPS = "memberGroups";
    public static final String DELETE_PROJECTS = "deleteProjects";
}
