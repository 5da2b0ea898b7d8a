/*
 * Holds the endpoint URL, method name, SOAP action and request body read by the synchronous
 * requester, and a method name of "GET_SERVER_TIME" selects a GET.
 */
package excel.k12teacherapp;

public class NativeWebServReqstrInput {
	public String ServiceUrl;
	public String MethodName;
	public String Action;
	public String SOAPRequestXML;
	/*Constructor function*/
	public NativeWebServReqstrInput(String ServiceUrl, String MethodName, String Action, String SOAPRequestXML){
		
		this.ServiceUrl      = ServiceUrl;
		this.MethodName      = MethodName;
		this.Action          = Action;
		this.SOAPRequestXML  = SOAPRequestXML;			 
	} 
}
