package excel.k12teacherapp;

/*Data class to contain Native Web Service Request response.*/
class NativeWebServReqstrOutputAsync {
	/**
	 * Same fields as NativeWebServReqstrOutput, plus the handler carried over from the input.
	 */
	public Exception Ex;
	public String    response;
	public String    respCode;
	public String    serverDate;
	public int       errorCode;
	public WebServiceResponseHandler webServiceResponseHandler;
}
