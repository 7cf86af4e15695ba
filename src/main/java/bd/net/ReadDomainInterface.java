/*
 * Declares the read-side operations a client calls remotely on a domain. These cover
 * authentication and bye, listing users, groups and memberships, upload and download requests,
 * cnQuery and keyword queries, sending mail, virtual disks and calls for samples. Every method
 * except getDemoUserInfo takes the caller's querier map as its last argument, and every method can
 * throw RemoteException. Most of them also declare UserInputException.
 */
package bd.net;

import app.util.UserInputException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Extends Remote because an RMI stub refuses calls to methods declared on an interface that does
// not.
@SuppressWarnings({"RedundantThrows"})
public interface ReadDomainInterface extends Remote {
    // AuthenticationException extends UserInputException, so a caller that catches
    // UserInputException also catches a failed login.
    public boolean authenticate(Map<String, String> querier) throws AuthenticationException, RemoteException;
    public boolean authenticateAdmin(Map<String, String> querier) throws AuthenticationException, RemoteException;
    public void bye(Map<String, String> querier) throws RemoteException;

    public List<Map<String, String>> listUsers(String grouOrUserName, Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, List<String>> listGroupsAndMembers(Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, Map<String, Object>> listAllGroupInfo(Map<String, String> querier) throws UserInputException, RemoteException;

    public List<String> listMemberships(Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, Map<String, Object>> listMembershipGroups(Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, Map<String,Object>>  listNonMembershipGroups(boolean includePrivateGroups, Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, Object>  getPrivateGroup(String groupName, Map<String, String> querier) throws UserInputException, RemoteException;
    public Map<String, List<String>> getUsersRequestingGroupAccess(Map<String, String> querier) throws UserInputException, RemoteException;

    public Map<String, Object> uploadRequest(Map<String, Object> metaData, long totalBytes, List<Map<String, Long>> files, long sampleCountDiff, long totalAnalysisCount, Map<String, String> querier) throws UserInputException, RemoteException;
    // Returns raw Maps, so callers see the element types only by casting.
    public List<Map> requestSamplesDownload(List<String> sampleIdentifiers, Map<String, String> querier) throws UserInputException, RemoteException;
    public Map requestSampleProbesDownload(String sampleIdentifier, Map<String, String> querier) throws UserInputException, RemoteException;

    // querySpec is a raw Map, as is sampleFilter in visibleSampleCount, so the compiler does not
    // check their entry types.
    public Map<String, Object> cnQuery(String attribute, Map querySpec, boolean annotatedSamplesOnly, Map<String, String> querier) throws UserInputException, RemoteException;
    public List<String> mostCommonKeywords(int sampleCount, String metaDataType, Map<String, String> querier) throws UserInputException, RemoteException;

    // The recipient and copy fields arrive as single strings, unlike Mailer.send, which takes an
    // array of addresses.
    public void sendEmail(String recipients, String ccField, String bcc, String subject, String replyTo, String text, Map<String, String> querier) throws UserInputException, RemoteException;
    public String getMaintenanceMessage(Map<String, String> querier) throws UserInputException, RemoteException;

    public List<Map> listVirtualDisks(Map<String, String> querier) throws UserInputException, RemoteException;

    public Integer visibleSampleCount(Map sampleFilter, boolean discardProjectInfo, Map<String, String> querier) throws UserInputException, RemoteException;

    // The only method here without a querier map.
    public String getDemoUserInfo() throws RemoteException;

    public String showTOS(Map<String, String> querier) throws UserInputException, RemoteException;

    public Map getVirtualDisk(String forUser, Map<String, String> querier) throws UserInputException, RemoteException;

    // Declares no UserInputException, so an implementation can report failure only through
    // RemoteException or an unchecked exception. The result has the same probe-to-double-array
    // shape as the CallValues maps.
    public Map<String, double[]> callsForSamples(List<String> sampleIdentifiers, String probeId, String chromosome, double start, double end, Map<String, String> querier) throws RemoteException;

    public Set<String> undownloadableProjects(Set<String> projectNames, Map<String, String> querier) throws UserInputException, RemoteException;

    public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> forUser, String group, Map<String, String> querier) throws UserInputException, RemoteException;
}
