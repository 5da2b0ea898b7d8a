/*
 * Fetches the contact details (address, email, phone number) from a SOAP web service and stores
 * them in the local ContactsDetails table, reporting progress and errors to a caller's Handler.
 * start marks the task in progress, registers a broadcast receiver under a package-specific action
 * name and posts the request. The reply arrives in onWebServiceBroadcastReceived, which checks the
 * server status code and passes the payload to HandleWSResponse. HandleWSResponse's message to
 * contactDetailsResponseHandler then triggers parseContactData. Outcomes are reported through
 * sendResult, which posts a TaskResult to the caller and, for a final status, unregisters the
 * receiver and clears the shared instance. Progress is reported as 30, then 60, then 100 on
 * success.
 */
package excel.serversync_contactdetails;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the broadcast callback so WebServiceBroadcastReceiver can forward the web service
 * result to this object.
 */
public class ContactDetails implements
		WebServiceBroadcastInterface {

	/**
	 * Shared object handed out by getInstance; sendResult sets it back to null after unregistering
	 * the receiver, so a later getInstance builds a fresh object.
	 */
	private static ContactDetails instance = null;
	private Context context;
	private Handler handler;
	/**
	 * Starts as YET_TO_START, becomes INPROGRESS in start and COMPLETED when the response handler
	 * gets a success message; start does nothing while it is INPROGRESS.
	 */
	private Constants.ServerSyncStatus status;
	/**
	 * Registered in start and unregistered by sendResult once a final status is sent; it stays
	 * null if start never reaches registration.
	 */
	private WebServiceBroadcastReceiver webServiceBroadcastReceiver;

	public ContactDetails(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		status = Constants.ServerSyncStatus.YET_TO_START;
	}

	/**
	 * While an instance exists, the context and handler passed here are ignored and the first
	 * caller's values are kept.
	 */
	public static ContactDetails getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new ContactDetails(context, handler);
		}
		return instance;
	}

	/**
	 * Reads the status of this object.
	 */
	public Constants.ServerSyncStatus getStatus() {
		return this.status;
	}

	public void setStatus(Constants.ServerSyncStatus status) {
		this.status = status;
	}

	/**
	 * Runs only the sending half of the sync; the rest continues asynchronously through the
	 * broadcast callback and the response handler.
	 */
	public void start() {

		if (getStatus() == Constants.ServerSyncStatus.INPROGRESS) {
			return;
		}

		if (Connectivity.isConnected(context)) {
			// Preset so the finally block can tell whether the request was dispatched. A caught
			// NullPointerException or ClassCastException leaves it set, so the finally block adds
			// a G1 log after the S2 or A1 log.
			TaskResult response = new TaskResult(Constants.ServerSyncStatus.CANCELLED,
					Constants.ServerSyncStatusCodes.S001, "CANCELLED");
			try {
				status = Constants.ServerSyncStatus.INPROGRESS;

				// If the lookup fails, pck stays null and the dereference below throws, which
				// lands in the NullPointerException handler with code S2.
				PackageInfo pck = null;
				try {
					pck = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					new RuntimeException();
				}
				// Must be the same action name given to ResponseHandler below, so the broadcast it
				// sends reaches this receiver.
				String BroadCastActionName = pck.packageName
						+ "contactDetailsWebServiceBraodCast";
				webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(
						this);
				// On O and later the overload with flags is used, and RECEIVER_NOT_EXPORTED keeps
				// other apps from sending to this receiver.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
					context.registerReceiver(webServiceBroadcastReceiver,
							new IntentFilter(BroadCastActionName), Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					context.registerReceiver(webServiceBroadcastReceiver,
							new IntentFilter(BroadCastActionName));
				}
				
				
				// The decrypted service details supply the endpoint url and the XmlInputText block
				// that goes into the envelope.
				JSONObject serviceUserDetails = Constants
						.getServiceAndUserDetailsDecrypt(context);

				String url = serviceUserDetails.getString("url");
				String method = "GetData";
				String xmlData = serviceUserDetails.getString("XmlInputText");

				// Fixed request body, wrapped in CDATA so it is not parsed as part of the SOAP
				// XML; it asks for the contact details with isZipRequired set to 0.
				String appType = "<![CDATA[<XmlData>    <getContactsDetails>        <getContact ></getContact>    </getContactsDetails><isZipRequired>0</isZipRequired></XmlData>]]>";
				String envlope = DownloadConstants.constructSoapEnvelop(method,
						url, xmlData, appType);
				TreeMap<String, String> headers = new TreeMap<String, String>();
				headers.put("Accept", "*/*");

				WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
				WebServiceWrapper asyncHttpRequest = new WebServiceWrapper(
						new ResponseHandler(context, BroadCastActionName, true),
						context, true);

				WebServiceWrapper.WebServiceRequest webServiceRequest = asyncHttpRequest.new WebServiceRequest(
						url, requestMethod,
						WebServiceWrapper.RequestProtocol.SOAP, null, null,
						headers, envlope);
				// The envelope travels with the request as callback data under the key "request".
				TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
				callBackData.put("request", envlope);

				webServiceRequest.setCallBackData(callBackData);

				// The reply is expected as a broadcast on BroadCastActionName, handled by
				// onWebServiceBroadcastReceived.
				asyncHttpRequest.fetchData(webServiceRequest, true, null);

				// the request is sent; failures from here on skip the general start failure log
				response = null;
				// An INPROGRESS result makes sendResult return early, so the receiver stays
				// registered for the reply.
				TaskResult progress = new TaskResult();
				// set server status
				progress.status = Constants.ServerSyncStatus.INPROGRESS;
				// set percentage
				progress.completionPercentage = 30;
				sendResult(progress);
			} catch (NullPointerException e) {
				e.printStackTrace();
				sendErrorLogInformation(new Exception().getStackTrace()[0]
						.getMethodName(), "start", e.toString(), "S2", "",
						"", context.getPackageName(), "exception");
			} catch (ClassCastException e) {
				e.printStackTrace();
				sendErrorLogInformation(new Exception().getStackTrace()[0]
						.getMethodName(), "start", e.toString(), "A1", "", "",
						context.getPackageName(), "exception");
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
				sendErrorLogInformation(new Exception().getStackTrace()[0]
						.getMethodName(), "start", e.toString(), "G1", "", "",
						context.getPackageName(), "exception");

			} finally {
				if (response != null) {
					sendErrorLogInformation(new Exception().getStackTrace()[0]
							.getMethodName(), "Start", "", "G1", "", "",
							context.getPackageName(), "exception");
				}
			}
		} else {
			// With no network this reports N1 as NONETWORK. On a first call no receiver has been
			// registered, so sendResult leaves the instance in place.
			sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
		}

	}

	/**
	 * Gets the outcome from HandleWSResponse. what 1 carries a DownloadResult to parse, and every
	 * other value is reported as FAILED.
	 */
	private Handler contactDetailsResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
                    DownloadResult response = (DownloadResult) msg.obj;
                    // The status becomes COMPLETED before parsing, so it stays COMPLETED even if
                    // parseContactData then reports an error.
                    ContactDetails.this.status = Constants.ServerSyncStatus.COMPLETED;
                    parseContactData(response);
	

					break;
				case -1:
					// Failed
					sendResult(new TaskResult(
							Constants.ServerSyncStatus.FAILED));
					break;
				default:
					sendResult(new TaskResult(
							Constants.ServerSyncStatus.FAILED));
					break;
				}
			} catch (Exception e) {
				// Any exception here, such as a ClassCastException on msg.obj, is reported to the
				// caller as FAILED.
				sendResult(new TaskResult(Constants.ServerSyncStatus.FAILED));
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onWebServiceBroadcastReceived(Intent intent) {
		  // Preset to FAILED. Any path that returns while this is still set gets a G1 log from the
		  // finally block, including the early return on a server exception message.
		  TaskResult response = new TaskResult(Constants.ServerSyncStatus.FAILED);
     
        try {
            // The network is checked again because the reply may arrive after connectivity is
            // lost.
            if (!Connectivity.isConnected(context)) {
                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
                return;
            }
            TaskResult progress = new TaskResult();
            // set server status
            progress.status = Constants.ServerSyncStatus.INPROGRESS;
            // set percentage
            progress.completionPercentage = 60;
            sendResult(progress);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String webserviceresult = bundle.getString("webserviceresult");
                // A missing result or the text "error" in any case is logged as N3 with type
                // serverNullResponse. That type falls into the last branch of
                // sendErrorLogInformation and is sent as NONETWORK.
                if (webserviceresult == null
                        || webserviceresult.toLowerCase().equals("error")) {
                    // Handle Webservice response error
                    response = null;
                    sendErrorLogInformation(
                            new Exception().getStackTrace()[0].getMethodName(),
                            "webserviceResponse",
                            "ErrorInResponse",
                            "N3",
                            "",
                            "",
                            this.context.getPackageName(),
                            "serverNullResponse");

                    return;
                }
                // The broadcast payload is JSON whose "response" field holds the XML reply as a
                // string.
                JSONObject resultObj = new JSONObject(webserviceresult);
                String responseString = resultObj.getString("response");

                Document doc = ResponseHandler.getXMLDocumentObj(responseString);
                Element exceptionElement = (Element) doc.getElementsByTagName(
                        "exception").item(0);
                String exceptionMessage = ResponseHandler.getValueByTag(
                        exceptionElement, "message");
                // A non-empty exception message ends processing here; response is still set, so
                // the finally block reports G1.
                if (!exceptionMessage.isEmpty()) {
                    return;
                }
                String statuscode = ResponseHandler.getValueByTag(doc,
                        "StatusCode");
                // Only S001 goes on. Any other code returns, and the finally block sends a G1 log
                // built on a new TaskResult, so the E001 code and message set here do not reach
                // the caller.
                switch (statuscode) {
                    case "S001":
                        break;
                    default:
                        response.statusCode = Constants.ServerSyncStatusCodes.E001;
                        response.statusMessage = "Failed to fetch data.";
                        return;
                }
                try {
                    // Cleared before the hand-off so the finally block does not log G1; from here
                    // the response handler reports the outcome.
                    response = null;
                    // HandleWSResponse posts its result to contactDetailsResponseHandler, which
                    // calls parseContactData on success.
                    HandleWSResponse wsResponseHandler = new HandleWSResponse(context, contactDetailsResponseHandler, "", this.getClass().getName());
                    wsResponseHandler.handleWSResponse(webserviceresult);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "S3", "", "", context.getPackageName(), "exception");
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "A1", "", "", context.getPackageName(), "exception");
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "S4", "", "", context.getPackageName(), "exception");

                }
            }

        } catch (NullPointerException e) {
            response = null;
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "S3", "", "", context.getPackageName(), "exception");

        } catch (ClassCastException e) {
            response = null;
            e.printStackTrace();
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "A1", "", "", context.getPackageName(), "exception");
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
            sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", e.toString(), "S4", "", "", context.getPackageName(), "exception");


        } finally {
            if (response != null) {
                sendErrorLogInformation(
                        new Exception().getStackTrace()[0].getMethodName(),
                        "webserviceResponse",
                        "",
                        "G1",
                        "",
                        "",
                        context.getPackageName(),
                        "exception");
            }
        }
	}

	/**
	 * Writes the first ContactsDetail element's attributes into the single-row ContactsDetails
	 * table and reports 100 percent on success.
	 */
	private void parseContactData(DownloadResult result) {
		// Stays as the result if no ContactsDetail element exists or the database is unavailable;
		// the finally block then reports G1.
		TaskResult response = new TaskResult(
				Constants.ServerSyncStatus.FAILED,
				Constants.ServerSyncStatusCodes.E001,
				"Contact details is empty from server");
		try {
            if (!Connectivity.isConnected(context)) {

                sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
                return;
            }

            // The XML comes from the DownloadResult. Only the first ContactsDetail element is
            // used, and any further ones are ignored.
            Document doc = ResponseHandler.getXMLDocumentObj(result.getXmlData());
            NodeList contactsDetailNodeList = doc
                    .getElementsByTagName("ContactsDetail");

            if (contactsDetailNodeList.getLength() > 0) {
                Element contactsDetailElement = (Element) contactsDetailNodeList
                        .item(0);
                // single quotes are doubled so the values stay inside their SQL literals
                String address = contactsDetailElement.getAttribute("OUPIAddress").replace("'", "''");
                String email = contactsDetailElement.getAttribute("OUPIEmail").replace("'", "''");
                String phoneNumber = contactsDetailElement
                        .getAttribute("OUPITellNumber").replace("'", "''");
               sqliteHelper sqlDB = new sqliteHelper(context);
                // If no database handle is available, nothing is written, and the finally block
                // reports G1 because response is still set.
                if (sqlDB.getDBBackgroundProcess("K12MyClass", context) == null) {
                    return;
                }
                //check contact details table has records or not
                if (sqlDB.ExecQuery("select * from ContactsDetails").length() > 0) {
                    sqlDB.ExecQuery("update ContactsDetails set Address='" + address
                            + "',Email='" + email + "',PhoneNumber='" + phoneNumber
                            + "'");
                } else {
                    String tableValues = "'" + address + "','" + email + "','"
                            + phoneNumber + "'";
                    sqlDB.ExecQuery("insert into ContactsDetails"
                            + "  (Address ,Email ,PhoneNumber) values"
                            + "(" + tableValues + ") ");
                }
                   // A COMPLETED status sends 100 percent to the caller and also makes sendResult
                   // unregister the receiver and clear the instance.
                   response = new TaskResult(
                        Constants.ServerSyncStatus.COMPLETED,
                        Constants.ServerSyncStatusCodes.S001, "Success");
                response.completionPercentage = 100;
                Log.d("ContactProgress",""+response.completionPercentage);
                sendResult(response);
                // Cleared so the finally block does not add a G1 log after a success.
                response = null;
            }

		} catch (NullPointerException e) {
			response = null;
			e.printStackTrace();
			sendErrorLogInformation(new Exception().getStackTrace()[0]
					.getMethodName(), "parsing", e.toString(), "S2", "", "",
					context.getPackageName(), "exception");

		} catch (SQLException e) {
			e.printStackTrace();
			response = null;
			sendErrorLogInformation(new Exception().getStackTrace()[0]
					.getMethodName(), "SQLparsing", e.toString(), "A2", "", "",
					context.getPackageName(), "exception");

		} catch (ClassCastException e) {
			response = null;
			e.printStackTrace();
			sendErrorLogInformation(new Exception().getStackTrace()[0]
					.getMethodName(), "parsing", e.toString(), "A1", "", "",
					context.getPackageName(), "exception");

		} catch (Exception e) {
			e.printStackTrace();
			response = null;
			sendErrorLogInformation(new Exception().getStackTrace()[0]
					.getMethodName(), "parsing", e.toString(), "A2", "", "",
					context.getPackageName(), "exception");

		} finally {
			if (response != null) {
				sendErrorLogInformation(new Exception().getStackTrace()[0]
						.getMethodName(), "parsing", "", "G1", "", "",
						context.getPackageName(), "exception");
			}
		}
	}

	/**
	 * Posts the result to the caller's handler. For every status other than INPROGRESS and
	 * YET_TO_START, it also unregisters the receiver and resets the shared instance.
	 */
	private void sendResult(TaskResult response) {
		// With no handler nothing is posted, but the receiver cleanup below still runs.
		if (handler != null) {
			// The ordinal of CONTANCT_DETAILS goes into what, so a handler shared by several sync
			// tasks can tell which task sent the message.
			Message message = Message.obtain(handler,
					Constants.ServerSyncAction.CONTANCT_DETAILS.ordinal(),
					response);
			message.sendToTarget();
		}
		if (response.status == Constants.ServerSyncStatus.INPROGRESS) {
			return;
		}
		try {
			// If unregisterReceiver throws, for example when the receiver is already unregistered,
			// the exception is caught before the instance is cleared, so the instance stays set.
			if (webServiceBroadcastReceiver != null
					&& response.status != Constants.ServerSyncStatus.YET_TO_START) {
				context.unregisterReceiver(webServiceBroadcastReceiver);
				ContactDetails.instance = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an error TaskResult and sends it through sendResult. Callers pass the enclosing
	 * method name taken from a fresh Exception's top stack frame. For example, an N3 error gives
	 * error_detail
	 * "N3:ContactDetails:onWebServiceBroadcastReceived:webserviceResponse:ErrorInResponse".
	 */
	private void sendErrorLogInformation(String methodName,
			String ExceptionString, String stackTraceInfo, String errorCode,
			String ClassID, String SubjectID, String PackageName,
			String TypeOferror) {
		String error_message = "";

		String error_detail = errorCode + ":" + "ContactDetails" + ":"
				+ methodName + ":" + ExceptionString + ":" + stackTraceInfo;
		String Module = this.getClass().getName();
		JSONObject errorLogJSONOBJ = null;
		TaskResult response = new TaskResult();
		try {

			// Type "network" maps to NONETWORK with the network message, and "exception" maps to
			// FAILED with the exception message. Any other type, such as serverNullResponse, gets
			// the server error message but also NONETWORK.
			if (TypeOferror.equals("network")) {
				error_message = Constants.constructErrorMessage(
						Constants.networkMessage, errorCode);
				response.status = Constants.ServerSyncStatus.NONETWORK;
			} else if (TypeOferror.equals("exception")) {
				error_message = Constants.constructErrorMessage(
						Constants.exceptionMessage, errorCode);
				response.status = Constants.ServerSyncStatus.FAILED;
			} else {
				error_message = Constants.constructErrorMessage(
						Constants.serverErrorMessage, errorCode);
				response.status = Constants.ServerSyncStatus.NONETWORK;
			}

			response.errorCode = errorCode;

			// The error fields go into a JSON object attached to the TaskResult, so the caller
			// receives them with the status.
			errorLogJSONOBJ = new JSONObject();
			errorLogJSONOBJ.put("ClassID", ClassID);
			errorLogJSONOBJ.put("SubjectID", SubjectID);
			errorLogJSONOBJ.put("Module", Module);
			errorLogJSONOBJ.put("Error_Message", error_message);
			errorLogJSONOBJ.put("Error_Detail", error_detail);
			errorLogJSONOBJ.put("Error_Code", errorCode);
			errorLogJSONOBJ.put("Type_of_error", TypeOferror);
			response.errorLogJSONObject = errorLogJSONOBJ;
			// Both FAILED and NONETWORK are final statuses, so this call also unregisters the
			// receiver when one is registered.
			sendResult(response);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
