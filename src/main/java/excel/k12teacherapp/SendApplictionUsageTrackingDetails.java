/*
 * Sends finished app-usage records from the local K12MyClass database to a SOAP web service in a
 * single request. Rows whose EndDateTime is not empty are read, each becomes one
 * ApplicationUsageTimeHistory element, and constructSoapEnvelop wraps them all in one envelope.
 * The request is posted through WebServiceWrapper, which reports to the static handler, so
 * setHandler should be called before the service is started. Errors are printed and not rethrown.
 */
package excel.k12teacherapp;

import android.app.IntentService;
import android.content.Intent;

import com.excel.launcherconstants.LauncherConstant;
import com.norratec.WebServiceWrapper;
import com.norratec.WebServiceWrapper.RequestMethod;
import com.norratec.WebServiceWrapper.RequestProtocol;
import com.norratec.WebServiceWrapper.WebServiceRequest;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendApplictionUsageTrackingDetails extends IntentService{
	
	
	/**
	 * Stored in a static field shared by every instance of the service; it is read when the
	 * request is built, not when it is set.
	 */
	public static void setHandler(ResponseHandler handler) {
		SendApplictionUsageTrackingDetails.handler = handler;
	}
	static ResponseHandler handler;
	
	public SendApplictionUsageTrackingDetails() {
		super("SendApplictionUsageTrackingDetails");
	}

	protected void onHandleIntent(Intent intent) {
		try {
			System.out.println("SendApplictionUsageTrackingDetails calleeeeed");
			sqliteHelper dbOpenHelper;
			dbOpenHelper = new sqliteHelper(this);
			// Nothing is read or sent unless the database can be opened.
			if (dbOpenHelper.getDB("K12MyClass") != null) {
				JSONArray jsonArray = dbOpenHelper
						.ExecQuery("select UserId,ModuleId,ParentId,StartDateTime,EndDateTime from ApplicationUsageTracking where EndDateTime != ''");
				// With no finished rows no request is made at all.
				if(jsonArray.length() > 0){
					String xmlInputText = "",soapAction="",url="",historyXml="";
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject result = (JSONObject)jsonArray.getJSONObject(i);
							String userId = result.getString("UserId").toString(); 
							String moduleId = result.getString("ModuleId").toString();
							String parentId = result.getString("ParentId").toString();
							String startDateTime = result.getString("StartDateTime").toString();
							String endDateTime = result.getString("EndDateTime").toString();
							// Service details are re-read for each row, and soapAction, url and
							// xmlInputText are overwritten each time, so the request uses the
							// values from the last row that parsed.
							JSONObject serviceDetails = excel.serversync.Constants.getServiceAndUserDetailsDecrypt(SendApplictionUsageTrackingDetails.this);
							soapAction = serviceDetails.getString("soapAction");
							url = serviceDetails.getString("url");
							xmlInputText = serviceDetails.getString("XmlInputText");
							String organizationId = serviceDetails.getString("organizationId");
							// For example, a row with UserId 7 and ModuleId 3 appends
							// <ApplicationUsageTimeHistory userId='7' ... moduleId='3' .../>, and
							// the elements are joined in row order.
							historyXml = historyXml + "<ApplicationUsageTimeHistory userId='"+userId+"'" +" organizationId='"+organizationId+"'"+" parentId='"+parentId+"'"+" moduleId='"+moduleId+"'"+" startDateTime='"+startDateTime+"'"+" endDateTime='"+endDateTime+"'"+" />";
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
						String soapEnvelop = constructSoapEnvelop(soapAction,
								url, xmlInputText, historyXml);
						System.out
								.println("soapEnvelop application Usage Tracking---"
										+ soapEnvelop);

						TreeMap headers = new TreeMap<String, String>();
						headers.put("Accept", "*/*");
						RequestMethod requestMethod = RequestMethod.POST;
						WebServiceWrapper webServiceWrapper = new WebServiceWrapper(
								handler, getApplicationContext(), true);
						WebServiceRequest sampleRequest2 = webServiceWrapper.new WebServiceRequest(
								url, requestMethod, RequestProtocol.SOAP, null, null,
								headers, soapEnvelop);
						TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
						// The envelope travels with the request as callback data, so the response
						// handler can see what was sent.
						callBackData.put("request", soapEnvelop);
						sampleRequest2.setCallBackData(callBackData);
						
						webServiceWrapper.fetchData(sampleRequest2,
								true, null);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the history in XmlData with isZipRequired 0 and places it as CDATA inside an element
	 * named by xmlInputText, inside GetDataRequest, inside an element named by soapAction. A Time
	 * element holding the current time follows as a sibling in the SOAP 1.2 body.
	 */
	public String constructSoapEnvelop(String soapAction, String url,
			String xmlInputText, String historyXml) {

		String xmlString = "";

		xmlString = "<XmlData><ApplicationUsageTimeHistorys>" + historyXml
				+ "</ApplicationUsageTimeHistorys>" + "<isZipRequired>0</isZipRequired>" +
				"</XmlData>";

		String soapEnvelope = "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:tem='http://tempuri.org/'>"
				+ "<soap:Header/><soap:Body><tem:"
				+ soapAction
				+ ">"
				+ "<tem:GetDataRequest>"
				+ "<tem:" + xmlInputText + ">"
				+ "<![CDATA[" +xmlString + "]]>"
				+ "</tem:"+ xmlInputText + ">"
				+ " </tem:GetDataRequest></tem:" + soapAction + ">"
				+ " <tem:Time>" + LauncherConstant.getCurrentTime() + "</tem:Time> " 
				+ "</soap:Body></soap:Envelope>";

		System.out.println("soapEnvelope ::" + soapEnvelope);

		return soapEnvelope;

	}
}
