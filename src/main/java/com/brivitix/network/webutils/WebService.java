/*
 * Wraps the app's account and streaming web calls as static methods that build a query, fetch the
 * reply bytes through HttpHelper and turn them into value objects, flags or counts. Most replies
 * begin with an int status read by ParserUtils: a negative status carries a message that is
 * thrown, zero means no result, and a positive status means a payload follows for
 * UserManagingStructureAssemble or StreamingStructureAssemble. Catalog and shared-playlist calls
 * need a metadata URL and session key. getStreamMetaURL and getSharedStreamMetaURL fetch these and
 * cache them in static fields. The calls that need them fetch them on first use, then refetch once
 * and retry after a failed attempt. The logging methods send fire-and-forget requests and swallow
 * exceptions raised inside their request code.
 */
package com.brivitix.network.webutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brivitix.android.SharedResources;
import com.brivitix.android.ui.R;
import com.brivitix.constants.Values;
import com.brivitix.network.encrypt.SecureQueryString;
import com.brivitix.network.parser.ParserUtils;
import com.brivitix.network.parser.StreamingStructureAssemble;
import com.brivitix.network.parser.UserManagingStructureAssemble;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.openide.util.Lookup;

/**
 * Holds no instance state: every field and method is static, so the cached URLs and session keys
 * below are shared by all callers in the process.
 */
public class WebService {

    /**
     * Base for catalog requests, written by getStreamMetaURL. Null means it has not been fetched
     * yet, or the last meta query returned status 0. Catalog methods check it on entry and append
     * id, par and v directly after it.
     */
    public static String streamMetaURL = null;
    /**
     * Key passed to SecureQueryString when a catalog query is built. It is written in the same
     * branch as streamMetaURL, key first.
     */
    private static String sessionKey = null;
    /**
     * Shared-playlist counterpart of streamMetaURL, written by getSharedStreamMetaURL and read by
     * sharedTrackListOpen.
     */
    public static String sharedStreamMetaUrl = null;
    /**
     * Key used with sharedStreamMetaUrl, kept apart from sessionKey so the two caches can be
     * refreshed independently.
     */
    private static String sharedSessionKey = null;
    /**
     * Upper bound on how many file ids createSharedPlaylist joins into one request; entries past
     * the twentieth are dropped.
     */
    private static final int MaxNumCanShare = 20;

    /**
     * Resolved once at class initialization through the global Lookup. The URL constants below
     * call getResources() on it, so a Context must be registered before this class is first used,
     * or class initialization fails with a NullPointerException.
     */
    @Nonnull
    private final static Context context = Lookup.getDefault().lookup(Context.class);

    /**
     * Each endpoint base is built once at class load from the host name in the app's string
     * resources. Resource changes made later do not affect these constants.
     */
    private static final String ExceptionLogURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + "/didiomws_dev/userManagingExceptionLogV2.aspx";
    private static final String UserNoHeaderPageURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + "/didiomws_dev/userManagingNoSoapHeaderV2.aspx?";
    private static final String StreamQueryURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + ":25190/MetaQueryAddr?";
    private static final String SharedStreamQueryURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + ":25190/MetaQueryAddrShared?";
    private static final String MiscUtilsURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + "/didiomws_dev/MiscUtils.aspx";
    private static final String UserManagePageURLBase = "https://" + context.getResources().getString(R.string.stream_server_hostname) + "/didiomws_dev/userManagingpageV2.aspx";
    /**
     * Unlike the other bases, this one is not final and already ends with '?'. logPVXEventToServer
     * appends its whole query to it and passes the result as a single URL.
     */
    private static String PVXEventLogURLBase = "https://mobapp.vendor.example/pvx/pvxgate.aspx?";
    
    /**
     * Asks the meta-query endpoint for the catalog session. A negative status throws with the
     * server's message, zero clears both cached values, and a positive status reads two strings in
     * order. Nothing is returned; callers read streamMetaURL afterwards. It sends the account's
     * name and password, which signIn and subscriptionSignIn store on the AccountInfo they return.
     */
    public static void getStreamMetaURL(AccountInfo account)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;

        try {
            String query = "username="
                    + URLEncoder.encode(account.getAccountName()) + "&"
                    + "password=" + URLEncoder.encode(account.getPassword())
                    + "&" + "id=" + account.getAccountID();

            byte[] bData = HttpHelper.getWebpageUnZipContent(StreamQueryURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            // The leading int is the status that decides how the rest of the buffer is read. The
            // same three-way check recurs in every status-carrying call in this class.
            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                // Status 0 resets the cache. Any method that checks streamMetaURL on entry then
                // returns its empty result instead of sending a request.
                sessionKey = null;
                streamMetaURL = null;
            } else {
                // The session key precedes the URL in the payload; reading them in the other order
                // would swap the two values.
                sessionKey = UserManagingStructureAssemble.assembleString(inputStream);
                streamMetaURL = UserManagingStructureAssemble.assembleString(inputStream);
            }
        } catch (Exception ex) {
            // Every exception is rewrapped here with only its message, including the
            // DidiomWebServiceException thrown above for a negative status. The original type and
            // stack trace are therefore not carried on.
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            // The null check covers a failure in the fetch before the stream existed. Closing a
            // ByteArrayInputStream does not release anything, so the swallowed close exception
            // does not matter.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Same exchange as getStreamMetaURL, but for the shared-playlist endpoint. The account is
     * identified by its id alone, with no credentials, and the result fills sharedSessionKey and
     * sharedStreamMetaUrl.
     */
    public static void getSharedStreamMetaURL(int accountId)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;

        try {
            // Only the account id is sent; as an int it needs no URL encoding.
            String query = "id=" + accountId;

            byte[] bData = HttpHelper.getWebpageUnZipContent(SharedStreamQueryURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                sharedSessionKey = null;
                sharedStreamMetaUrl = null;
            } else {
                // Same read order as the private cache: key first, then URL.
                sharedSessionKey = UserManagingStructureAssemble.assembleString(inputStream);
                sharedStreamMetaUrl = UserManagingStructureAssemble.assembleString(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Sends one exception report. Any failure while building or sending it is caught and dropped,
     * so a caller already on an error path is not interrupted by the report, whatever the throws
     * clause says.
     */
    public static void logExceptionToServer(AccountInfo account, String functionName, String msg)
            throws DidiomWebServiceException {
        try {
            // When no account is given, -1 is sent as the customer id in a1.
            int customerid = -1;
            if (account != null)
                customerid = account.getAccountID();
            // a2 carries the device IP from SharedResources; the function name and message are
            // URL-encoded so spaces and symbols in them keep the query intact.
            String query = "o=logmobileappexception&" + "v=" + Values.Version
                    + "&" + "a1=" + customerid + "&a2="
                    + SharedResources.getInstance().getIpAddress() + "&a3="
                    + URLEncoder.encode(functionName) + "&a4="
                    + URLEncoder.encode(msg);

            // The reply bytes are discarded; only the request itself matters.
            HttpHelper.getWebpageUnZipContent(ExceptionLogURLBase, query);

        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same endpoint and silent failure handling as logExceptionToServer. The difference
     * is the logmobileappevent operation and a caller-supplied user id in place of the account id
     * and IP address.
     */
    public static void logEventToServer(String userId, String event)
            throws DidiomWebServiceException {

        try {
            String query = "o=logmobileappevent&" + "v=" + Values.Version
                    + "&" + "a1=" + URLEncoder.encode(userId) + "&a2="
                    + URLEncoder.encode(event);

            HttpHelper.getWebpageUnZipContent(ExceptionLogURLBase, query);

        } catch (Exception ex) {

        }

    }

    /**
     * Forwards to logPVXEventToServer with the fixed command pvx_analytics, an empty error message
     * and null details, so event_details ends after the last-name field. event.toString() runs
     * outside the guarded code, so a null event throws here instead of being swallowed.
     */
    public static void logPVXAnalyticsEventToServer(PVXAnalyticsEvent event, AccountInfo account, boolean isSuccess)
            throws DidiomWebServiceException {
        logPVXEventToServer("pvx_analytics", event.toString(), account, isSuccess, "", null);
    }
    
    /**
     * Same as the overload above, but passes details, which logPVXEventToServer URL-encodes and
     * appends as a sixth comma-separated field.
     */
    public static void logPVXAnalyticsEventToServer(PVXAnalyticsEvent event, AccountInfo account, boolean isSuccess,
    		String details)
            throws DidiomWebServiceException {
        logPVXEventToServer("pvx_analytics", event.toString(), account, isSuccess, "", details);
    }
    
    /**
     * Builds one complete GET URL for the analytics gateway and writes the raw reply to the
     * Android log under the tag pvx. Exceptions inside, including those from the SharedResources
     * getters, are swallowed.
     */
    public static void logPVXEventToServer(String command, String eventName, AccountInfo account, boolean isSuccess, 
    		String errMsg, String details)
            throws DidiomWebServiceException {
        
        try { 
            String query = PVXEventLogURLBase               
            		+ "device_id=12551&command=" + URLEncoder.encode(command) + "&event_name=" + URLEncoder.encode(eventName)    
            		+ "&event_time=" + (new Date().getTime())/1000 + "&error_msg=" + URLEncoder.encode(errMsg) + "&app_name=" + URLEncoder.encode("Snap Music")
            		+ "&app_version=" + URLEncoder.encode(SharedResources.getInstance().getLoggingAppVersion()) 
            		+ "&event_details=" + (isSuccess?"success":"failure") + "," 
            		+ URLEncoder.encode((account!=null && account.getAccountName()!=null?account.getAccountName():""))  + "," 
            		+ URLEncoder.encode((account!=null && account.getEmail()!=null?account.getEmail():"")) + "," 
            		+ URLEncoder.encode((account!=null && account.getFirstName()!=null?account.getFirstName():"")) + "," 
            		+ URLEncoder.encode((account!=null && account.getLastName()!=null?account.getLastName():"")) 
            		+ (details==null?"":("," + URLEncoder.encode(details)))
            		+ "&phone_type=" + URLEncoder.encode(SharedResources.getInstance().getDeviceModel()) +
            		"&carrier_name=" + URLEncoder.encode((SharedResources.getInstance().getPhoneCarrier() == null)?"":SharedResources.getInstance().getPhoneCarrier()) +
            		"&country_name=" + URLEncoder.encode((SharedResources.getInstance().getDeviceNetworkCountry() == null)?"USA":SharedResources.getInstance().getDeviceNetworkCountry()) +
            		"&platform_id=andorid&language=" + SharedResources.getInstance().getDeviceLanguage();
            
            // The full URL goes to the single-argument no-zip fetch. If the fetch returned null,
            // new String would throw, and the catch absorbs that.
            byte[] bArray =  HttpHelper.getWebpageNoZipContent(query);
            String strResult = new String(bArray);
            Log.i("pvx", strResult);

        } catch (Exception ex) {

        }

    }
    
    /**
     * Returns 1 only when the status is positive and the payload boolean is true. Status 0 and a
     * false flag both give 0, and a negative status throws with the server's message.
     */
    public static int remindPasswd(String Email)
            throws DidiomWebServiceException {

        boolean ret = false;
        ByteArrayInputStream inputStream = null;

        try {
            String query = "o=getpasswordviaemail&" + "v=" + Values.Version
                    + "&" + "a1=" + URLEncoder.encode(Email);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                // A return inside try still runs the finally block, so the stream is closed on
                // this path too; the same holds for every early return below.
                return (0);
            } else {
                ret = UserManagingStructureAssemble.assembleBool(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        if (ret) {
            return (1);
        } else {
            return (0);
        }
    }

    /**
     * Looks up user names by account id alone, with no credentials. Returns null on status 0;
     * otherwise returns whatever assembleUserNames reads from the rest of the buffer.
     */
    public static String retrieveUserNames(int AccountID)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;
        String retusername = null;
        try {
            String query = "o=getusernames&" + "v=" + Values.Version + "&"
                    + "a1=" + AccountID;

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);

            inputStream = new ByteArrayInputStream(bData);
            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (null);
            } else {
                retusername = UserManagingStructureAssemble.assembleUserNames(inputStream);
            }

        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return retusername;
    }

    /**
     * Fetches the profile from the user-managing page using the caller's credentials, and returns
     * null on status 0. Unlike signIn, it does not store the name and password on the returned
     * AccountInfo.
     */
    public static AccountInfo retrieveAccountInfo(String username, String password, int accountID)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;
        AccountInfo accountInfo=null;
        try  {

            // u and p carry the current credentials; a1 selects the account whose profile is
            // returned.
            String query = "o=getprofileinfo&" + "v=" + Values.Version + "&"
                    + "u=" + URLEncoder.encode(username) + "&" + "p="
                    + URLEncoder.encode(password) + "&" + "a1=" + accountID;

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserManagePageURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (null);
            } else {
                accountInfo = UserManagingStructureAssemble.extractAccountInfo(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return accountInfo;

    }

    /**
     * Changes the password: the current credentials go in u and p, the new password in a2. Returns
     * false on status 0; otherwise returns the server's boolean.
     */
    public static boolean updatePassword(String username, String password, int accountID, String newpassword)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;
        boolean ret = false;
        try {

            String query = "o=updatepassword&" + "v=" + Values.Version + "&"
                    + "u=" + URLEncoder.encode(username) + "&" + "p="
                    + URLEncoder.encode(password) + "&" + "a1=" + accountID + "&"
                    + "a2=" + URLEncoder.encode(newpassword);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserManagePageURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (false);
            } else {
                ret = UserManagingStructureAssemble.assembleBool(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return ret;
    }

    /**
     * Same request shape as updatePassword, with the new email in a2 and the updateemail
     * operation.
     */
    public static boolean updateEmail(String username, String password, int accountID, String newEmail)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;
        boolean ret = false;
        try {
            String query = "o=updateemail&" + "v=" + Values.Version + "&"
                    + "u=" + URLEncoder.encode(username) + "&" + "p="
                    + URLEncoder.encode(password) + "&" + "a1=" + accountID + "&"
                    + "a2=" + URLEncoder.encode(newEmail);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserManagePageURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);
            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (false);
            } else {
                ret = UserManagingStructureAssemble.assembleBool(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return ret;
    }

    /**
     * Posts a billing receipt for the account: a2 is the account type, a4 is sent empty and a5
     * names the platform. receipt and billingProvider are appended as given, without URL encoding,
     * so they must not contain & or = if the query is to stay intact.
     */
    public static boolean sendSubscriptionInfo(String username, String password, int accountID, 
    		String deviceId, String receipt, String billingProvider, int accountType)
            throws DidiomWebServiceException {
        ByteArrayInputStream inputStream = null;
        boolean ret = false;
        try {
            String query = "o=smsavesubscriptionreceipt&" + "v=" + Values.Version + "&"
                    + "u=" + URLEncoder.encode(username) + "&" + "p="
                    + URLEncoder.encode(password) + "&" + "a1=" + accountID + "&"
                    + "a2=" + accountType + "&"+ "a3=" + receipt + "&" 
                    + "a4=" + "" + "&" + "a5=" + "android" + "&" + "a6=" + billingProvider ;

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserManagePageURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);
            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (false);
            } else {
                ret = UserManagingStructureAssemble.assembleBool(inputStream);
            }
        } catch (Exception ex) {
            throw new DidiomWebServiceException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return ret;
    }
    
    /**
     * Subscription sign-in. a3 is sent empty and a4 names the platform. On a positive status,
     * assembleSMAccountInfo reads the account, then the given name and password are stored on it
     * so getStreamMetaURL can send them later. Returns null on status 0.
     */
    public static AccountInfo subscriptionSignIn(String Account, String Passwd, String deviceId)
            throws DidiomWebServiceException {
        AccountInfo t = null;
        ByteArrayInputStream inputStream = null;

        try {
            String query = "o=smlogin&" + "v=" + Values.Version + "&" + "a1="
                    + URLEncoder.encode(Account) + "&" + "a2="
                    + URLEncoder.encode(Passwd) + "&"
                    + "a3=" + "&"
                    + "a4=" + "android";

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (null);
            } else {

                t = UserManagingStructureAssemble.assembleSMAccountInfo(inputStream);
                t.setAccountName(Account);
                t.setPassword(Passwd);

            }
        } catch (Exception ex) {

            throw new DidiomWebServiceException(ex.getMessage());

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return t;
    }
    
    /**
     * Plain sign-in against the same page using the login operation. The payload is read by
     * assembleAccountInfo rather than assembleSMAccountInfo, and the credentials are copied onto
     * the result in the same way.
     */
    public static AccountInfo signIn(String Account, String Passwd)
            throws DidiomWebServiceException {
        AccountInfo t = null;
        ByteArrayInputStream inputStream = null;

        try {
            String query = "o=login&" + "v=" + Values.Version + "&" + "a1="
                    + URLEncoder.encode(Account) + "&" + "a2="
                    + URLEncoder.encode(Passwd);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (null);
            } else {

                t = UserManagingStructureAssemble.assembleAccountInfo(inputStream);
                t.setAccountName(Account);
                t.setPassword(Passwd);

            }
        } catch (Exception ex) {

            throw new DidiomWebServiceException(ex.getMessage());

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
        return t;
    }

    /**
     * Creates a user and returns the int that follows a positive status. Status 0 gives -1, and a5
     * is always sent empty.
     */
    public static int signUp(String Account, String Passwd, String FirstName,
            String LastName, String Email)
            throws DidiomWebServiceException {

        int t = -1;
        ByteArrayInputStream inputStream = null;

        try {

            String query = "o=createstreamprouser&" + "v=" + Values.Version
                    + "&" + "a1=" + URLEncoder.encode(Account) + "&" + "a2="
                    + URLEncoder.encode(Passwd) + "&" + "a3="
                    + URLEncoder.encode(FirstName) + "&" + "a4="
                    + URLEncoder.encode(LastName) + "&" + "a5=" + "&"
                    + "a6=" + URLEncoder.encode(Email);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (-1);
            } else {

                t = UserManagingStructureAssemble.assembleInt(inputStream);

            }
        } catch (Exception ex) {

            throw new DidiomWebServiceException(ex.getMessage());

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;

    }

    /**
     * Returns a first page of tracks with their total count, filtered by the given fields. If no
     * metadata URL can be obtained, it returns an empty result with count 0. Status 0 from the
     * search itself returns null, so callers must handle both an empty result and null.
     */
    public static PlayAddressesWithCount searchStreamTracksOpen(AccountInfo account,
            String songName, String albumName, String artistName, String genreName, int numberRequested)
            throws DidiomWebServiceException {
        PlayAddressesWithCount t = null;
        ByteArrayInputStream inputStream = null;

        // Lazy fetch: the meta query runs only while the cache is null, that is, on first use or
        // after status 0 cleared it. An exception here propagates out before any search is
        // attempted.
        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            t = new PlayAddressesWithCount();
            t.setCount(0);
            return t;
        }

        // Allows exactly one retry. Attempt 1 throws for any reason, including a negative status
        // from the search; catched becomes true and the session is refetched. If attempt 2 also
        // throws, its message leaves the method as a DidiomWebServiceException.
        boolean catched = false;

        while (true) {

            try {
                String album = albumName;
                // Only the text before the first '|' is searched, trimmed, so 'Blue | Live' is
                // sent as 'Blue'. A null albumName throws here, which counts as a failed attempt.
                if (albumName.contains("|"))
                    album = albumName.split("\\|")[0].trim();

                // The query is rebuilt inside the loop so that a retry uses the session key
                // refreshed in the catch below.
                SecureQueryString query = new SecureQueryString("", sessionKey);
                query.add("o", "searchstreamtracksopen");
                query.add("v", Values.Version);
                query.add("a1", songName);
                query.add("a2", album);
                query.add("a3", artistName);
                query.add("a4", genreName);
                query.add("a5", numberRequested + "");

                // The request URL is the cached base followed by id, the built par value and v.
                // The base is read again on each attempt, so a retry uses the refreshed URL.
                byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                        + query.toString() + "&v=" + Values.Version);

                inputStream = new ByteArrayInputStream(bData);

                int errorno = ParserUtils.readInt(inputStream);
                if (errorno < 0) {
                    throw new DidiomWebServiceException(ParserUtils
                            .readString(inputStream));
                } else if (errorno == 0) {
                    // Status 0 leaves the loop by returning null; the finally below still runs.
                    return (null);
                } else {
                    t = StreamingStructureAssemble.assemblePlayAddressesWithCount(inputStream, account.getAccountID());
                }

                break;
                
            } catch (Exception ex) {
                
                // getStreamMetaURL can itself throw from inside this catch. That exception leaves
                // the method at once, with no second search attempt.
                if (catched) {
                    throw new DidiomWebServiceException(ex.getMessage());
                } else {
                    catched = true; 
                    getStreamMetaURL(account);
                }

            } finally {

                // This finally belongs to a single attempt, so each iteration closes the stream it
                // opened.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception exc) {
                    }
                }
            }
        }

        return t;
    }

    /**
     * Paged variant: startNumber and numberRequested pick the window, and the result is a plain
     * list with no total. Unlike the Open variant, it returns null rather than an empty object
     * when no metadata URL is available.
     */
    public static List<PlayAddress> searchStreamTracks(AccountInfo account,
            String songName, String albumName, String artistName, String genreName, int startNumber, int numberRequested)
            throws DidiomWebServiceException {
        List<PlayAddress> t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            return null;
        }

        boolean catched = false;

        while (true) {

            try {
                String album = albumName;
                if (albumName.contains("|"))
                    album = albumName.split("\\|")[0].trim();

                SecureQueryString query = new SecureQueryString("", sessionKey);
                query.add("o", "searchstreamtracks");
                query.add("v", Values.Version);
                query.add("a1", songName);
                query.add("a2", album);
                query.add("a3", artistName);
                query.add("a4", genreName);
                query.add("a5", startNumber + "");
                query.add("a6", numberRequested + "");

                byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                        + query.toString() + "&v=" + Values.Version);
                inputStream = new ByteArrayInputStream(bData);

                int errorno = ParserUtils.readInt(inputStream);
                if (errorno < 0) {
                    throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
                } else if (errorno == 0) {
                    return (null);
                } else {
                    t = StreamingStructureAssemble.assemblePlayAddresses(inputStream, account.getAccountID());
                }
                
                break;
                
            } catch (Exception ex) {
                
                if (catched) {
                    throw new DidiomWebServiceException(ex.getMessage());
                } else {
                    catched = true;
                    getStreamMetaURL(account);
                }

            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception exc) {
                    }
                }
            }
        }
        return t;
    }

    /**
     * Searches lists by title and type and returns the first page with a total. It follows the
     * same caching, empty-result and single-retry rules as searchStreamTracksOpen.
     */
    public static StreamListItemsWithCount searchStreamListsOpen(AccountInfo Account, String listTitle,
    		int listType, int numberRequested)
            throws DidiomWebServiceException {
        StreamListItemsWithCount t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(Account);

        if (streamMetaURL == null) {
            t = new StreamListItemsWithCount();
            t.setCount(0);
            return t;
        }

        boolean catched = false;

        // Here the finally wraps the whole retry loop, so it runs once at the end and closes the
        // stream from the last attempt that created one.
        try {
            while (true) {

                try {

                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "searchstreamlistopen");
                    query.add("v", Values.Version);
                    query.add("a1", listTitle);
                    query.add("a2", listType + "");
                    query.add("a3", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + Account.getAccountID()
                            + "&par=" + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assembleStreamListItemsWithCount(inputStream);
                    }
                    
                    break;
                    
                } catch (Exception ex) {
                    
                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(Account);
                    }
                }
            }
            

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Paged form of searchStreamListsOpen; returns null when no metadata URL is available or on
     * status 0.
     */
    public static List<StreamListItem> searchStreamLists(AccountInfo Account, String listTitle,
    		int listType, int startNumber, int numberRequested)
            throws DidiomWebServiceException {

        List<StreamListItem> t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(Account);

        if (streamMetaURL == null)
            return null;

        boolean catched = false;

        try  {
            while (true) {
                try {

                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "searchstreamlist");
                    query.add("v", Values.Version);
                    query.add("a1", listTitle);
                    query.add("a2", listType + "");
                    query.add("a3", startNumber + "");
                    query.add("a4", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + Account.getAccountID() + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(
                                ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assembleStreamListItems(
                                inputStream);
                    }
                    
                    break;
                    
                } catch (Exception ex) {
                    
                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(Account);
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Empty strings for every filter turn the search into a listing of the first numberRequested
     * tracks. streamListOpen delegates here for list type 0.
     */
    public static PlayAddressesWithCount streamTracksOpen(AccountInfo Account, int NumberRequested)
            throws DidiomWebServiceException {
        return searchStreamTracksOpen(Account, "", "", "", "", NumberRequested);
    }

    /**
     * Paged listing with all filters empty; streamList delegates here for list type 0.
     */
    public static List<PlayAddress> streamTracks(AccountInfo Account, 
    		int StartNumber, int NumberRequested)
            throws DidiomWebServiceException {
        return searchStreamTracks(Account, "", "", "", "", StartNumber, NumberRequested);
    }

    /**
     * Lists of the given type with an empty title filter, first page with a total.
     */
    public static StreamListItemsWithCount getStreamListsOpen(AccountInfo Account, int ListType, int numberRequested)
            throws DidiomWebServiceException {
        return searchStreamListsOpen(Account, "", ListType, numberRequested);
    }

    /**
     * Paged lists of the given type with an empty title filter.
     */
    public static List<StreamListItem> getStreamLists(AccountInfo Account, 
    		int ListType, int startNumber, int numberRequested)
            throws DidiomWebServiceException {
        return searchStreamLists(Account, "", ListType, startNumber, numberRequested);
    }

    /**
     * Shared-playlist counterpart of searchStreamTracksOpen. It needs only an account id, uses the
     * shared URL and key cache, and refreshes that cache on its single retry.
     */
    public static PlayAddressesWithCount sharedTrackListOpen(int accountID, String playListUlId, int numberRequested)
            throws DidiomWebServiceException {
        PlayAddressesWithCount t = null;
        ByteArrayInputStream inputStream = null;

        if (sharedStreamMetaUrl == null)
            getSharedStreamMetaURL(accountID);

        if (sharedStreamMetaUrl == null) {
            t = new PlayAddressesWithCount();
            t.setCount(0);
            return t;
        }

        boolean catched = false;
        try {
            while (true) {
                try {
                    // sharedSessionKey, not sessionKey, goes into this query, matching the
                    // sharedStreamMetaUrl the request is sent to.
                    SecureQueryString query = new SecureQueryString("", sharedSessionKey);
                    query.add("o", "getsharedstreamtracksopen");
                    query.add("v", Values.Version);
                    query.add("a1", playListUlId);
                    query.add("a2", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(sharedStreamMetaUrl + "id=" + accountID + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assemblePlayAddressesWithCount(inputStream, accountID);
                    }
                    
                    break;
                    
                } catch (Exception ex) {
                    
                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getSharedStreamMetaURL(accountID);
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Returns the first page of tracks in a list identified by title and type. Type 0 skips the
     * list query and returns the unfiltered track listing instead.
     */
    public static PlayAddressesWithCount streamListOpen(AccountInfo account, 
    		String listTitle, int listType, int numberRequested)
            throws DidiomWebServiceException {
        PlayAddressesWithCount t = null;
        ByteArrayInputStream inputStream = null;

        // list type 0 is the plain track list
        if (listType == 0) {
            return streamTracksOpen(account, numberRequested);
        }

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            t = new PlayAddressesWithCount();
            t.setCount(0);
            return t;
        }

        boolean catched = false;
        try {
            while (true) {
                try {

                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "getstreamtracksopen");
                    query.add("v", Values.Version);
                    query.add("a1", listTitle);
                    query.add("a2", listType + "");
                    query.add("a3", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(
                                ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assemblePlayAddressesWithCount(
                                inputStream, account.getAccountID());
                    }
                    break;
                    
                } catch (Exception ex) {
                                        
                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(account);
                    }
                }
            }
            
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }
     
        return t;
    }
    
    /**
     * Fetches the plan table for a billing provider and needs no account or metadata URL. Returns
     * null on status 0; otherwise returns the map built by assembleSubscriptionPlans.
     */
    public static Map<String, String> getSubscriptionPlans(String billingProvider)
            throws DidiomWebServiceException {

        Map<String, String> t = null;
        ByteArrayInputStream inputStream = null;

        try {
            String query = "o=getsubscriplans&" + "v=" + Values.Version + "&"
                    + "a1=" + URLEncoder.encode(billingProvider);

            byte[] bData = HttpHelper.getWebpageUnZipContent(UserNoHeaderPageURLBase, query);
            inputStream = new ByteArrayInputStream(bData);

            int errorno = ParserUtils.readInt(inputStream);

            if (errorno < 0) {
                throw new DidiomWebServiceException(
                        ParserUtils.readString(inputStream));
            } else if (errorno == 0) {
                return (null);
            } else {
                t = UserManagingStructureAssemble.assembleSubscriptionPlans(inputStream);

            }
        } catch (Exception ex) {

            throw new DidiomWebServiceException(ex.getMessage());

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Paged counterpart of streamListOpen. The type 0 check runs before the cache lookup, so that
     * path goes through streamTracks and its own fetch.
     */
    public static List<PlayAddress> streamList(AccountInfo account, 
    		String listTitle, int listType, int startNumber, int numberRequested)
            throws DidiomWebServiceException {
        // list type 0 is the plain track list
        if (listType == 0) {
            return streamTracks(account, startNumber, numberRequested);
        }

        List<PlayAddress> t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null)
            return null;

        boolean catched = false;
        try {
            while (true) {

                try {

                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "getstreamtracks");
                    query.add("v", Values.Version);
                    query.add("a1", listTitle);
                    query.add("a2", listType + "");
                    query.add("a3", startNumber + "");
                    query.add("a4", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(
                                ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assemblePlayAddresses(
                                inputStream, account.getAccountID());
                    }
                    
                    break;
                    
                } catch (Exception ex) {
                    
                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(account);
                    }
                }
            }
            
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Sends up to MaxNumCanShare file ids under a playlist id and returns true once a request gets
     * a non-negative status, so status 0 also counts as success. It returns false only when no
     * metadata URL can be obtained, and throws after two failed attempts.
     */
    public static boolean createSharedPlaylist(AccountInfo account,
            String playListUlId, List<PlayAddress> playAddressesToShare)
            throws DidiomWebServiceException {

        boolean ret = false;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            return false;
        }

        boolean catched = false;
        
        while (true) {

            try {
                // ids is rebuilt on each attempt by joining file ids with '|': entries with ids 7,
                // 9 and 12 give '7|9|12'. With an empty list it stays null. The counter stops the
                // loop after the twentieth entry, so a list of 25 sends only the first 20.
                String ids = null;
                int i = 0;

                for (PlayAddress t : playAddressesToShare) {
                    if (i == 0) {
                        ids = t.getFileId();
                    } else {
                        ids += ("|" + t.getFileId());
                    }
                    i++;
                    if (i >= MaxNumCanShare) {
                        break;
                    }
                }

                SecureQueryString query = new SecureQueryString("", sessionKey);
                query.add("o", "createsharedplaylist");
                query.add("v", Values.Version);
                query.add("a1", playListUlId);
                query.add("a2", ids);

                byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID()
                        + "&par=" + query.toString() + "&v=" + Values.Version);
                inputStream = new ByteArrayInputStream(bData);

                int errorno = ParserUtils.readInt(inputStream);
                // Only a negative status is treated as an error; nothing after the status is read.
                if (errorno < 0) {
                    throw new DidiomWebServiceException(
                            ParserUtils.readString(inputStream));
                }
                ret = true;
                
                break;
                
            } catch (Exception ex) {
                
                if (catched) {
                    throw new DidiomWebServiceException(ex.getMessage());
                } else {
                    catched = true;
                    getStreamMetaURL(account);
                }

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception exc) {
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Searches albums by artist and album text and returns the first page with a total, under the
     * same cache and retry rules as the other Open searches. Concatenating album with an empty
     * string sends a null album as the text null.
     */
    public static StreamListItemsWithCount searchAlbumsByArtistOpen(AccountInfo account,
            String artist, String album, int numberRequested) throws DidiomWebServiceException {

        StreamListItemsWithCount t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            t = new StreamListItemsWithCount();
            t.setCount(0);
            return t;
        }

        boolean catched = false;

        try {
            while (true) {
                try {
                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "searchalbumbyartistopen");
                    query.add("v", Values.Version);
                    query.add("a1", artist);
                    query.add("a2", album + "");
                    query.add("a3", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assembleStreamListItemsWithCount(inputStream);
                    }
                    break;
                } catch (Exception ex) {

                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(account);
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Paged form of searchAlbumsByArtistOpen; returns null when no metadata URL is available or on
     * status 0.
     */
    public static List<StreamListItem> searchAlbumsByArtist(AccountInfo account,
            String artist, String album, int startNumber, int numberRequested)
            throws DidiomWebServiceException {

        List<StreamListItem> t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null)
            return null;

        boolean catched = false;
        try {
            while (true) {

                try {
                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "searchalbumbyartist");
                    query.add("v", Values.Version);
                    query.add("a1", artist);
                    query.add("a2", album + "");
                    query.add("a3", startNumber + "");
                    query.add("a4", numberRequested + "");

                    byte[] bData = HttpHelper.getWebpageUnZipContent(streamMetaURL + "id=" + account.getAccountID() + "&par="
                            + query.toString() + "&v=" + Values.Version);
                    inputStream = new ByteArrayInputStream(bData);

                    int errorno = ParserUtils.readInt(inputStream);
                    if (errorno < 0) {
                        throw new DidiomWebServiceException(ParserUtils.readString(inputStream));
                    } else if (errorno == 0) {
                        return (null);
                    } else {
                        t = StreamingStructureAssemble.assembleStreamListItems(inputStream);
                    }
                    break;
                } catch (Exception ex) {

                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(account);
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

    /**
     * Fetches cover art through the catalog URL. The reply has no status prefix; its bytes go
     * straight to the image decoder. Returns null when no metadata URL is available, when the
     * fetch returns null, or when the bytes do not decode as an image.
     */
    public static Bitmap getCoverArt(AccountInfo account,
            String albumName, String artistName) throws DidiomWebServiceException {
        Bitmap t = null;
        ByteArrayInputStream inputStream = null;

        if (streamMetaURL == null)
            getStreamMetaURL(account);

        if (streamMetaURL == null) {
            return t;
        }

        boolean catched = false;
        try {
            while (true) {
                try {
                    SecureQueryString query = new SecureQueryString("", sessionKey);
                    query.add("o", "getcoverart");
                    query.add("v", Values.Version);
                    query.add("a1", albumName);
                    query.add("a2", artistName + "");

                    // Unlike the other catalog calls, this one uses the no-zip fetch. The null
                    // check below keeps a null reply from reaching the decoder.
                    byte[] bData = HttpHelper.getWebpageNoZipContent(streamMetaURL + "id=" + account.getAccountID()
                            + "&par=" + query.toString() + "&v=" + Values.Version);
                    if (bData != null) {
                        inputStream = new ByteArrayInputStream(bData);
                        // BitmapFactory.decodeStream returns null rather than throwing for data it
                        // cannot decode, so bad image bytes do not trigger the retry.
                        t = BitmapFactory.decodeStream(inputStream);
                    }

                    break;
                    
                } catch (Exception ex) {

                    if (catched) {
                        throw new DidiomWebServiceException(ex.getMessage());
                    } else {
                        catched = true;
                        getStreamMetaURL(account);
                    }

                }
            }

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }

            }
        }

        return t;
    }

    /**
     * Reads a plain-text integer from the misc utilities page, with no status prefix: a body of
     * 150 gives 150. A null reply, or any exception such as text that does not parse, gives -1.
     */
    public static int getLiteTrackCount() {
        int t = -1;
        try {

            String query = "o=litetrackcountcheck&v=" + Values.Version;
            byte[] bData = HttpHelper.getWebpageNoZipContent(MiscUtilsURLBase, query);
            if (bData != null) {
                String ret = new String(bData);
                // Integer.valueOf does not trim, so a body such as 150 followed by a newline fails
                // to parse and yields -1.
                t = Integer.valueOf(ret).intValue();
            }

        } catch (Exception ex) {
            t = -1;
        }

        return t;
    }
    
    /**
     * Sends the same meta query as getStreamMetaURL but returns only its status int, leaving the
     * cached URL and key untouched. Any exception returns -1, which cannot be told apart from a
     * server status of -1.
     */
    public static int getMetaURLErrorCode(AccountInfo account) {
        int t = -1;
        ByteArrayInputStream inputStream = null;
        
        try {
            String query = "username="
                    + URLEncoder.encode(account.getAccountName()) + "&"
                    + "password=" + URLEncoder.encode(account.getPassword())
                    + "&" + "id=" + account.getAccountID();

            byte[] bData = HttpHelper.getWebpageUnZipContent(StreamQueryURLBase, query);

            inputStream = new ByteArrayInputStream(bData);

            // Nothing after the status is read, so the message that follows a negative status is
            // ignored.
            t = ParserUtils.readInt(inputStream);
 
        } catch (Exception ex) {
            t = -1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exc) {
                }
            }
        }

        return t;
    }

}
