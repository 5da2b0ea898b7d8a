/*
 * Carries one asynchronous request, the same four values as the synchronous input plus the handler
 * that receives the outcome.
 */
package excel.k12teacherapp;

/*Data class to contain Native Web Service Request parameters.*/
class NativeWebServReqstrInputAsync {
	public String ServiceUrl;
	public String MethodName;
	public String Action;
	public String SOAPRequestXML;
	/**
	 * Passed into the output object and called on the UI thread with either success or error.
	 */
	public WebServiceResponseHandler webServiceResponseHandler;

	/*Constructor function*/
	NativeWebServReqstrInputAsync(String ServiceUrl, String MethodName, String Action, String SOAPRequestXML, WebServiceResponseHandler handler										 ){
		
		this.ServiceUrl      = ServiceUrl;
		this.MethodName      = MethodName;
		this.Action          = Action;
		this.SOAPRequestXML  = SOAPRequestXML;
		this.webServiceResponseHandler = handler;			 
	} 

}
