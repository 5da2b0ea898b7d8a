/*
 * Builds a SOAP 1.2 request as one string: the named operation element wraps a GetDataRequest that
 * holds a single key/value element, and a Time element stamped with the current launcher time
 * follows it. The envelope is printed and then returned.
 */
package excel.download;

import com.excel.launcherconstants.LauncherConstant;

public class DownloadConstants {

    public static String constructSoapEnvelop(String operationName, String methodName,String key,String value) {
        // operationName and key become element names. Time is a sibling of the operation element
        // inside Body, not part of GetDataRequest.
        String soapEnvelope = "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:tem='http://tempuri.org/'>" +
                "<soap:Header/>" +
                "<soap:Body>" +
                "<tem:"+operationName+">" +
                "<tem:GetDataRequest>" +
                "<tem:"+key+">"+value+"</tem:"+key+"> " +
                "</tem:GetDataRequest>" +
                "</tem:"+operationName+"> " +
                "<tem:Time>" + LauncherConstant.getCurrentTime()+
                "</tem:Time> " +
                "</soap:Body>" +
                "</soap:Envelope>";
        System.out.println("soapEnvelope ::" +soapEnvelope);
        return soapEnvelope;
    }
}
