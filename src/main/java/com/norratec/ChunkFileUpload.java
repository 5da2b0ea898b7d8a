/*
 * Uploads a file to a SOAP service in 16 KB chunks on a background AsyncTask and reports progress
 * and the outcome to the UI through a Handler. callFileUpload builds the request input, and the
 * task's doInBackground reads the file chunk by chunk. Each chunk is Base64-encoded and put into a
 * copy of the request template, then posted on its own HTTP connection, and the Code returned for
 * one chunk is sent with the next. Progress percentages reach uploadHandler as message what=2, a
 * JSON result as what=1, and an error string as what=3. The handler updates or dismisses the
 * shared ProgressDialog, which inspectFromBitmap shows before the upload starts.
 */
package com.norratec;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChunkFileUpload {

    public static final int CONNECTIVITY_MSG = 0;
    private static final String TAG = "ChunkFileUpload";

    private static final int DIALOG_SINGLECHOICE = 1;
    private static final String MOBILE_IMAGE_AND_JPG = "MobileImageAnd.jpg";

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 0;
    private static final int REQ_CODE_PICK_IMAGE = 2;

    /**
     * These error codes are compared in onPostExecute; when none of them is set, errorCode stays 0
     * and the exception's own text is reported.
     */
    public int IO_EXCEPTION_ERROR = 1;
    public int FILE_NOT_FOUND = 2;
    public int MALFORMED_URL_ERROR = 3;
    /**
     * Base64 form of the request template; the chunk loop looks for the tokens
     * FILE_NAME_PLACEHOLDER, FILE_OFFSET, FILE_LENGTH, FILE_SIZE, FILE_CODE and FILE_CONTENT in
     * the text derived from it.
     */
    private String ENCRYPTED_UPLOAD_XML = "PHNvYXBlbnY6RW52ZWxvcGUgeG1sbnM6c29hcGVudj0iaHR0cDovL3NjaGVtYXMueG1sc29hcC5vcmcvc29hcC9lbnZlbG9wZS8iPjxzb2FwZW52OkhlYWRlci8+PHNvYXBlbnY6Qm9keT48VXBsb2FkIHhtbG5zPSJodHRwOi8vU0FSQVMuZUxBRi5GaWxlTWFuYWdlbWVudC5TZXJ2aWNlQ29udHJhY3RzLzIwMDcvMDUiPjxVcGxvYWRGaWxlIHhtbG5zOm5zMT0iaHR0cDovL1NBUkFTLmVMQUYuRmlsZU1hbmFnZW1lbnQuRGF0YUNvbnRyYWN0cy8yMDA3LzA1IiB4bWxuczppPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxL1hNTFNjaGVtYS1pbnN0YW5jZSI+PG5zMTpDb2RlPkZJTEVfQ09ERTwvbnMxOkNvZGU+PG5zMTpOYW1lPkZJTEVfTkFNRV9QTEFDRUhPTERFUjwvbnMxOk5hbWU+IDxuczE6QnVmZmVyPkZJTEVfQ09OVEVOVDwvbnMxOkJ1ZmZlcj48bnMxOlNpemU+RklMRV9TSVpFPC9uczE6U2l6ZT4gPG5zMTpDaHVua1NpemU+RklMRV9MRU5HVEg8L25zMTpDaHVua1NpemU+PG5zMTpPZmZzZXQ+RklMRV9PRkZTRVQ8L25zMTpPZmZzZXQ+PG5zMTpVc2VySWQ+MTwvbnMxOlVzZXJJZD48bnMxOkN1c3RvbWVyTmFtZT5OZWxzb25UaG9ybmVzPC9uczE6Q3VzdG9tZXJOYW1lPjxuczE6Q3VzdG9tZXJJbmZvPkVuZ2xpc2g8L25zMTpDdXN0b21lckluZm8+PG5zMTpUeXBlPk9NUjwvbnMxOlR5cGU+PG5zMTpSZXBvc2l0b3J5UGF0aCBpOm5pbD0idHJ1ZSIvPjxuczE6QXNzZXRUeXBlQ29kZSBpOm5pbD0idHJ1ZSIvPjxuczE6QXNzZXROYW1lIGk6bmlsPSJ0cnVlIi8+PC9VcGxvYWRGaWxlPjwvVXBsb2FkPjwvc29hcGVudjpCb2R5Pjwvc29hcGVudjpFbnZlbG9wZT4=";
    /**
     * Computed once per ChunkFileUpload instance as a field initializer and passed unchanged to
     * each upload as SOAPRequestXML.
     */
    private String UPLOAD_XML = WebConstants.decryptBase64(ENCRYPTED_UPLOAD_XML);

    private File imageDirectory;
    private Uri imageUri;
    private String[] m_SingleChoiceOptions = new String[]{"Continue Without Crop", "Crop Image"};
    private ProgressDialog progress;
    /**
     * Receives the task's messages on the thread that owns this Handler: what=2 carries a progress
     * percentage, what=1 a JSONObject result, and what=3 an error string, which falls to the final
     * else and only dismisses the dialog.
     */
    public Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (msg.what == 2) {
                    // The Integer posted by onProgressUpdate arrives as an Object, so it is
                    // converted through its string form before being set on the dialog.
                    progress.setProgress(new Integer(msg.obj.toString()));
                } else if (msg.what == 1) {
                    if (msg.obj instanceof JSONObject) {
                        JSONObject jObj = (JSONObject) msg.obj;
                        try {
                            String response = jObj.getString("response");
                            if (response != null) {
                                boolean flag = response.contains("F001");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The dialog is dismissed after any JSON result, whether or not reading
                        // "response" succeeded.
                        progress.dismiss();
                    }
                } else {
                    progress.dismiss();
                }
            } else {
                // A message without an object also closes the dialog, so the non-cancelable dialog
                // does not stay on screen.
                progress.dismiss();
            }
        }
    };

    /**
     * Post Web Service Request
     */
    private class PostWebServiceRequestHUC extends AsyncTask<PostWebServiceRequestHUCInput, Integer, PostWebServiceRequestHUCOutput> {

        /**
         * Assigned in doInBackground before the first publishProgress, so onProgressUpdate always
         * has a target when it runs on the UI thread.
         */
        private Handler callbackContext;

        @Override
        protected PostWebServiceRequestHUCOutput doInBackground(PostWebServiceRequestHUCInput... params) {
            PostWebServiceRequestHUCInput para = params[0];

            PostWebServiceRequestHUCOutput returningValue = new PostWebServiceRequestHUCOutput();
            String serviceUrl = para.ServiceUrl;
            String action = para.Action;
            String requestXML = para.SOAPRequestXML;
            // Each chunk starts again from this untouched template, so the placeholders are still
            // present in every round.
            String fileUploadRequestXML = para.SOAPRequestXML;
            returningValue.callbackContext = para.callbackContext;
            callbackContext = para.callbackContext;
            URL url = null;
            try {
                url = new URL(serviceUrl);
            } catch (MalformedURLException e) {
                returningValue.Ex = e;
                returningValue.errorCode = MALFORMED_URL_ERROR;
                return returningValue;
            }

            HttpURLConnection connection = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream wr = null;
            String xmlResponse = null;
            String uploadStatusCode = null;
            String uploadStatusMessage = null;
            int responseCode = 0;

            String filePath = para.filePath;
            File file1 = new File(filePath);
            // The total length is sent as FILE_SIZE in every chunk and is the base for the
            // progress percentage.
            long totalSize = file1.length();
            FileInputStream fis2 = null;
            try {
                fis2 = new FileInputStream(filePath);
                // Chunk size is 16384 bytes; a 40000-byte file goes out as three requests of
                // 16384, 16384 and 7232 bytes, at offsets 0, 16384 and 32768.
                byte[] b = new byte[4096 * 4];
                int bytesReadF = 0;
                int offset = 0;
                int uploadedSize = 0;
                // Empty for the first chunk; later chunks carry the Code element parsed from the
                // previous response.
                String uploadCode = "";
                // Each chunk is posted as its own request; the code returned by the server goes into the next one
                while (true) {
                    try {
                        // An empty file ends the loop here before any request, so the result is
                        // "null:null" with response code "0".
                        if ((bytesReadF = fis2.read(b, 0, b.length)) == -1) {
                            break;
                        }
                        // The file name is HTML-encoded so characters such as & or < do not break
                        // the XML.
                        String newXML = fileUploadRequestXML.replace("FILE_NAME_PLACEHOLDER", TextUtils.htmlEncode(file1.getName()));
                        newXML = newXML.replace("FILE_OFFSET", offset + "");
                        newXML = newXML.replace("FILE_LENGTH", bytesReadF + "");
                        newXML = newXML.replace("FILE_SIZE", totalSize + "");
                        newXML = newXML.replace("FILE_CODE", uploadCode);
                        // Only bytesReadF bytes are encoded, so a short last chunk carries none of
                        // the stale bytes left in the buffer by the previous read. The content is
                        // inserted after the other tokens, so none of those replacements run over
                        // the encoded data.
                        newXML = newXML.replace("FILE_CONTENT", Base64.encodeToString(b, 0, bytesReadF, Base64.DEFAULT));
                        // Open a HTTP connection to the URL
                        try {
                            // A new connection is opened for every chunk; failing here returns
                            // without an errorCode, and the finally blocks still close the file
                            // and streams.
                            connection = (HttpURLConnection) url.openConnection();
                        } catch (IOException e) {
                            returningValue.Ex = e;
                            return returningValue;
                        }
                        try {
                            // Set HTTP Conneciton Parameters like REQUEST method as
                            // POST
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Accept", "*/*");
                            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                            // Add the action String to Request Header
                            connection.setRequestProperty("SOAPAction", action);
                            connection.setConnectTimeout(60000);
                            connection.setReadTimeout(60000);

                            // Set Input Request XML length in Request header
                            connection.setRequestProperty("Content-Length", "" + newXML.getBytes("UTF-8").length);
                        } catch (ProtocolException e) {
                            returningValue.Ex = e;
                            return returningValue;
                        }

                        /* Posts the Request to server through the stream */
                        wr = new DataOutputStream(connection.getOutputStream());
                        wr.write(newXML.getBytes("UTF-8"));
                        // Overwritten each round, so the caller sees only the status of the last
                        // chunk that got a response.
                        responseCode = connection.getResponseCode();

                        /* Open the InStream to get the Response from server */
                        is = new BufferedInputStream(connection.getInputStream());
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        baos = new ByteArrayOutputStream();
                        while ((bytesRead = is.read(buffer)) > 0) {
                            baos.write(buffer, 0, bytesRead);
                        }

                        // Decoded with the platform default charset before XML parsing.
                        xmlResponse = baos.toString();
                        if (xmlResponse != null) {
                            Document responseDoc = parse(xmlResponse);
                            if (responseDoc != null) {
                                // getValueByTag expects Code, StatusCode and StatusMessage in
                                // every parsed response; the code fed into the next chunk and the
                                // status reported at the end both come from here.
                                uploadCode = getValueByTag(responseDoc, "Code");
                                uploadStatusCode = getValueByTag(responseDoc, "StatusCode");
                                uploadStatusMessage = getValueByTag(responseDoc, "StatusMessage");
                            }
                        }
                        offset = offset + bytesReadF;
                        // Percent of bytes sent, cut off to an int: after the first of three
                        // chunks of a 40000-byte file, 16384 / 40000 * 100 = 40.96 gives 40.
                        uploadedSize = (int) (offset * 1.0f / totalSize * 1.0f * 100);
                        publishProgress(uploadedSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        returningValue.Ex = e;
                        returningValue.errorCode = IO_EXCEPTION_ERROR;
                        // Stops sending further chunks; control still reaches publishProgress(100)
                        // and returns the output, with Ex set, for onPostExecute to report.
                        break;
                    } finally {
                        // Per-chunk streams are closed at the end of every round; the variables
                        // still hold the last ones, so the outer finally closes them again.
                        if (baos != null) {
                            try {
                                baos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (wr != null) {
                            try {
                                wr.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e1) {

                e1.printStackTrace();
                returningValue.Ex = e1;
                returningValue.errorCode = FILE_NOT_FOUND;
            } finally {
                if (fis2 != null) {
                    try {
                        fis2.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sent even after an error or for an empty file, so the bar always ends at 100.
            publishProgress(100);

            // Built from the last parsed response; a field never set appears as the word "null".
            returningValue.response = uploadStatusCode + ":" + uploadStatusMessage;
            // The HTTP status of the last chunk posted, or 0 if no request got that far.
            returningValue.respCode = String.valueOf(responseCode);
            return returningValue;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Relays the percent to the callback Handler as what=2.
            Message.obtain(callbackContext, 2, progress[0]).sendToTarget();
        }

        @Override
        protected void onPostExecute(PostWebServiceRequestHUCOutput result) {


            // Any recorded exception wins over a partial response; the error text goes out as
            // what=3 and the success JSON is skipped.
            if (result.Ex != null) {
                String response;
                if ((result.errorCode == IO_EXCEPTION_ERROR) || (result.errorCode == FILE_NOT_FOUND)) {
                    response = "Content Not available. Please contact administrator";
                } else if (result.errorCode == MALFORMED_URL_ERROR) {
                    response = "URL Incorrect";
                } else {
                    response = result.Ex.toString();
                }
                Message.obtain(result.callbackContext, 3, response).sendToTarget();
            } else {
                // On success the handler gets a JSON object holding the combined status string,
                // the HTTP code and the server date field.
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("response", result.response);
                    jObj.put("responseCode", result.respCode);
                    jObj.put("ServerDateTime",result.serverDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message.obtain(result.callbackContext, 1, jObj).sendToTarget();
            }
        }

        /**
         * Returns the text of the first element with the given local name in any namespace.
         *
         * @param responseDoc
         * @param tagName
         * @return
         */
        public String getValueByTag(Document responseDoc, String tagName) {
            Node element = null;
            NodeList listofElement;
            // The "*" wildcard matches the local name in any namespace; it finds elements only
            // because parse builds a namespace-aware document.
            listofElement = responseDoc.getElementsByTagNameNS("*", tagName);
            element = listofElement.item(0);
            // item(0) is null when the tag is absent, so the caller relies on the tag being
            // present.
            return element.getTextContent();
        }

        /**
         * A null namespace falls back to matching by the plain tag name.
         */
        public String getValueByTag(Document responseDoc, String namespace, String tagName) {
            NodeList listofElement;
            if (namespace != null) {
                listofElement = responseDoc.getElementsByTagNameNS(namespace, tagName);
            } else {
                listofElement = responseDoc.getElementsByTagName(tagName);
            }
            Node element = listofElement.item(0);
            return element.getTextContent();
        }

        /**
         * Parses the XML string; returns null when it cannot be parsed.
         *
         * @param xmlString
         * @return
         */
        public Document parse(String xmlString) {
            Document result = null;
            DocumentBuilderFactory factory = null;
            DocumentBuilder builder = null;
            InputSource inputSource = null;
            try {
                factory = DocumentBuilderFactory.newInstance();
                // Needed for the namespace-wildcard lookups in getValueByTag.
                factory.setNamespaceAware(true);
                builder = factory.newDocumentBuilder();
                inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(xmlString));
                result = builder.parse(inputSource);
            } catch (Exception excep) {
                excep.printStackTrace();
            }
            // Null on any parse failure; the chunk loop then keeps the previous code and status
            // values.
            return result;
        }

        /**
         * Closes the three streams in the same order as the finally blocks in doInBackground,
         * logging each close failure without stopping the others.
         */
        private void releaseResources(DataOutputStream dataOutputStream, ByteArrayOutputStream outputStream,
                InputStream inputStream) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Post Web Service Request Output
     */
    public class PostWebServiceRequestHUCOutput {
        /**
         * Ex and errorCode describe a failure; response and respCode are set only when the chunk
         * loop finishes; callbackContext is copied from the input so onPostExecute knows where to
         * send the result.
         */
        public Exception Ex;
        public String response, serverDate;
        public int errorCode;
        public Handler callbackContext;
        public String respCode;
    }

    /**
     * Post Web Service Request Input
     */
    public class PostWebServiceRequestHUCInput {
        public String ServiceUrl;
        public String Action;
        public String SOAPRequestXML;
        public String filePath;
        public String MethodName;
        public Handler callbackContext;

        /**
         * selectedTab becomes Action, which is sent as the SOAPAction header; filePath is not set
         * here and must be assigned before execute.
         */
        PostWebServiceRequestHUCInput(String serviceURL,
                String methodName,
                String selectedTab,
                String sOAPRequestXML,
                Handler callbackContext) {
            this.MethodName = methodName;
            this.ServiceUrl = serviceURL;
            this.Action = selectedTab;
            this.SOAPRequestXML = sOAPRequestXML;
            this.callbackContext = callbackContext;
        }
    }

    /**
     * Style 1 is ProgressDialog's horizontal bar, which the what=2 messages advance; the dialog is
     * non-cancelable, so only uploadHandler's dismiss calls close it.
     */
    private void inspectFromBitmap(String imagePath) {
        this.progress.setMessage("Uploading File");
        this.progress.setProgressStyle(1);
        this.progress.setCancelable(false);
        this.progress.show();
        callFileUpload(imagePath);
    }

    /**
     * Reads the whole file through an 8 KB buffer and Base64-encodes it; after an IOException the
     * bytes read so far are still encoded.
     */
    private String readFile(File file) {
        FileInputStream fis2 = null;
        byte[] bytes = null;

        try {
            fis2 = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int numRead = 0;
            try {
                while ((numRead = fis2.read(buffer)) != -1) {
                    baos.write(buffer, 0, numRead);
                }
            } catch (IOException iOerror) {
                iOerror.printStackTrace();
            }
            bytes = baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Skips offset bytes, then makes a single read of at most length bytes and encodes the full
     * length-byte array; null is returned when the read hits end of file or fails.
     */
    private String readFile(File file, int offset, int length) {
        FileInputStream fis2 = null;
        String readContent = null;
        try {
            fis2 = new FileInputStream(file);
            byte[] bytes = new byte[length];
            int bytesReadF = 0;
            try {
                fis2.skip(offset);
                if ((bytesReadF = fis2.read(bytes, 0, length)) != -1) {
                    readContent = Base64.encodeToString(bytes, Base64.DEFAULT);
                }
            } catch (IOException iOerror) {
                iOerror.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return readContent;
    }

    /**
     * Starts one upload task per call with action "Upload", the shared template and uploadHandler
     * as the callback.
     */
    private void callFileUpload(String imagePath) {
        PostWebServiceRequestHUC upload = new PostWebServiceRequestHUC();
        String url = WebConstants.decryptBase64("http://203.0.113.10/FileService/FileService.svc");
        ChunkFileUpload.PostWebServiceRequestHUCInput input = new ChunkFileUpload.PostWebServiceRequestHUCInput(url,
                " ", "Upload", UPLOAD_XML, this.uploadHandler);
        // Set after construction because the constructor has no file path parameter;
        // doInBackground opens this path.
        input.filePath = imagePath;
        upload.execute(new ChunkFileUpload.PostWebServiceRequestHUCInput[]{input});
    }
}
