/*
 * Runs one user-details sync against a SOAP web service and stores the returned profile in the
 * local SQLite database. `start` registers a broadcast receiver on a package-specific action and
 * reads the active user from `UserDetails`. It then posts a SOAP envelope built from either that
 * UserID or the decrypted stored credentials. The reply arrives in
 * `onWebServiceBroadcastReceived`, which checks the exception message and StatusCode before
 * handing the payload to `HandleWSResponse`. That class reports back through
 * `userDetailsResponseHandler`, and `parseUserData` writes the first user element into
 * `UserDetails` and `OganizationDetails`. Progress (30, 60, 100 percent) and errors reach the
 * caller's `Handler` through `sendResult`, where any result other than INPROGRESS unregisters the
 * receiver and clears the shared instance.
 */
package excel.serversync_userdata;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.WebConstants;
import com.norratec.WebServiceWrapper;

import excel.download.DownloadConstants;
import excel.download.DownloadResult;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.TaskResult;
import excel.webservice.HandleWSResponse;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class User implements WebServiceBroadcastInterface {

    /**
     * Shared instance; `sendResult` sets it back to null after a final result, so the next
     * `getInstance` call builds a new object with fresh context and handler.
     */
    private static User instance;

    /**
     * While an instance exists, the context and handler passed here are ignored, so a caller with
     * a different `Handler` keeps receiving messages on the old one until a final result clears
     * the instance.
     */
    public static User getInstance(Context context, Handler handler) {
        if (instance == null)
            instance = new User(context, handler);
        return instance;
    }

    public Constants.ServerSyncStatus getStatus() {
        return status;
    }

    public void setStatus(Constants.ServerSyncStatus status) {
        this.status = status;
    }

    /**
     * Set to INPROGRESS by `start` and to COMPLETED by `userDetailsResponseHandler`; `start` does
     * nothing while it reads INPROGRESS.
     */
    private Constants.ServerSyncStatus status;
    private Context context;
    private Handler handler;
    private User(Context context, Handler handler) {
        this.context = context;
        this.status = Constants.ServerSyncStatus.YET_TO_START;
        this.handler = handler;
    }

    /**
     * Sends the request and returns without waiting. `result` works as a flag: it stays non-null
     * only when no request was sent and nothing was reported, in which case `finally` reports a
     * generic G1 failure. For example, no active user, a logged-out user or an empty credentials
     * query all end in that G1 report.
     */
    public void start() {
        if (!Connectivity.isConnected(context)){
            // Without a network the call stops here, before the receiver is registered and before
            // `status` changes.
            sendErrorLogInformation("", "", "", "N1","", "", "", "network");
            return;
        }
        if (status == Constants.ServerSyncStatus.INPROGRESS)
            return;
        TaskResult result = new TaskResult(Constants.ServerSyncStatus.FAILED);
        try {
            status = Constants.ServerSyncStatus.INPROGRESS;
            PackageInfo pInfo;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("getPackageManager().getPackageInfo() failed in User class");
            }
            // The same action string is passed to the `ResponseHandler` below, so the receiver
            // registered here and the response delivery use one name.
            String action = pInfo.packageName + "userDetailsWebServiceBraodCast";
            webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(this);

            // From Android O on, the registration carries a flag that keeps broadcasts from other
            // apps from reaching this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(
                        webServiceBroadcastReceiver,
                        new IntentFilter(action),
                        Context.RECEIVER_NOT_EXPORTED);
            }
            else
                context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(action));

            sqliteHelper objDB = new sqliteHelper(context);
            if (objDB.getDBBackgroundProcess("K12MyClass", context) != null) {


                // The decrypted login details must contain `isUserLoggedIn`; if the key is
                // missing, `getString` throws, and the outer catch reports it.
                JSONObject obj = Constants.getUserLoginDetailsDataDecrypt(context);
                String isUserLoggedIn = obj.getString("isUserLoggedIn");


                JSONArray jsonUserArr = null;
                JSONObject jsonUser = null;
                String  userId = "";
                int isERPLogin=0;

                // If several rows are active, the loop leaves the last row's UserID and
                // IsERPLogin. An empty result leaves `userId` as "", so no request is sent.
                jsonUserArr = objDB.ExecQuery("select UserID,IsERPLogin from UserDetails where isUserActive = 1");
                if (jsonUserArr != null && jsonUserArr.length() > 0) {
                    for (int i = 0; i < jsonUserArr.length(); i++) {
                        jsonUser = jsonUserArr.getJSONObject(i);
                        userId = jsonUser.getString("UserID");
                        isERPLogin=jsonUser.getInt("IsERPLogin");
                    }
                }

                if (!userId.isEmpty())
                {
                    JSONObject jsonObjData = null;
                    String PostIdentity = "";
                    String PostName = "";
                    String InputStr = "";
                    String loginInputStr = "";
                    String userIdInputstr="";
                    // Only a stored value of "1", in any case, sends a request; any other value
                    // falls through to the G1 report in `finally`.
                    if (isUserLoggedIn.equalsIgnoreCase("1")) {

                        JSONArray arrUserLoginDetails=objDB.ExecQuery("select UserName, Password from UserDetails where UserID = "+ userId);
                        if(arrUserLoginDetails.length() > 0){

                            for(int jsonIndex = 0; jsonIndex < arrUserLoginDetails.length(); jsonIndex++){
                                // A `JSONException` for one row is printed and skipped. The
                                // request strings then keep their earlier values, or "", and the
                                // request is still sent.
                                try {
                                    JSONObject jsonLoginObj = arrUserLoginDetails.getJSONObject(jsonIndex);
                                    String userName = jsonLoginObj.getString("UserName");
                                    String passWord = jsonLoginObj.getString("Password");
                                    // UserName and Password are stored encrypted and are decrypted
                                    // here before being placed in the XML.
                                    userName = WebConstants.decryptSenData(userName);
                                    passWord = WebConstants.decryptSenData(passWord);
                                    jsonObjData = Constants.getServiceAndUserDetailsDecrypt(context);
                                    PostIdentity = "GetData";
                                    PostName = jsonObjData.getString("url");
                                    InputStr = jsonObjData.getString("XmlInputText");
                                    // throws if organizationId is missing
                                    jsonObjData.getString("organizationId");
                                    // The credentials go into single-quoted XML attributes, so
                                    // they pass through `escapeXml`. Both payloads are built, and
                                    // IsERPLogin chooses one below.
                                    loginInputStr = "<![CDATA[<XmlData><users><user username='" + escapeXml(userName) + "' password='" + escapeXml(passWord) + "' schoolcode=''  roleName='Teacher'></user></users><isZipRequired>1</isZipRequired></XmlData>]]>";
                                    userIdInputstr="<![CDATA[<XmlData><users><user userId='" + userId + "' roleName='Teacher'></user></users><isZipRequired>1</isZipRequired></XmlData>]]>";
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            String soapEnvelop = "";
                            // An IsERPLogin of 1 sends the userId payload; any other value sends
                            // the username and password payload.
                            if(isERPLogin==1) {
                                soapEnvelop = DownloadConstants.constructSoapEnvelop(PostIdentity, PostName, InputStr,userIdInputstr);
                            }
                            else
                            {
                                soapEnvelop = DownloadConstants.constructSoapEnvelop(PostIdentity, PostName, InputStr,loginInputStr);
                            }
                            TreeMap<String, String> headers = new TreeMap<>();
                            headers.put("Accept", "*/*");
                            WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
                            WebServiceWrapper webServiceWrapper = new WebServiceWrapper(new ResponseHandler(context,action,true),context,true);
                            WebServiceWrapper.WebServiceRequest request = webServiceWrapper.new WebServiceRequest(PostName,requestMethod,WebServiceWrapper.RequestProtocol.SOAP,null,null,headers,soapEnvelop);
                            TreeMap<String, Object> callBackData = new TreeMap<>();
                            callBackData.put("request", soapEnvelop);
                            request.setCallBackData(callBackData);
                            // The fetch runs asynchronously, and its response comes back as a
                            // broadcast to `onWebServiceBroadcastReceived`.
                            webServiceWrapper.fetchData(request, true, null);
                            // Clearing `result` stops the G1 report in `finally`. The receiver
                            // stays registered so it can receive the response.
                            result = null;
                            TaskResult progressResult = new TaskResult();
                            progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
                            progressResult.completionPercentage = 30;
                            sendResult(progressResult);
                            return;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // already reported here, so the generic log in finally is skipped
            result = null;
            // The first stack frame of a new Exception names the method it was created in, here
            // `start`. The catch sets `result` to null so `finally` does not report a second time.
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceRequest", e.toString(), "G1", "", "", context.getPackageName(), "exception");

        } finally {
            if (result != null)
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),"Start", "", "G1", "","",context.getPackageName(), "exception");

        }
    }


    /**
     * Created in `start` and unregistered in `sendResult` once a result other than INPROGRESS is
     * sent.
     */
    private WebServiceBroadcastReceiver webServiceBroadcastReceiver;
    /**
     * Reports 60 percent first, then reads the `webserviceresult` extra as JSON whose `response`
     * field holds the XML. Returning early with `result` still set, as when extras are missing or
     * an exception message is present, leads `finally` to log a generic G1 failure.
     */
    @Override
    public void onWebServiceBroadcastReceived(Intent intent) {

        if (!Connectivity.isConnected(context))
        {
            sendErrorLogInformation("", "", "", "N1","", "", "", "network");
            return;
        }
        String webserviceResult = null;
        // `result` is the same kind of flag as in `start`: each path that reports on its own sets
        // it to null first.
        TaskResult result = new TaskResult(Constants.ServerSyncStatus.FAILED, Constants.ServerSyncStatusCodes.E001, "Failed");
        try {
            TaskResult progressResult = new TaskResult();
            progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
            progressResult.completionPercentage = 60;
            sendResult(progressResult);
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            webserviceResult = extras.getString("webserviceresult");
            // A null result or the text "error" in any case is reported as N3 with the
            // `serverNullResponse` type, which `sendErrorLogInformation` turns into a NONETWORK
            // status.
            if (webserviceResult == null || webserviceResult.toLowerCase().equals("error")) {
                result = null;
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", webserviceResult, "N3","","", context.getPackageName(), "serverNullResponse");

                return;
            }

            JSONObject jsonObjServiceResult = new JSONObject(webserviceResult);
            String response = jsonObjServiceResult.getString("response");
            Document xmlDoc = ResponseHandler.getXMLDocumentObj(response);

            NodeList nodesException = xmlDoc.getElementsByTagName("exception");
            Element exceptionElement = (Element) nodesException.item(0);
            String exceptionMessage = ResponseHandler.getValueByTag(exceptionElement, "message");
            // A non-empty message inside the `exception` element ends the method with `result`
            // still set, so only the generic G1 report is sent.
            if (!exceptionMessage.isEmpty())
                return;

             // If no StatusCode value comes back as null, the switch below throws a
             // `NullPointerException`, which the catch reports as S4.
             String statusCode = ResponseHandler.getValueByTag(xmlDoc, "StatusCode");
            // Set before the switch, so the E003, E002 and default error results go out as
            // COMPLETED. Because that status is not INPROGRESS, `sendResult` also unregisters the
            // receiver.
            result.status = Constants.ServerSyncStatus.COMPLETED;

             switch (statusCode) {
                // Only S001 continues to the payload handling below; every other code sends its
                // message and returns.
                case "S001"://Success
                     break;
                case "E003"://password changed
                    result.statusCode = Constants.ServerSyncStatusCodes.E003;
                    result.statusMessage = "Your password has been changed. Please login with new password.";
                    sendResult(result);
                    result = null;
                    return;
                case "E002"://User is inactive.
                    result.statusCode = Constants.ServerSyncStatusCodes.E002;
                    result.statusMessage = "Your account has been deactivated. Please contact your school administrator.";
                    sendResult(result);
                    result = null;
                    return;
                default:
                    result.statusCode = Constants.ServerSyncStatusCodes.E001;
                    result.statusMessage = "Failed to fetch data. Please relogin...";
                    sendResult(result);
                    result = null;
                    return;

            }

            result = null;
            // `HandleWSResponse` receives the full JSON string and `userDetailsResponseHandler`.
            // The receiver stays registered until `parseUserData` or an error sends a final
            // result.
            new HandleWSResponse(context, userDetailsResponseHandler,"",
                    this.getClass().getName()).handleWSResponse(webserviceResult);

        } catch (Exception e) {
            result = null;
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),"webserviceResponse", e.toString(),  "S4","","", context.getPackageName(), "exception");

            e.printStackTrace();
        } finally {
            if (result != null)
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", "", "G1","","", context.getPackageName(), "exception");
        }

    }

    /**
     * Every result goes to the caller's handler with `what` set to the `USER_DETAILS` ordinal and
     * `obj` set to the result. For example, the 30 and 60 percent INPROGRESS results stop at the
     * return below, while the 100 percent COMPLETED result also unregisters and clears the
     * instance.
     */
    private void sendResult(TaskResult result) {
        Log.e("UserinsidesendRslt"," "+result.status);
        if (handler != null)
            Message.obtain(handler, Constants.ServerSyncAction.USER_DETAILS.ordinal(), result).sendToTarget();
        if (result.status == Constants.ServerSyncStatus.INPROGRESS)
            return;
        try {
            // A result with status YET_TO_START leaves the receiver registered. Results from
            // `sendErrorLogInformation` carry NONETWORK or FAILED, so they unregister it.
            if (webServiceBroadcastReceiver != null && result.status != Constants.ServerSyncStatus.YET_TO_START) {
                context.unregisterReceiver(webServiceBroadcastReceiver);
                instance = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A `Handler` built with no arguments binds to the Looper of the creating thread. This field
     * is initialised when the constructor runs, so the thread that first calls `getInstance` must
     * have a Looper.
     */
    private Handler userDetailsResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A `what` of 1 carries a `DownloadResult`; any other value is reported as G1 and
                // nothing is parsed.
                if (msg.what == 1) {
                    DownloadResult downloadRes = (DownloadResult) msg.obj;
                    // Marked COMPLETED before parsing, so `status` stays COMPLETED even if
                    // `parseUserData` later fails.
                    status = Constants.ServerSyncStatus.COMPLETED;
                    parseUserData(downloadRes);
                } else
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),"userDetailsResponseHandler", "", "G1","","", context.getPackageName(), "exception");

            } catch (Exception e) {
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),"userDetailsResponseHandler", "","G1","","", context.getPackageName(), "exception");

                e.printStackTrace();
            }

        }
    };

    /**
     * Reads the first `user` element of the downloaded XML, builds file paths under the extracted
     * directory, and updates both tables for that UserID.
     */
    private void parseUserData(DownloadResult downloadResult) {

        // Used as a flag in the same way as in the other methods: any path that reports on its own
        // sets it to null, and otherwise `finally` logs G1.
        TaskResult result = new TaskResult(Constants.ServerSyncStatus.FAILED, Constants.ServerSyncStatusCodes.E001, "User details is empty from server");

        try {
            if (!Connectivity.isConnected(context))
            {
                result = null;
                sendErrorLogInformation("", "", "", "N1","", "", "", "network");
                return;
            }
            Document xmlDoc = ResponseHandler.getXMLDocumentObj(downloadResult.getXmlData());
            NodeList nList = xmlDoc.getElementsByTagName("user");
            String extractPath = downloadResult.getPath();
            // The path arrives wrapped in ExtractedDirectoryPath tags; removing them leaves the
            // plain directory string.
            extractPath = extractPath.replace("<ExtractedDirectoryPath>", "").replace("</ExtractedDirectoryPath>", "");
            sqliteHelper objDB = new sqliteHelper(context);
            // A missing database or a response with no `user` element is reported with code N1 and
            // the network type.
            if (objDB.getDBBackgroundProcess("K12MyClass", context)!=null && (nList.getLength() != 0)) {

                Element element = (Element) nList.item(0);
                // DOM `getAttribute` returns an empty string for a missing attribute, so an absent
                // field is written to its column as "".
                String userId = element.getAttribute("userid");
                String firstName = element.getAttribute("fullName");
                String loginName = element.getAttribute("loginName");
                String schoolcode = element.getAttribute("schoolcode");
                String schoolname = element.getAttribute("schoolname");
                String address = element.getAttribute("address");
                String MobileNum = element.getAttribute("mobilenum");
                String photo = element.getAttribute("Photo");
                String orgLogo = element.getAttribute("OrganizationLogo");

                String LastName = element.getAttribute("LastName");
                String FirstName = element.getAttribute("FirstName");
                String EmailId = element.getAttribute("Email");
                String SecurityQuestion = element.getAttribute("SecurityQuestion");
                String SecurityAnswer = element.getAttribute("SecurityAnswer");
                String IsFirstTimePasswordUpdated = element.getAttribute("IsFirstTimePasswordUpdated");
                String  organizationId = element.getAttribute("organizationId");
                String  acadymicStartDate = element.getAttribute("academicStartDate");
                String  acadymicEndDate = element.getAttribute("academicEndDate");

                // The answer is encrypted before it is stored; the emptiness check below looks at
                // the raw attribute instead.
                SecurityAnswer = WebConstants.encryptSenData(SecurityAnswer);

                // An empty security answer forces IsFirstTimePasswordUpdated to "0", whatever the
                // server sent.
                if (element.getAttribute("SecurityAnswer") == null || element.getAttribute("SecurityAnswer").isEmpty()) {
                    IsFirstTimePasswordUpdated = "0";
                }

                // Example: an extractPath of "/data/x/" and a photo of "/img/a.png" join to
                // "/data/x//img/a.png", and collapsing "//" gives "/data/x/img/a.png". An empty
                // photo stays "". The Photo column receives the raw attribute, and UserImagePath
                // receives the joined path.
                String photoPath = photo;
                if (photo != null && !photo.isEmpty())
                    photoPath = extractPath + photo;
                photoPath = photoPath.replaceAll("//", "/");
                if (orgLogo != null && !orgLogo.isEmpty())
                    orgLogo = extractPath + orgLogo;
                orgLogo = orgLogo.replaceAll("//", "/");
                // Stored encrypted, which matches `start`, where UserName is decrypted before use.
                loginName = WebConstants.encryptSenData(loginName);
                // Text values have their quotes doubled by `escapeSql`; SecurityQuestion and the
                // encrypted SecurityAnswer go through `stringToASCII` instead.
                objDB.ExecQuery("update UserDetails set UserName='" + escapeSql(loginName) + "',UserFullName='" + escapeSql(firstName)
                        + "',SchoolCode='" + escapeSql(schoolcode) + "',SchoolName='" + escapeSql(schoolname) + "',UserImagePath  = '" + escapeSql(photoPath) + "',OrgLogoPath  = '" + escapeSql(orgLogo) + "'," +
                        "firstName='" + escapeSql(FirstName) + "',SecurityQuestion='" + excel.k12teacherapp.Constants.stringToASCII(SecurityQuestion) + "',SecurityAnswer='" + excel.k12teacherapp.Constants.stringToASCII(SecurityAnswer) + "',LastName='" + escapeSql(LastName) + "',EmailId='" +
                        escapeSql(EmailId) + "',address='" + escapeSql(address) + "',Photo='" + escapeSql(photo) + "',MobileNo='" + escapeSql(MobileNum) + "',IsFirstTimePasswordUpdated='" + escapeSql(IsFirstTimePasswordUpdated) + "',OrganizationId='" + escapeSql(organizationId) + "'where UserID='" + escapeSql(userId) + "'");
                // Copies the same organization ID and logo path into the `OganizationDetails` row
                // for this UserID, together with the academic start and end dates.
                objDB.ExecQuery("update OganizationDetails set OrganizationId = '" + escapeSql(organizationId) + "',OrgLogoPath='" + escapeSql(orgLogo) + "',AcademicStartDate = '" + escapeSql(acadymicStartDate) + "',AcademicEndDate = '" + escapeSql(acadymicEndDate) + "'where" +
                        "  UserID='" + escapeSql(userId) + "'");

                // The final 100 percent result; `sendResult` unregisters the receiver and clears
                // the shared instance.
                result = new TaskResult(Constants.ServerSyncStatus.COMPLETED, Constants.ServerSyncStatusCodes.S001, "User details table updated");
                result.completionPercentage = 100;
                sendResult(result);
                result = null;

            }
            else
            {
                result = null;
                sendErrorLogInformation("", "", "",  "N1","", "", "", "network");
            }
        } catch (NullPointerException ex) {
            result = null;
            ex.printStackTrace();
            // A `NullPointerException` is reported as A2, a `ClassCastException` (for example,
            // from the Element casts) as A1, and any other exception as G1. Each catch sets
            // `result` to null so `finally` adds no second report.
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),"parsing", ex.toString(),"A2","","", context.getPackageName(), "exception");
        } catch (ClassCastException ex) {
            result = null;
            ex.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", ex.toString(),  "A1","","",context.getPackageName(), "exception");
        } catch (Exception ex) {
            result = null;
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", ex.toString(),  "G1","","",context.getPackageName(), "exception");
            ex.printStackTrace();
        } finally {
            if (result != null)
                sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parsing", "", "G1","","", context.getPackageName(), "exception");

        }
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        // Null passes through as null, which string concatenation then writes as the text "null".
        // For example, O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    // Escapes characters that would break an XML attribute value.
    private static String escapeXml(String value) {
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again. For example, a<b&c becomes a&lt;b&amp;c.
        return value == null ? null : value.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }


    /**
     * Wraps an error in a `TaskResult` that carries a JSON error log and delivers it through
     * `sendResult`. The type "network" maps to NONETWORK, "exception" maps to FAILED, and any
     * other type, such as "serverNullResponse", maps to NONETWORK with the server message.
     */
    private void sendErrorLogInformation(String functionName, String subModule, String exceptionString,  String errorCode,String classId, String subjectId, String packageName, String errorOfType) {
        try {
            // Example: code N3, function `onWebServiceBroadcastReceived`, sub-module
            // `webserviceResponse` and text "error" give
            // "N3:User:onWebServiceBroadcastReceived:webserviceResponse:error".
            String errorDetails = errorCode + ":User:" + functionName + ":" + subModule + ":" + exceptionString;
            String module = this.getClass().getName();
            TaskResult result = new TaskResult();
            String errorMessage = "";
            if (errorOfType.equals("network")) {
                errorMessage = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
                result.status = Constants.ServerSyncStatus.NONETWORK;
            } else if (errorOfType.equals("exception")) {
                errorMessage = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
                result.status = Constants.ServerSyncStatus.FAILED;
            } else {
                errorMessage = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
                result.status = Constants.ServerSyncStatus.NONETWORK;
            }
            result.errorCode = errorCode;
            result.errorLogJSONObject = new JSONObject();
            result.errorLogJSONObject.put("ClassID", classId);
            result.errorLogJSONObject.put("SubjectID", subjectId);
            result.errorLogJSONObject.put("Module", module );
            result.errorLogJSONObject.put("Error_Message", errorMessage);
            result.errorLogJSONObject.put("Error_Detail", errorDetails);
            result.errorLogJSONObject.put("Error_Code", errorCode);
            result.errorLogJSONObject.put("Type_of_error", errorOfType);
            sendResult(result);
        } catch (Exception ex) {
            // If building or sending the error log throws, the exception is only printed, and the
            // caller receives no result for this error.
            ex.printStackTrace();
        }
    }


}
