package bd.net;

import app.util.UserInputException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Methods for user, group, project and disk management. It extends Remote because an RMI stub
 * refuses calls to methods declared on an interface that does not.
 */
public interface WriteDomainInterface extends Remote {

    /**
     * Creates a user for the domain.
     * @param username the username
     * @param realname the realname
     * @param password the password
     * @param email the email
     * @param organization the user's organization or an empty string
     * @param virtualDisk the virtual disk associated with that user or an empty string
     * @param auth the authentication
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.
     */
    void addUser(String username, String realname, String password,
            String email, String organization, String virtualDisk, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Creates a user for the domain.
     * @param username the username
     * @param realname the realname
     * @param password the password
     * @param email the email
     * @param virtualDisk the virtual disk associated with that user or an empty string
     * @param auth the authentication
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.
     */
    void addUser(String username, String realname, String password,
            String email, String virtualDisk, Map<String, String> auth)
        throws UserInputException, RemoteException;

    /**
     * Modifies the user record.
     * @param username the username
     * @param realname the realname
     * @param password the password
     * @param email the email
     * @param organization the user's organization or an empty string
     * @param virtualDisk the virtual disk associated with that user or an empty string
     * @param status the status to set for the user.
     * @param auth the authentication
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.
     */
    void editUser(String username, String realname, String password,
            String email, String organization, String virtualDisk, int status, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Modifies the user record.
     * @param username the username
     * @param realname the realname
     * @param password the password
     * @param email the email
     * @param virtualDisk the virtual disk associated with that user or an empty string
     * @param status the status to set for the user.
     * @param auth the authentication
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.
     */
    void editUser(String username, String realname, String password,
            String email, String virtualDisk, int status, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Changes the user's password
     * @param password the new password
     * @param auth the authentication
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void changeUserPassword(String password, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Creates a group consisting of the listed users.
     * @param group the name of the group
     * @param users the usernames contained within the group.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void addGroup(String group, List<String> users, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Creates a group consisting of the listed users.
     * @param group the name of the group
     * @param users the usernames contained within the group.
     * @param organization the organization associated with the group
     * @param status the status to set for the group.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void addGroup(String group, List<String> users, String organization, int status, Map<String, String> auth)
        throws UserInputException, RemoteException;

    /**
     * Creates a group consisting of the listed users.
     * @param group the name of the group
     * @param users the usernames contained within the group.
     * @param organization the organization associated with the group
     * @param status the status to set for the group.
     * @param virtualDisk the virtual disk of the group
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void addGroup(String group, List<String> users, String organization, int status, String virtualDisk, Map<String, String> auth)
        throws UserInputException, RemoteException;

    
    /**
     * Adds users into the group.
     * @param group the name of the group
     * @param users the list of users.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void addGroupUsers(String group, List<String> users, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Adds the users into (or removes users from) the group depending on
     * the parameter value of add.
     * @param group the name of the group
     * @param users the list of users.
     * @param add if true are added, otherwise removed
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException throw when there is a remoting error.
     */

    void addGroupUsers(String group, List<String> users, boolean add, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Removes users from the group.
     * @param group the name of the group
     * @param users the list of users.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void removeGroupUsers(String group, List<String> users, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * 
     * Adds and removes users from the group.
     * @param group the name of the group
     * @param addedUsers list of added users
     * @param removedUsers list of removed users
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */

    void modifyGroupUsers(String group, List<String> addedUsers, List<String> removedUsers, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * 
     * Adds and removes users from the group.
     * @param group the name of the group
     * @param organization the organization associated with the group
     * @param addedUsers list of added users
     * @param removedUsers list of removed users
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    
    void modifyGroupUsers(String group, String organization, List<String> addedUsers, List<String> removedUsers, Map<String, String> auth)
        throws UserInputException,RemoteException; 
    
    /**
     * 
     * Adds and removes users from the group.
     * @param group the name of the group
     * @param organization the organization associated with the group
     * @param virtualDisk the virtual disk of the group
     * @param addedUsers list of added users
     * @param removedUsers list of removed users
     * @param auth the authentication.
     * @throws UserInputException thrown when inputted data from user is invalid.
     * @throws RemoteException thrown when there is a remoting error.  
     */
    
    void modifyGroupUsers(String group, String organization, String virtualDisk, List<String> addedUsers, List<String> removedUsers, Map<String, String> auth)
        throws UserInputException,RemoteException; 

    /**
     * Asks for access to the groups.
     * @param groups the list of groups requested.
     * @param auth the authentication.
     * @return a message about the request
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */

    String requestGroupAccess(List<String> groups, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Declines access to the group.
     * @param group the group which is declining the request.
     * @param reason the reason.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void declineGroupAccess(String group, List<String> reason, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Deletes the list of projects.
     * @param projects the list of projects.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void deleteProjects(List<String> projects, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Gets a list projects owned by the caller.
     * 
     * @param auth Map a map containing the username and password credentials.
     * @return List<Map<String,Object>> A list of maps describing the projects.
     * @throws UserInputException thrown when inputted data from user is invalid.
     * @throws RemoteException thrown when there is a remoting error.
     */
    List<Map<String,Object>> ownedProjects(Map<String,String> auth) 
    throws UserInputException, RemoteException;
    
    /**
     * Gets a list projects visible to the caller.
     * 
     * @param auth Map a map containing the username and password credentials.
     * @return List<Map<String,Object>> A list of maps describing the projects.
     * @throws UserInputException thrown when inputted data from user is invalid.
     * @throws RemoteException thrown when there is a remoting error.
     */
    List<Map<String,Object>> visibleProjects(Map<String,String> auth) 
    throws UserInputException, RemoteException;
    
    /**
     * Adds and removes groups from the projects.
     * @param projects the name of the projects
     * @param newGroups list of added groups
     * @param oldGroups list of removed groups
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */

    void updateProjectGroups(List<String> projects, List<String> newGroups, List<String> oldGroups, Map<String, String> auth)
        throws UserInputException, RemoteException;
    
    /**
     * Adds and removes groups from the projects.
     * @param projects the name of the projects
     * @param newGroups list of added groups
     * @param oldGroups list of removed groups
     * @param ownerGroups list of owner groups
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void updateProjectGroups(
            List<String> projects,
            List<String> newGroups,
            List<String> oldGroups,
            List<String> ownerGroups,
            Map<String,String> auth)
        throws UserInputException, RemoteException;

    
    /**
     * Adds a virtual disk to the domain.
     * @param virtualDisk the virtual disk as a map.
     * @param auth the authentication.
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void addVirtualDisk(Map virtualDisk, Map<String,String> auth) 
          throws UserInputException, RemoteException;
    
    /**
     * Edits a virtual disk.
     * 
     * @param vDiskName String virtual disk name.
     * @param vdiskQuota long quota.
     * @param vdiskNotes String notes.
     * @param auth the authentication.
     * 
     * @throws app.util.UserInputException thrown when inputted data from user is invalid.
     * @throws java.rmi.RemoteException thrown when there is a remoting error.  
     */
    void editVirtualDisk(String vDiskName, long vdiskQuota, String vdiskNotes, Map<String,String> auth) 
          throws UserInputException, RemoteException;

    /**
     * Checks whether a project upload is in progress.
     * @param pageUrl String the page url.
     * @param auth Map the authentication.
     * @return whether an upload is in progress.
     * @throws RemoteException thrown when there is a remoting error. 
     * @throws UserInputException thrown when inputted data is invalid.
     */
    boolean projectUploadInProgress(String pageUrl, Map<String,String> auth) throws RemoteException, UserInputException;

    /**
     * Registers an account.
     * @param auth the authentication
     * @return whether the account was registered.
     * @throws UserInputException thrown when inputted data is invalid.
     * @throws RemoteException thrown when there is a remoting error. 
     */

    boolean registerAccount(Map<String,String> auth) throws RemoteException, UserInputException;
    
    /**
     * Resets the user's account password.
     * @param username username
     * @return returns true if user's password is reset
     * @throws UserInputException thrown when inputted data is invalid.
     * @throws RemoteException thrown when there is a remoting error. 
     */
    boolean resetPassword(String username) throws RemoteException, UserInputException;
    
    /**
    * Recomputes the used space in the virtual disk.
    * @param auth the authentication
    * @throws UserInputException thrown when inputted data is invalid.
    * @throws RemoteException thrown when there is a remoting error. 
    */
    void recomputeVirtualDiskSpace(Map<String,String> auth) throws RemoteException, UserInputException;
    
    /**
     * Gets a random password.
     * @param args a map containing a list of parameters.
     * @return String the random string.
     * @throws RemoteException thrown when there is a remoting error.
     * @throws UserInputException thrown when inputted data from user is invalid.
     */
    String getRandomPassword(Map<String, String> args) throws RemoteException, UserInputException;
    
    /**
     * User accepted the Terms of Service.
     * @param args a map containing a list of parameters.
     * @throws RemoteException thrown when there is a remoting error.
     * @throws UserInputException thrown when inputted data from user is invalid.
     */
    void tosAccepted(Map<String, String> args) throws RemoteException, UserInputException;
}
