/*
 * Performs the same SOAP-style request as the asynchronous requester, but on the caller's thread,
 * and returns the output. It has no handler, so the caller checks Ex for failure and otherwise
 * reads the status code, the response body and the Date header. Android forbids network calls on
 * the main thread, so callers must run it elsewhere.
 */
package excel.k12teacherapp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class NativeWebServReqstrSync  {


	protected void onProgressUpdate(Integer... values) {
	}

	public  NativeWebServReqstrOutput doInBackgroundSync(NativeWebServReqstrInput... params) {
		// Only the first argument is used.
		NativeWebServReqstrInput input       = params[0];
		NativeWebServReqstrOutput output     = new NativeWebServReqstrOutput();  
		URL                            url        = null;
		DataOutputStream               dataoutstream = null; 
		BufferedInputStream            inputStream;
		HttpURLConnection url1 = null;

		String ServiceUrl  = input.ServiceUrl;
		String MethodName  = input.MethodName;
		String Action      = input.Action;
		String SoapRequest = input.SOAPRequestXML;
		String servertime = "";		
		try {
			Log.e("NativeWebServReqstr", "aServiceUrl= "+ServiceUrl);
			url        = new URL(ServiceUrl);		
		} catch (MalformedURLException e) {
			Log.e("NativeWebServReqstr", "Bad URL", e);
			output.Ex  = e;	
			return output;
		}


		try { 
			Log.e("NativeWebServReqstr", "before url.openConnection");
			url1 = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			Log.e("NativeWebServReqstr", "Error opening connection", e);
			output.Ex  = e;	
			return output;
		}

		// GET_SERVER_TIME skips doOutput and the body, which keeps the method GET.
		if(!MethodName.equals("GET_SERVER_TIME")){


			url1.setDoOutput( true ); // Triggers POST.
		}
		try {
			/* set header information*/
			Log.e("NativeWebServReqstr", "before setRequestMethod1");
			if (MethodName.equals("GET_SERVER_TIME")) {
				url1.setRequestMethod("GET");
			}else{
				url1.setRequestMethod("POST");	
			}
			Log.e("NativeWebServReqstr", "before setRequestMethod2");
			url1.setRequestProperty("Accept","*/*");
			Log.e("NativeWebServReqstr", "before setRequestMethod3");
			// The namespaced action goes in Content-Type; the SOAPAction header below gets the
			// bare Action.
			url1.setRequestProperty("Content-Type","application/soap+xml;charset=UTF-8;action=\"http://tempuri.org/"+Action+"\"");
			Log.e("NativeWebServReqstr", "before setRequestMethod4= "+Action);
			if (!MethodName.equals("GET_SERVER_TIME")) {
				url1.setRequestProperty("SOAPAction", Action);
			} 
			url1.setConnectTimeout(60000);     
			url1.setReadTimeout(60000);
		} catch (ProtocolException e) {
			Log.e("NativeWebServReqstr", "Error setting header", e);
			output.Ex  = e;	
			return output; 
		} 

		/* post SOAP request to end point */
		try {

			url1.connect();Log.e("NativeWebServReqstr", "after urlConnection connect ");
			if (!MethodName.equals("GET_SERVER_TIME")){    		
				dataoutstream = new DataOutputStream( url1.getOutputStream() );

				dataoutstream.write(SoapRequest.getBytes());
			}
			// Sends the request and waits up to the 60 s read timeout for the status line.
			final int code = url1.getResponseCode();
			Log.e("NativeWebServReqstr", "after response= "+code);
			// Error statuses make this throw, so the caller sees them only through Ex.
			inputStream = new BufferedInputStream(url1.getInputStream());
			Log.e("NativeWebServReqstr", "after url.openStream ");
			byte[] buff    = new byte[1024];
			int    bytesRead  = 0;
			ByteArrayOutputStream bao =  new ByteArrayOutputStream();
			while( inputStream  != null && 
					(bytesRead = inputStream.read( buff )) > 0 )
			{
				bao.write(buff, 0, bytesRead);
				Log.e("NativeWebServReqstr", "after buffer= "+buff.toString());
			}
			bao.close();
			String resp = bao.toString();
			Log.e("NativeWebServReqstr", "after resp= "+resp);
			Log.d("NativeWebServReqstr", "Response code: " + code);

			url1.disconnect();
			Log.e("NativeWebServReqstr", "after urlConnection disconnect= ");
			// A server-time request keeps no body, so response stays null.
			if (!MethodName.equals("GET_SERVER_TIME")) {

				output.response = resp; 
			}
			output.respCode = String.valueOf(code);

			// The Date header becomes serverDate, and is null when absent.
			servertime = url1.getHeaderField("Date");
			System.out.println("Server Date and Time is ============================= "+servertime);
			System.out.println("Long tinme = "+servertime);

			output.serverDate = servertime;    		
		} catch (IOException e) {
			// Any I/O failure after connecting ends here with Ex set and response and respCode
			// possibly unset.
			Log.e("NativeWebServReqstr", "Error peforming read-write operations", e);
			url1.disconnect();
			output.Ex  = e;	
			return output;
		}


		return output;		
	}	

}
