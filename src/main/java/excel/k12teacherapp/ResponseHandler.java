/*
 * Turns web-service replies delivered as Handler messages into a result JSON object and routes it
 * to one receiver chosen by the constructor: a broadcast on intentFilterName for background tasks,
 * a Cordova CallbackContext, or, when neither is set, a local database update. A what-4 message
 * carries a JSON string whose response field holds XML; on status S001 with isZipRequired 0, its
 * ResponseData text is decrypted with WebConstants.decryptSenData and written back as markup. The
 * outgoing object holds the response, an isZipRequired flag taken from the request when it has
 * one, responseCode, ServerDateTime and callBack. Failures surface as an Error broadcast or a
 * callback error.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norratec.WebConstants;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ResponseHandler extends Handler {

    /**
     * Needed for broadcasts and the database path; null when built with only a CallbackContext.
     */
    Context context;
    /**
     * Takes priority over callbackContext when choosing where a result or error goes.
     */
    private boolean isBackgroundTask = false;
    private String intentFilterName = "";
    CallbackContext callbackContext;
    /**
     * Echoed back unchanged in the result under callBack; null unless the four-argument background
     * constructor was used.
     */
    private String callback;
    String pushnotificationToken;
    /**
     * On the database path, chooses between storing pushnotificationToken and deleting
     * usage-tracking rows.
     */
    boolean isPushNotificationRegUpdate;

    /**
     * With no callback and no background flag, successful replies take the database path and
     * delete the user's finished usage records.
     */
    public ResponseHandler(Context context) {
        super();
        this.context = context;

    }
    /**
     * Same database path, but with the flag set the reply stores the token for the current user
     * instead.
     */
    public ResponseHandler(Context context, boolean isPushNotificationRegUpdate, String pushnotificationToken) {
        super();
        this.context = context;
       this.isPushNotificationRegUpdate=isPushNotificationRegUpdate;
        this.pushnotificationToken = pushnotificationToken;

    }

    /**
     * Delivers results to a Cordova callback; context stays null, which no branch reached in this
     * mode reads.
     */
    public ResponseHandler(CallbackContext callbackContext) {
        super();
        this.callbackContext = callbackContext;
    }

    /**
     * Background mode: results and errors are broadcast to intentFilterName.
     */
    public ResponseHandler(Context context, String intentFilterName,
                           boolean isBackgroundTask) {
        super();
        this.context = context;
        this.intentFilterName = intentFilterName;
        this.isBackgroundTask = isBackgroundTask;
    }

    public ResponseHandler(Context context, String intentFilterName,
                           boolean isBackgroundTask, String callback) {
        super();
        this.context = context;
        this.intentFilterName = intentFilterName;
        this.isBackgroundTask = isBackgroundTask;
        this.callback = callback;
    }

    /**
     * Same as the background constructor but bound to the given Looper, so handleMessage runs on
     * that looper's thread.
     */
    public ResponseHandler(Looper looper, Context context,
                           String intentFilterName, boolean isBackgroundTask) {
        super(looper);
        this.context = context;
        this.intentFilterName = intentFilterName;
        this.isBackgroundTask = isBackgroundTask;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // 3 = request failed, 4 = response received
        if (msg.what == 3) {
            if (isBackgroundTask) {
                Intent i = new Intent(intentFilterName);
                i.putExtra("webserviceresult", "Error");
                context.sendBroadcast(i);
            } else if (callbackContext != null) {
                callbackContext.error("not processed, error whilel processing");
            }
        } else if (msg.what == 4) {

            // obj is expected to be the raw JSON reply text; its serverDate, response and
            // responseCode keys are required, and a missing one ends in the error path.
            String url = msg.obj.toString();
            Log.i("", url);
            try {

                JSONObject jsonObject = new JSONObject(
                        url);
                String serverDate = jsonObject.getString("serverDate");
                JSONObject jsonObjectNew = new JSONObject();
                String decryptedResponse = "";
                String zipFlag = "0";
                try {
                    String responseNew = jsonObject.getString("response");

                    // Checks without the semicolon but replaces only "&gt;" and "&lt;"; other
                    // entities are left as they are.
                    if (responseNew.contains("&gt") || responseNew.contains("&lt")) {
                        responseNew = responseNew.replaceAll("&gt;", ">");
                        responseNew = responseNew.replaceAll("&lt;", "<");
                    }

                    // Null for text that is not well-formed XML, in which case the response is
                    // passed on unchanged.
                    Document doc = getXMLDocumentObj(responseNew);
                    if (doc != null) {
                        doc.getElementsByTagName("exception");
                        String statuscode = getValueByTag(doc, "StatusCode");
                        // Only a reply with StatusCode S001 and isZipRequired 0 is decrypted; any
                        // other status or flag leaves the response as received.
                        if (statuscode.equals("S001")) {
                            zipFlag = getValueByTag(doc, "isZipRequired");
                            if (zipFlag.equals("0")) {
                                Node node = doc
                                        .getElementsByTagName("ResponseData")
                                        .item(0);
                                if (node != null) {
                                    // The ResponseData text is replaced by its decrypted form and
                                    // the whole document is serialized again.
                                    decryptedResponse = WebConstants.decryptSenData(node.getTextContent());
                                    node.setTextContent(decryptedResponse);
                                    decryptedResponse = xmlObjectToString(doc);
                                    // The serializer escapes markup inside text, so a decrypted
                                    // <Row/> is written as &lt;Row/&gt;; these replacements turn
                                    // it back into elements.
                                    if (decryptedResponse
                                            .contains("&lt;")
                                            || decryptedResponse
                                            .contains("&gt;")) {
                                        decryptedResponse = decryptedResponse
                                                .replaceAll("&lt;",
                                                        "<");
                                        decryptedResponse = decryptedResponse
                                                .replaceAll("&gt;",
                                                        ">");
                                    }
                                    jsonObjectNew.put("response",
                                            decryptedResponse);
                                } else {
                                    jsonObjectNew.put("response", jsonObject.getString("response").toString());
                                }
                            } else {
                                jsonObjectNew.put("response", jsonObject.getString("response").toString());
                            }
                        } else {
                            jsonObjectNew.put("response", jsonObject.getString("response").toString());
                        }
                    } else {
                        jsonObjectNew.put("response", jsonObject.getString("response").toString());
                    }
                    try {
                        String request = jsonObject.getString("request");
                        // A request of six or more characters is read as XML whose XmlInputText
                        // holds another XML string; its isZipRequired overrides the value from the
                        // response, and a request that is not XML or lacks either tag sets it to
                        // "".
                        if (request.length() > 5) {
                            request = getValueByTag(getXMLDocumentObj(request),
                                    "XmlInputText");
                            zipFlag = getValueByTag(
                                    !request.isEmpty() ? getXMLDocumentObj(request) : null,
                                    "isZipRequired");
                        }
                    } catch (Exception ex) {
                        // A missing request key only skips the override; zipFlag keeps its earlier
                        // value.
                        ex.printStackTrace();
                    }
                    jsonObjectNew.put("isZipRequired", zipFlag);
                    jsonObjectNew.put("responseCode",
                            jsonObject.getString("responseCode"));
                    jsonObjectNew.put("ServerDateTime", serverDate);
                    jsonObjectNew.put("callBack", callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rethrown so the outer catch reports the failure instead of sending a partial
                    // result.
                    throw e;
                }
                if (isBackgroundTask) {
                    // With an empty filter name nothing is sent on the background path.
                    if (!intentFilterName.isEmpty()) {
                        Intent i = new Intent(intentFilterName);
                        i.putExtra("webserviceresult", jsonObjectNew.toString());
                        context.sendBroadcast(i);
                    }
                } else if (callbackContext != null) {
                    callbackContext.success(jsonObjectNew);
                } else if (callbackContext == null) {
                    // Without a context this mode does nothing with the result.
                    if (context != null) {


                        System.out.println("deleting ::");
                        // The user id comes from the stored, decrypted service details; a missing
                        // UserId throws and ends in the error path, where nothing is sent in this
                        // mode.
                        String myUserId = excel.serversync.Constants
                                .getServiceAndUserDetailsDecrypt(
                                        context).getString("UserId");
                        sqliteHelper db = new sqliteHelper(context);

                        if (isPushNotificationRegUpdate) {
                            // Single quotes are doubled for the SQL literals, so the token a'b is
                            // written as 'a''b'; a null token becomes the text null.
                            db.ExecQuery("update UserDetails set pushNotificationTokenID='"
                                    + String.valueOf(pushnotificationToken).replace("'", "''")
                                    + "' where UserID = '" + myUserId.replace("'", "''") + "'");
                        } else {
                            // Removes only this user's rows with a non-empty EndDateTime; rows
                            // whose EndDateTime is '' or NULL stay.
                            db.ExecQuery("delete from ApplicationUsageTracking where UserID = " + myUserId + " and EndDateTime != ''");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure above, including JSON errors and decryption exceptions, is reported
                // as for a what-3 message, except that callbacks receive the exception message.
                if (isBackgroundTask) {
                    Intent i = new Intent(intentFilterName);
                    i.putExtra("webserviceresult", "Error");
                    context.sendBroadcast(i);
                } else if (callbackContext != null) {
                    callbackContext.error(e.getMessage());
                }
            }
        }

    }

    /**
     * Serializes a node and its subtree to text with an identity Transformer.
     */
    private String xmlObjectToString(Node element) throws Exception {
        StringWriter sw = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "No");
        transformer.setOutputProperty(OutputKeys.INDENT, "No");
        transformer.transform(new DOMSource(element), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Searches any namespace for the local name and returns the first match's text; a null
     * document, no match or any other exception gives "".
     */
    public static String getValueByTag(Document doc, String tagName) {
        String value;

        try {
            value = doc.getElementsByTagNameNS("*", tagName).item(0).getTextContent();
        } catch (Exception e) {
            value = "";
        }

        return value;
    }

    /**
     * The same lookup inside one element, such as a reply's exception element. A null element or a
     * missing tag gives "".
     */
    public static String getValueByTag(Element element, String tagName) {
        try {
            return element.getElementsByTagNameNS("*", tagName).item(0).getTextContent();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Namespace awareness is needed for getElementsByTagNameNS in getValueByTag to match local
     * names. A parse error or null input is printed and yields null, since the finally block
     * returns xmlDoc, which is still null then.
     */
    public static Document getXMLDocumentObj(String xmlString) {
        Document xmlDoc = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            xmlDoc = builder.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            return xmlDoc;
        }
    }
}
