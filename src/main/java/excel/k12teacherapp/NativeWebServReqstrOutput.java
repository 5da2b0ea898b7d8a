/*
 * Outcome of a synchronous request, where a non-null Ex means the other fields may be unset.
 */
package excel.k12teacherapp;

public class NativeWebServReqstrOutput {
	public Exception Ex;
	public String    response;
	public String    respCode;
	public String	 serverDate;
	public int       errorCode;
}
