/*
 * Holds one client session against a remote domain service. The constructor copies the user's
 * credentials and a numeric build string into a parameter map that goes with every remote call,
 * and reads host, port and the file-transfer choice from ClientSettings. getDomain creates the
 * remote proxy on first use and keeps it; login drops it again when authentication fails, so the
 * next call reconnects. Most public methods forward their arguments plus that map and turn the
 * returned maps into client types. forUser and shutdown manage one shared static instance, and the
 * static helpers open a separate proxy for calls that carry no session.
 */
package app.client;

import app.client.io.FileCopyService;
import app.client.io.S3TransferService;
import app.client.io.TransferService;
import app.client.upload.ProjectUploader;
import app.client.upload.SampleUploader;
import bd.net.AuthenticationException;
import bd.net.DomainInterface;
import bd.net.DownloadableItem;
import bd.net.Group;
import bd.net.ServiceException;
import bd.net.User;
import bd.net.VirtualDisk;
import bd.net.cn.DBProjectWithInfoAndFactor;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.ProjectListResponse;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import nexus.data.BuildSource;
import app.ui.InputField;
import app.util.AppException;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainSession {

    /**
     * Shared session handed out by forUser; shutdown clears it.
     */
    private static DomainSession instance;
    private User currentUser;
    /**
     * Keys domain, user, password and build, sent with every call on the domain proxy;
     * changePassword and editUser update the password entry so later calls carry the new one.
     */
    private Map<String, String> sessionParams;
    private String host;
    private int port;
    /**
     * Chosen once in the constructor from ClientSettings and used by downloadItems and
     * createUploadManager.
     */
    private TransferService fileTransfer;
    /**
     * Null until getDomain first connects, and set back to null by a failed login.
     */
    private DomainInterface remoteDomain;

    public static DomainSession forUser(User user) {
        // A new session replaces the old one when none exists or any of user name, password or
        // domain differs from the stored map; the user's fields must be non-null because equals is
        // called on them.
        if (instance == null || !instance.matchesCredentials(user.getUserName(), user.getPassword(), user.getDomain())) {
            instance= new DomainSession(user);
        }
        return instance;
    }

    public static void shutdown() {

        try {
            // bye is sent only when a proxy was actually created, so a session that never made a
            // remote call just gets cleared.
            if ((instance != null) && (instance.host != null) && (instance.remoteDomain != null)) {
                instance.remoteDomain.bye(instance.sessionParams);
            }
        }
        // A server that is gone is reported by the proxy as AppException; logging out goes on.
        catch( RemoteException | AppException e ) {
            e.printStackTrace();
        }
        finally {
            // Cleared in finally so a failed bye still ends the session and the next forUser
            // builds a new one.
            instance = null;
        }
    }

    public DomainSession( User currentUser ) {
        this.currentUser = currentUser;
        sessionParams = new HashMap<String, String>();
        sessionParams.put("domain", currentUser.getDomain());
        sessionParams.put("user", currentUser.getUserName());
        sessionParams.put("password", currentUser.getPassword());

        // Reads the package's manifest implementation version, which is null when the class is not
        // loaded from a jar that declares one.
        String build = getClass().getPackage().getImplementationVersion();
        if (build == null)
            build = "999999";
        sessionParams.put("build", build);
        // A version that parseInt rejects, such as "1.2", is replaced by the fallback string;
        // "4012" is kept as is.
        String numericBuild;
        try {
            Integer.parseInt(build);
            numericBuild = build;
        }
        catch (RuntimeException exception) {
            numericBuild = "999999";
        }
        // Overwrites the entry put above, so the map only ever holds the numeric form.
        sessionParams.put("build", numericBuild);

        try {
            ClientSettings settings = new ClientSettings();
            settings.load();
            host= settings.getHost();
            port= settings.getPort();
            // isUseFile picks FileCopyService; otherwise transfers go through S3TransferService.
            if (settings.isUseFile())
                fileTransfer= new FileCopyService();
            else
                fileTransfer= new S3TransferService();
        } catch (IOException e) {
            // A settings file that cannot be read makes construction fail unchecked, so forUser
            // returns no session.
            throw new AppException(e);
        }
    }
    
    private DomainInterface getDomain() throws RemoteException, UserInputException {
        // Connects lazily and reuses the proxy; every public remote method goes through here.
        if ( remoteDomain == null ) {
            remoteDomain = connectDomain(sessionParams.get("domain"));
        }
        return remoteDomain;
    }

    private DomainInterface connectDomain( String name) throws RemoteException {
        // The proxy is built for the domain stored in sessionParams, with the host and port read
        // in the constructor.
        return (DomainInterface)RemoteDomainProxy.createProxy(DomainInterface.class, name, host, port);
    }

    public boolean login() throws RemoteException, UserInputException {
        boolean result= getDomain().authenticate(sessionParams);
        // Dropping the proxy after a rejected login forces a fresh connection on the next call.
        if (!result)
            remoteDomain = null;
        return result;
    }

    public boolean isAdminAuthenticated() throws RemoteException, UserInputException {
        return getDomain().authenticateAdmin(sessionParams);
    }

    public void addGroup(String name, List<String> users, String pk, int type)
            throws RemoteException, UserInputException
    {
        getDomain().addGroup(name, users, pk, type, sessionParams);
    }

    public void addGroup( String groupName,
                          List<String> users,
                          String pk, int type,
                          String desc ) throws RemoteException, UserInputException
    {
        getDomain().addGroup( groupName, users, pk, type, desc, sessionParams );
    }

    public void addGroupUsers( String groupName, List<String> users ) throws RemoteException, UserInputException {
        getDomain().addGroupUsers( groupName, users, sessionParams );
    }

    public void addGroupUsers( String groupName, List<String> users, boolean use_connect_admin ) throws RemoteException, UserInputException {
        getDomain().addGroupUsers( groupName, users, use_connect_admin, sessionParams );
    }

    public void removeGroupUsers( String groupName, List<String> users ) throws RemoteException, UserInputException {
        getDomain().removeGroupUsers( groupName, users, sessionParams );
    }

    public void modifyGroupUsers(String groupName,
                                 String desc,
                                 List<String> addUsers,
                                 List<String> removeUsers)
            throws RemoteException, UserInputException
    {
        getDomain().modifyGroupUsers(groupName, desc, addUsers, removeUsers, sessionParams);
    }

    public void modifyGroupUsers( String groupName,
                                  String newName,
                                  String desc,
                                  List<String> addUsers,
                                  List<String> removeUsers ) throws RemoteException, UserInputException
    {
        getDomain().modifyGroupUsers( groupName, newName, desc, addUsers, removeUsers, sessionParams );
    }

    public void addUser( String username,
                         String realname,
                         String organization,
                         String conf_realname,
                         String pass,
                         String email) throws RemoteException, UserInputException
    {
        getDomain().addUser( username, realname, organization, conf_realname, pass, email, sessionParams );
    }

    public void changePassword(String oldPassword,
                               String password1)
            throws RemoteException, UserInputException
    {
        // The old password is checked locally against the stored map before any remote call; null
        // or a mismatch throws AuthenticationException.
        if ((oldPassword == null) || !oldPassword.equals(sessionParams.get("password")))
            throw new AuthenticationException("Old password is not correct");
        getDomain().changeUserPassword(password1, sessionParams);
        // Local credentials change only after the remote call returns, so a failed remote change
        // leaves them as they were.
        currentUser.setPlainTextPassword(password1);
        sessionParams.put("password", password1);
    }

    public void editUser(String username,
                         String realname,
                         String password,
                         String organization,
                         String conf_realname,
                         String email,
                         int status)
            throws RemoteException, UserInputException
    {
        getDomain().editUser(username, realname, password, organization, conf_realname,
                email, status, sessionParams);
        // Stored credentials follow the edit only when the edited account is the session's own and
        // the new password is non-empty; other edits leave them untouched.
        if ((username.equals(sessionParams.get("user")))
                && (password != null)
                && !"".equals(password))
        {
            currentUser.setPlainTextPassword(password);
            sessionParams.put("password", password);
        }
    }

    public void deleteProjects( List<String> pks ) throws RemoteException, UserInputException {
        getDomain().deleteProjects( pks, sessionParams );
    }

    public List<File> downloadItems(List<DownloadableItem> downables, InputField progressSink)
            throws ServiceException
    {
        // Delegates to the transfer service chosen at construction; the result lists the temporary
        // files it wrote.
        return fileTransfer.downloadToTempFiles(downables, progressSink);
    }

    public List<DownloadableItem> getSampleDownloads( List<String> samplepks ) throws RemoteException, UserInputException {
        List<Map> specs= getDomain().requestSamplesDownload( samplepks, sessionParams );
        // Each server map becomes one DownloadableItem, in the same order, so the result has as
        // many entries as the server sent.
        List<DownloadableItem> result= new ArrayList<DownloadableItem>(specs.size());
        for (Map spec: specs) {
            result.add(DownloadableItem.fromMap(spec));
        }
        return result;
    }

    public DownloadableItem getSampleProbeDownload(String calls_id) throws RemoteException, UserInputException {
        return DownloadableItem.fromMap(getDomain().requestSampleProbesDownload(calls_id, sessionParams));
    }

    public boolean ownsProject( String project_pk ) throws RemoteException, UserInputException {
        // Fetches the whole owned-project list on every call and compares ids one by one; with no
        // owned projects the answer is false.
        for ( DBProjectWithInfoAndFactor info: ownedProjects() ) {
            if ( info.project.id.equals( project_pk ) ) {
                return true;
            }
        }
        return false;
    }

    public List<User> listUsers(String projectId)
            throws RemoteException, UserInputException
    {
        List<Map<String,String>> maps= getDomain().listUsers(projectId, sessionParams);
        List<User> result= new ArrayList<User>();
        for (Map<String,String> map: maps) {
            // A missing status becomes 0; a non-numeric one makes parseInt throw
            // NumberFormatException.
            String status = map.get( "status" );  // status is sent as a numeric string
            result.add(new User(map.get("username"),
                    map.get("realname"),
                    null,
                    map.get("email"),
                    map.get("organization"),
                    map.get("virtualdisk"),
                    status == null ? 0 : Integer.parseInt(status)
            ));
        }
        return result;
    }

    public Map<String, Map<String, Object>> listAllGroups() throws RemoteException, UserInputException {
        return getDomain().listAllGroupInfo( sessionParams );
    }

    public List<DBProjectWithInfoAndFactor> ownedProjects() throws RemoteException, UserInputException {
        List<Map<String,Object>> projectMap= getDomain().ownedProjects(sessionParams);
        ProjectListResponse response= new ProjectListResponse(projectMap);
        return response.projects();
    }
    
    public List<DBProjectWithInfoAndFactor> listVisibleProjects() throws RemoteException, UserInputException {
        List<Map<String,Object>> projectMap= getDomain().visibleProjects(sessionParams);
        ProjectListResponse response= new ProjectListResponse(projectMap);
        return response.projects();
    }
    
    public List<User> listUsers() throws RemoteException, UserInputException {
        // The cast picks the one-argument overload, so a null project id is sent to the server.
        return listUsers((String)null);
    }
    
    public List<Group> listMemberGroups() throws RemoteException, UserInputException {
        List<Group> result= new ArrayList<Group>();
        Map<String,Map<String,Object>> maps= getDomain().listMembershipGroups(sessionParams);
        // One Group per name key, in the order the returned map iterates; the per-group map
        // supplies description, owner, type, pk and pending requests.
        for (String name: maps.keySet()) {
            result.add(new Group( name,
                                  (String)maps.get(name).get("desc"),      
                                  (String)maps.get(name).get("owner"),      
                                  (Integer)maps.get(name).get("type"),
                                  (String)maps.get(name).get("pk"),
                                  (List<String>)maps.get(name).get("users requesting access")
                                ));
        }
        return result;
    }

    public List<Group> listNonMemberGroups() throws RemoteException, UserInputException {
        List<Group> result= new ArrayList<Group>();
        // Non-member groups get no pk and no pending-request list; false is passed as the first
        // server argument.
        Map<String,Map<String,Object>> maps= getDomain().listNonMembershipGroups(false, sessionParams);
        for (String name: maps.keySet()) {
            result.add(new Group( name,
                                  (String)maps.get(name).get("desc"),      
                                  (String)maps.get(name).get("owner"),      
                                  (Integer)maps.get(name).get("type"),
                                  null,
                                  null
                                ));
        }
        return result;
    }

    public Group getPrivateGroup( String user ) throws UserInputException, RemoteException {
        Map<String, Object> maps= getDomain().getPrivateGroup(user, sessionParams);
        // Built from a single map with the name taken from its "name" key; pk and request list
        // stay null.
        return new Group(
                (String) maps.get( "name" ),
                (String) maps.get( "desc" ),
                (String) maps.get( "owner" ),
                (Integer) maps.get( "type" ),
                null,
                null
            );
    }

    public String requestGroupAccess( List<String> groups ) throws UserInputException, RemoteException {
        return getDomain().requestGroupAccess( groups, sessionParams );
    }

    public Map<String,List<String>> getUsersRequestingAccess() throws UserInputException, RemoteException {
        return getDomain().getUsersRequestingGroupAccess( sessionParams );
    }

    public void declineGroupAccess( String username, List<String> groups ) throws UserInputException, RemoteException {
        getDomain().declineGroupAccess( username, groups, sessionParams );
    }

    public SampleAndProjectListResponse queryCn(BuildSource build,
                                                String queryType,
                                                List<String> projectPks,
                                                boolean latestOnly)
            throws RemoteException, UserInputException
    {
        // Converts the BuildSource into an OrganismBuild and delegates to the overload below.
        return queryCn(new OrganismBuild(build.getOrganism(), build.getAssembly()),
                queryType, projectPks, latestOnly);
    }

    public Map<String,double[]> getCallsForSamples( List<String> sampleIds,
                                                    String queryType,
                                                    String queryFeature,
                                                    double low,
                                                    double high ) throws RemoteException, UserInputException
    {
        // The feature name is lowercased before sending, so a null queryFeature throws before any
        // remote call.
        return getDomain().callsForSamples(sampleIds, queryType, queryFeature.toLowerCase(), low, high, sessionParams);
    }

    public Map<String,Map<String,List<String>>> getCallNotes(Map<String,List<String>> sampleAndProbeMap,
                                                             String notesType)
            throws RemoteException, UserInputException
    {
        return getDomain().retrieveCallNotes(sampleAndProbeMap, notesType, sessionParams);
    }

    public SampleAndProjectListResponse queryCn(OrganismBuild build,
                                                           String queryType,
                                                           List<String> projectPks,
                                                           boolean latestOnly)
            throws RemoteException, UserInputException
    {
        // The server returns every matching project; filtering by projectPks happens afterwards on
        // the client.
        Map<String, Object> sampleAndProjectInfo = getDomain().cnQuery( queryType, OrganismBuild.toMap(build), latestOnly, sessionParams );
        SampleAndProjectListResponse response = new SampleAndProjectListResponse( sampleAndProjectInfo );
        // A null projectPks keeps all projects; a list keeps only those pks.
        if ( projectPks != null ) {
            response.removeOtherProjects(projectPks);
        }
        return response;
    }

    public int countVisibleSamples(BuildSource build, boolean allVersions)
            throws RemoteException, UserInputException
    {
        OrganismBuild realBuild= null;
        // A null build sends a null map instead of an organism and assembly.
        if (build != null)
            realBuild= new OrganismBuild(build.getOrganism(), build.getAssembly());
        return getDomain().visibleSampleCount((realBuild != null) ? OrganismBuild.toMap(realBuild) : null,
                allVersions, sessionParams);
    }

    public void updateProjectGroups( List<String> projectPks,
                                     Set<String> addGroups,
                                     Set<String> removeGroups,
                                     Set<String> newGroups )
            throws RemoteException, UserInputException
    {
        // The three sets are copied into new ArrayLists before sending, in their iteration order.
        getDomain().updateProjectGroups( projectPks,
                new ArrayList<String>( addGroups ),
                new ArrayList<String>( removeGroups ),
                new ArrayList<String>( newGroups ),
                sessionParams
        );
    }
    
    public SampleUploader createUploader(boolean doProbes,
                                            boolean doSamples,
                                            boolean attemptMapMatch,
                                            boolean promiscuous) {
        // Checked connection and input errors are rethrown as AppException because this method
        // declares none.
        try {
            return new SampleUploader(getDomain(), doProbes, doSamples, attemptMapMatch, promiscuous);
        }
        catch (RemoteException e) {
            throw new AppException(e);
        }
        catch (UserInputException e) {
            throw new AppException(e);
        }
    }
    
    public ProjectUploader createUploadManager() {
        // Passes the remoteDomain field as it stands rather than calling getDomain, so it holds a
        // proxy only if an earlier call already connected.
        return new ProjectUploader(this.sessionParams, this.remoteDomain, fileTransfer);
    }
    
    public List<String> getMostCommonKeywords(int type, String searchString) {
        try {
            // Same wrapping of checked exceptions as createUploader.
            return getDomain().mostCommonKeywords(type, searchString, this.sessionParams);
        }
        catch (RemoteException e) {
            throw new AppException(e);
        }
        catch (UserInputException e) {
            throw new AppException(e);
        }
    }

    private boolean matchesCredentials(String username, String password, String domainName) {
        // All three of user, password and domain must match; a null argument throws
        // NullPointerException.
        return (username.equals(sessionParams.get("user")))
                && (password.equals(sessionParams.get("password")))
                && (domainName.equals(sessionParams.get("domain")));
    }

    public List<VirtualDisk> listVirtualDisks() throws UserInputException, RemoteException {
        List<VirtualDisk> result= new ArrayList<VirtualDisk>();
        List<Map> disks= getDomain().listVirtualDisks( sessionParams );
        for ( Map diskMap: disks ) {
            result.add(VirtualDisk.fromMap(diskMap));
        }
        return result;
    }

    public void addVirtualDisk( String path, long quotaGB, String desc ) throws UserInputException, RemoteException {
        // The new disk is sent as the map that VirtualDisk.toMap produces from the given path,
        // quota and description.
        getDomain().addVirtualDisk( (new VirtualDisk( path, quotaGB, desc, 0 )).toMap(), sessionParams );
    }

    public void editVirtualDisk( String path, long quotaGB, String desc ) throws UserInputException, RemoteException {
        // Unlike addVirtualDisk, the fields are sent separately rather than as a map.
        getDomain().editVirtualDisk( path, quotaGB, desc, sessionParams );
    }

    public VirtualDisk getVirtualDisk( String path ) throws UserInputException, RemoteException {
        return VirtualDisk.fromMap(getDomain().getVirtualDisk(path, sessionParams));
    }

    public boolean isProjectUploadInProgress( String projectPk ) throws UserInputException, RemoteException {
        return getDomain().projectUploadInProgress( projectPk, sessionParams );
    }

    public void recomputeVirtualDiskSpace() throws UserInputException, RemoteException {
        getDomain().recomputeVirtualDiskSpace(sessionParams);
    }

    public String getRandomPassword() throws UserInputException, RemoteException {
        return getDomain().getRandomPassword( sessionParams );
    }

    public void sendEmail( String to, String token, String link, String from, String link_text2, String link_token2 )
            throws UserInputException, RemoteException {
        getDomain().sendEmail( to, token, link, from, link_text2, link_token2, sessionParams );
    }

    public String getMaintenanceMessage() throws UserInputException, RemoteException {
        return getDomain().getMaintenanceMessage(sessionParams);
    }

    public String showTermsOfService() throws RemoteException, UserInputException {
        return getDomain().showTOS(sessionParams);
    }
  
    public void acceptTermsOfService() throws RemoteException, UserInputException {
        getDomain().tosAccepted(sessionParams);
    }

    public Set<String> getUndownloadableProjects( Set<String> projectNames ) throws RemoteException, UserInputException {
        return getDomain().undownloadableProjects(projectNames, sessionParams);
    }

    public String getUserName() {
        return currentUser.getUserName();
    }
    
    private static DomainInterface openDomain( String domain) throws UserInputException {
        // Reads ClientSettings afresh on each call, independent of any session instance or its
        // host and port.
        try {
            ClientSettings settings = new ClientSettings();
            settings.load();
            DomainInterface result=  (DomainInterface)RemoteDomainProxy.createProxy( DomainInterface.class, domain, settings.getHost(), settings.getPort());
            // A null proxy is reported as UserInputException naming the domain.
            if (result == null)
                throw new UserInputException("Unable to find Domain " + domain);
            
            return result;
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    public static void registerAccount(String domain,  Map<String,String> params) throws  UserInputException, RemoteException {
        // No session parameters are sent, so this works without a login.
        openDomain(domain).registerAccount(params);
    }

    public static void resetPassword(String domain,  String email) throws  UserInputException, RemoteException {
        // Uses a fresh proxy for the given domain and sends only the email.
        openDomain(domain).resetPassword(email);
    }

    public static String getDemoUserInfo( String domain ) throws UserInputException, RemoteException {
        // Returns the server's string unchanged from a sessionless proxy.
        return openDomain(domain).getDemoUserInfo();
    }

}
