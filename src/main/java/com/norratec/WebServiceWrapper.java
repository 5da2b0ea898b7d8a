/*
 * Runs HTTP requests to REST or SOAP services on Android background tasks and reports their
 * progress and outcome to a Handler as JSON strings. A caller builds a WebServiceRequest or one of
 * its subclasses and passes it to fetchData. WebServiceAsync then checks connectivity, parses the
 * URL and routes the request to one of three paths: a plain call, a whole-file byte upload, or a
 * chunked upload that repeats the call once per 16 KB slice of the file. Each step writes into one
 * WebServiceResult, whose percentage and handler code decide which messages sendMessage delivers.
 * Tasks started with fetchData(request, noQueued, tid) are kept in a process-wide map so they can
 * be cancelled by id, and they are removed when they finish.
 */
package com.norratec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WebServiceWrapper {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	public enum RequestProtocol {
		REST, SOAP
	}

	private class WebServiceAsync extends
			AsyncTask<WebServiceRequest, WebServiceResult, WebServiceResult>
			implements NetworkStateReceiver.NetworkStateReceiverListener {
		private Long startTime;

		private NetworkStateReceiver networkStateReceiver;

		private String TAG = WebServiceAsync.class.getName();

		private HostnameVerifier hostnameVerifier = new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				HostnameVerifier hv = HttpsURLConnection
						.getDefaultHostnameVerifier();
				return hv
						.verify(
								"<alternate domain to be verified than the actual provided domain>",
								session);
			}
		};

		@Override
		protected void onPreExecute() {
			startTime = System.currentTimeMillis();

			super.onPreExecute();

			// Picks the context for the connectivity check in doInBackground: the handler's own
			// context when the handler is a WebServiceHandler, otherwise the wrapper's context. If
			// the result is null, the check is skipped.
			if (uploadHandler instanceof WebServiceHandler) {
				handlerContext = ((WebServiceHandler) uploadHandler)
						.getContext();
			}else{
				handlerContext = context;
			}
		}

		@Override
		protected void onProgressUpdate(WebServiceResult... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(WebServiceResult result) {
			super.onPostExecute(result);

			// Turns the final result into one closing message. Handler code 3 with an error string
			// is sent when any step recorded an exception; otherwise code 4 is sent at 100
			// percent. Both reach the handler through updateStatus whenever a handler exists.
			if (result.Ex != null) {
				updateStatus(result.setErrorMessage().setHandlerResultCode(3));
			} else {
				updateStatus(result.setPercentageProgress(100)
						.setHandlerResultCode(4));
			}

			// Removes the task by value, so a task started through an overload that never
			// registered it is simply not found.
			WebServiceAsyncTaskManager.getInstance().removeTask(this);

		}

		@Override
		protected WebServiceResult doInBackground(WebServiceRequest... params) {
			// Only the first request is used; any further arguments given to execute are ignored.
			return doInBackground(params[0]);
		}

		/**
		 * Called from the worker thread in doInBackground as well as from onPostExecute, so
		 * sendMessage runs on whichever thread got here. Without an error, the values 60, 65, 72,
		 * 79, 85, 93 and 97 are never forwarded. For example, a plain request sends messages at
		 * 68, 76, 82 and 90, then at 100 from onPostExecute.
		 */
		private void updateStatus(WebServiceResult result) {
			publishProgress(result);
			
			if (uploadHandler != null) {
				// Progress is only reported at certain steps; errors are always reported
				int percentage = result.percentage;
				
				if (percentage == 25 || percentage == 40 || percentage == 50
						|| percentage == 68 || percentage == 76
						|| percentage == 82 || percentage == 90
						|| percentage == 100) {
					
					if (result.Ex == null) {
						sendMessage(result);
					}
				}
				
				// An error is forwarded at any percentage. The Ex == null test above keeps an
				// error at a listed step from being sent twice.
				if (result.Ex != null) {
					sendMessage(result);
				}
			}
		}

		/**
		 * Method to get the value from the webservice document for the passed
		 * in tag. This will work only for proper XML library naming
		 * convention.
		 */
		private String getValueByTag(Document container, String tagName) {
			// Matches on local name across all namespaces, which is why parse turns on namespace
			// awareness. Only the first match is read; when none exists, item(0) returns null and
			// the call throws.
			return container.getElementsByTagNameNS("*", tagName).item(0)
					.getTextContent();
		}

		/**
		 * Method to parse the passed in string and to return the document form
		 * of the same, or null if it cannot be parsed.
		 */
		private Document parse(String datatoParse) {
			Document doc = null;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();

				/*
				 * Namespace awareness is needed for the namespace based tag
				 * lookups.
				 */
				builderFactory.setNamespaceAware(true);

				DocumentBuilder builder = builderFactory
						.newDocumentBuilder();

				InputSource iSource = new InputSource();
				iSource.setCharacterStream(new StringReader(datatoParse));

				doc = builder.parse(iSource);

			} catch (Exception e) {
				// Any parse or setup failure is only logged, leaving doc null for the caller to
				// test.
				e.printStackTrace();
			}
			return doc;
		}

		/**
		 * Method to retrieve the file code from the file upload service
		 * output.
		 */
		private String retrieveFileCode(
				FileWebServiceRequest temp,
				WebServiceResult result) throws JSONException {

			String fileCode = null;
			
			// The reply shape follows the protocol. For REST the code sits at
			// FileUploadResult.Response.code in the JSON; for SOAP it is the text of the first
			// element named Code in any namespace. A missing JSON key throws JSONException, which
			// ends the chunked upload; a SOAP reply that cannot be parsed gives null.
			if(temp.protocol == RequestProtocol.REST){
				JSONObject json = new JSONObject(result.response);
				fileCode = json.getJSONObject("FileUploadResult").getJSONObject("Response").getString("code");				
			}else{
				Document container = parse(result.response);
				if (container != null) {
					fileCode = getValueByTag(container, "Code");
				}
			}
			return fileCode;
		}

		/**
		 * Runs on the worker thread. Early failures (no network, bad URL) return before any HTTP
		 * work, with errorCode set; the error string is filled in later by onPostExecute.
		 */
		protected WebServiceResult doInBackground(WebServiceRequest request) {

			WebServiceResult result = new WebServiceResult();
			result.handlerResultCode = 1;
			result.request = request;

			updateStatus(result.setPercentageProgress(60));

			String url = request.serviceUrl;

			// The no-network path stops at 65 percent without calling updateStatus, so the
			// handler's only error message is the one from onPostExecute.
			if (handlerContext != null) {
				if (!isNetworkAvailable(handlerContext)) {
					
					result.errorCode = NO_NETWORK_ERROR;
					result.Ex = new Exception(
							"Please try later. No network available");
					
					result.setPercentageProgress(65);
					return result;
				}
			}
			
			URL webServiceUrl;

			try {
				// Only URL syntax is checked here, because path segments and query parameters were
				// already merged into serviceUrl by the request constructor. A failure sets
				// MALFORMED_URL_ERROR, which setErrorMessage maps to error.1002.
				webServiceUrl = new URL(url);
			} catch (MalformedURLException e) {
				result.Ex = e;
				result.errorCode = MALFORMED_URL_ERROR;
				return result;
			}
			
			updateStatus(result.setPercentageProgress(68));
			// A StreamedFileWebServiceRequest sends the whole file as raw bytes in one call. A
			// FileWebServiceRequest is split into text-encoded chunks with one call per chunk.
			// Anything else, including ImageWebServiceRequest, goes straight to
			// processServiceRequest.
			if (request instanceof StreamedFileWebServiceRequest) {
				uploadFile(webServiceUrl, request, result);
			} else if (request instanceof FileWebServiceRequest) {
				uploadFileChunked(webServiceUrl, request, result);
			}else {
				processServiceRequest(webServiceUrl, request,
						result);
			}
			
			return result;
			
		}

		/**
		 * Every chunk reuses the same request and result objects, so the file code returned by one
		 * reply feeds the next chunk. For a 40,000-byte file, reads of 16384, 16384 and 7232 bytes
		 * are sent at offsets 0, 16384 and 32768, and the percentage after each is 40, 81 and 100.
		 */
		private void uploadFileChunked(URL webServiceUrl,
				WebServiceRequest request, WebServiceResult result) {

			FileWebServiceRequest temp = (FileWebServiceRequest) request;

			String filePath = temp.filePath;

			File f = new File(filePath);

			int chunkSize = 16 * 1024;
			// The buffer is the smaller of 16 KB and the file size, so a file under 16 KB is read
			// as one chunk of exactly its length.
			int fileSize = chunkSize;

			if (fileSize > f.length()) {
				fileSize = (int) f.length();
			}
			
			long sendableSize = f.length();

			int sentBytes = 0;

			InputStream is = null;

			try {

				is = new FileInputStream(filePath);

				byte chunk[] = new byte[fileSize];

				int readBytes = 0;

				String currentRequest;

				long totalNumberOfBytes = f.length();

				// The template is kept aside because requestBody is overwritten with each
				// filled-in chunk. Tokens are always replaced from this copy, and after the loop
				// requestBody holds the body of the last chunk sent.
				String initialRequestBody = request.requestBody;

				// Empty for the first chunk; later chunks carry the code the server returned for
				// the previous one.
				String fileCode = "";

				while ((readBytes = is.read(chunk, 0, chunk.length)) != -1) {

					String tempRequest = initialRequestBody.replace(
							"FILE_NAME_PLACEHOLDER", f.getName()).replace(
							"FILE_OFFSET", "" + sentBytes);
					
					tempRequest = tempRequest.replace(
							"FILE_LENGTH", "" + readBytes);

					tempRequest = tempRequest.replace(
							"FILE_SIZE", "" + sendableSize);

					tempRequest = tempRequest.replace(
							"FILE_CODE", fileCode);

					StringBuilder sb = new StringBuilder();

					// Each byte is written as its unsigned decimal value, separated by commas; for
					// example, bytes 0x01 and 0xFF become 1,255. Masking with 0xFF keeps bytes
					// above 127 from turning negative.
					for (int j = 0; j < readBytes; j++) {
						sb.append((int) (chunk[j] & 0xFF)).append(",");
					}

					// Cuts off the trailing comma; an empty chunk fills FILE_CONTENT with an empty
					// string.
					currentRequest = tempRequest.replace("FILE_CONTENT",
							sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");

					request.requestBody = currentRequest;
					System.out.println("Request Before File :"+request.requestBody);
					processServiceRequest(webServiceUrl, request, result);

					// The offset advances only after a successful call, and the first failure
					// stops the loop with its exception left on result.
					if (result.Ex == null) {
						sentBytes += readBytes;

						Log.d("sentBytes---", String.valueOf(sentBytes));

						fileCode = retrieveFileCode(temp, result);

						// Computed after processServiceRequest, whose own progress steps overwrite
						// percentage during each call.
						float myArea = 1f * sentBytes / totalNumberOfBytes * 1f;

						result.percentage = (int) (100f * myArea);

						// publishProgress only reaches onProgressUpdate, which sends nothing, so
						// chunk progress never reaches the handler.
						publishProgress(result);

						// An empty file gives a zero-length buffer, and a read of length zero
						// returns 0 rather than -1, so this break is what ends the loop. In that
						// case one request with empty content is sent, and 0/0 gives NaN, which
						// casts to 0 percent.
						if (readBytes == 0) {
							break;
						}
					} else {
						break;
					}
				}
				
				Log.d("sentBytes-Completed--", String.valueOf(sentBytes));

			} catch (FileNotFoundException e) {

				e.printStackTrace();
				// These failures leave errorCode at 0, which setErrorMessage maps to the default
				// error.1005.
				result.Ex = e;

			} catch (IOException io) {
				io.printStackTrace();
				result.Ex = io;
			} catch (JSONException json) {
				json.printStackTrace();
				result.Ex = json;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads the entire file into memory and stores the bytes on the request, where
		 * processServiceRequest sends them as the body instead of requestBody.
		 */
		private void uploadFile(URL serviceUrl, WebServiceRequest request,
				WebServiceResult result) {
			StreamedFileWebServiceRequest request_streamed = (StreamedFileWebServiceRequest) request;

			String filePath = request_streamed.filePath;

			File f = new File(filePath);

			InputStream is = null;
			try {
				is = new FileInputStream(f);
				request_streamed.streamedFileBytes = IOUtils.toByteArray(is);
				processServiceRequest(serviceUrl, request_streamed,
						result);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				result.Ex = e;
				// FILE_NOT_FOUND maps to error.1001 in setErrorMessage, the same string as
				// IO_EXCEPTION_ERROR.
				result.errorCode = FILE_NOT_FOUND;

			} catch (IOException io) {
				io.printStackTrace();
				result.Ex = io;
				result.errorCode = IO_EXCEPTION_ERROR;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Method which is used to communicate with the HttpServer. This is
		 * communicated over http protocol.
		 */
		private WebServiceResult processServiceRequest(URL serviceUrl,
				WebServiceRequest wsRequest, WebServiceResult result) {

			int responseCode;

			String serverDate;

			HttpURLConnection connection;
			InputStream isHttpResponse = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dataOutputStream = null;
			FileOutputStream fos = null;
			String response = null;
			
			String requestBody = wsRequest.requestBody;

			// The nesting gives distinct error codes. A failure to open the connection reports
			// SERVICE_CONNECTION_ERROR, and a bad method reports SERVICE_DATA_SEND_ERROR; both
			// return at once. Any IOException while writing or reading reports
			// SERVICE_DATA_SEND_ERROR. Any other exception falls to the outer catch as
			// SERVICE_CONNECTION_ERROR.
			try {
				try {
					try {
						updateStatus(result.setPercentageProgress(72));

						try {
							connection = (HttpURLConnection) serviceUrl.openConnection();
						} catch (IOException ioException) {
							result.Ex = ioException;
							result.errorCode = SERVICE_CONNECTION_ERROR;
							return result;
						} catch (Exception ex) {
							result.Ex = ex;
							result.errorCode = SERVICE_CONNECTION_ERROR;
							return result;
						}

						updateStatus(result.setPercentageProgress(76));

						try {
							// The enum constant names are the HTTP verbs, so name() gives the
							// method string directly.
							connection.setRequestMethod(wsRequest.requestMethod.name());

							connection.setRequestProperty("Accept", "*/*");

							if (wsRequest.protocol == RequestProtocol.SOAP) {
								
								connection.setRequestProperty("Content-Type",
										"text/xml; charset=utf-8");
							
							}else{
								connection.setRequestProperty("Content-Type",
										"application/json; charset=utf-8");
							}

							// Caller headers are applied after the defaults, so a caller's
							// Content-Type or Accept replaces them.
							if (wsRequest.requestHeaders != null) {
								for (Map.Entry<String, String> entry : wsRequest.requestHeaders
										.entrySet()) {
									connection.setRequestProperty(entry.getKey(),
											entry.getValue());
								}
							}

							updateStatus(result.setPercentageProgress(79));

							// Both limits are 60 seconds. Hitting either throws an IOException
							// subclass, which ends the call with SERVICE_DATA_SEND_ERROR.
							connection.setConnectTimeout(60000);
							connection.setReadTimeout(60000);
						} catch (ProtocolException e) {
							result.Ex = e;
							result.errorCode = SERVICE_DATA_SEND_ERROR;
							return result;
						}

						updateStatus(result.setPercentageProgress(82));

						// For HTTPS, the socket factory comes from HttpsSSLSocketFactory using the
						// wrapper's context. It is set before any call below opens the connection.
						if (connection instanceof HttpsURLConnection) {
							SSLSocketFactory tempFactory = HttpsSSLSocketFactory
									.getSSLSocketFactory(context,
											((HttpsURLConnection) connection));
							((HttpsURLConnection) connection)
									.setSSLSocketFactory(tempFactory);
						}

						byte[] requestBodyByteArray = null;

						// A streamed upload sends its raw file bytes; otherwise the text body is
						// encoded with the platform default charset. With neither, no output
						// stream is opened and the request goes out without a body.
						if (wsRequest instanceof StreamedFileWebServiceRequest) {
							requestBodyByteArray = ((StreamedFileWebServiceRequest) wsRequest).streamedFileBytes;
						} else if (requestBody != null) {
							requestBodyByteArray = requestBody.getBytes();
						}

						if (requestBodyByteArray != null) {
							connection.setDoOutput(true);
							dataOutputStream = new DataOutputStream(
									connection.getOutputStream());
							dataOutputStream.write(requestBodyByteArray);
						}

						updateStatus(result.setPercentageProgress(85));

						// getResponseCode sends the request and waits for the status line. The
						// code and the Date header are stored on result before the body is read,
						// so they stay there even when getInputStream then throws for an error
						// status.
						responseCode = connection.getResponseCode();

						result.respCode = String.valueOf(responseCode);

						serverDate = result.serverDate = connection.getHeaderField("Date");

						updateStatus(result.setPercentageProgress(90));

						isHttpResponse = new BufferedInputStream(
								connection.getInputStream());

						updateStatus(result.setPercentageProgress(93));

						// An image request streams the body straight into its destination file and
						// leaves response null. Every other request collects the body in memory
						// and decodes it with the platform default charset.
						if (wsRequest instanceof ImageWebServiceRequest) {
							fos = new FileOutputStream(
									((ImageWebServiceRequest) wsRequest).destinationFile);
						} else {
							baos = new ByteArrayOutputStream();
						}

						if (fos != null) {

							IOUtils.copy(isHttpResponse, fos);

						} else {
							IOUtils.copy(isHttpResponse, baos);

							response = baos.toString();
						}
						
						updateStatus(result.setPercentageProgress(97));

						// Streams are released here and again in both finally blocks; closing a
						// stream a second time does nothing.
						releaseResources(dataOutputStream, baos, isHttpResponse);

					} catch (IOException e) {

						result.Ex = e;
						result.errorCode = SERVICE_DATA_SEND_ERROR;

						e.printStackTrace();
						return result;

					} finally {

						releaseResources(dataOutputStream, baos, isHttpResponse);

						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception ex) {

					result.Ex = ex;
					result.errorCode = SERVICE_CONNECTION_ERROR;

					ex.printStackTrace();
					return result;
				}

				// Reached only when no catch returned. The response code and date are written
				// again with the values already set above.
				result.response = response;
				result.respCode = String.valueOf(responseCode);
				result.serverDate = serverDate;
			} finally {
				releaseResources(dataOutputStream, baos, isHttpResponse);
			}
			
			return result;
		}
		
		/**
		 * Method to release all the plumbing resources.
		 */
		private void releaseResources(DataOutputStream outputStream,
				ByteArrayOutputStream bos, InputStream webServiceStream) {

			// Each close has its own try, so a failure on one stream does not stop the others from
			// closing.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (webServiceStream != null) {
				try {
					webServiceStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Builds a fresh no-network result with no request attached and finishes through
		 * onPostExecute. The handler therefore gets code 3 with error.1000, and the task is
		 * removed from the manager. The 60 percent step sends nothing, because 60 is not a
		 * forwarded value.
		 */
		@Override
		public void networkUnavailable() {

			WebServiceResult result = new WebServiceResult();
			result.handlerResultCode = 1;

			updateStatus(result.setPercentageProgress(60));
			
			result.errorCode = NO_NETWORK_ERROR;
			result.Ex = new Exception(
					"Please try later. No network available");
			
			result.setPercentageProgress(65);
			
			onPostExecute(result);
		}

		@Override
		public void networkAvailable() {

		}
	}

	/**
	 * Request object of the very any request triggered out of
	 * WebServiceHandler.
	 */
	public class WebServiceRequest {
		/**
		 * The service url to which the request is to be triggerred out,
		 */
		public String serviceUrl;
		/**
		 * Request method : GET / POST / PUT / DELETE
		 */
		public RequestMethod requestMethod;
		/**
		 * Request body
		 */
		public String requestBody;
		public Map<String, String> requestHeaders;
		/**
		 * Request call back data
		 */
		public Map<String, Object> callbackData;
		/**
		 * Decides the default Content-Type, the body transform in the constructor, and how a
		 * chunked upload's reply is parsed.
		 */
		public RequestProtocol protocol;

		/**
		 * Request object defining construtor.
		 */
		public WebServiceRequest(String serviceUrl,
				RequestMethod requestMethod, RequestProtocol protocol,
				List<Object> pathSegments,
				Map<String, String> queryParameters,
				Map<String, String> requestHeaders, String requestBody) {
			// Path segments are appended in list order and query parameters in the map's iteration
			// order, each encoded by Uri.Builder. For example, a base ending in /api with segments
			// users and 7 and query id=3 ends in /api/users/7?id=3.
			Uri.Builder builder = Uri.parse(serviceUrl).buildUpon();
			if (pathSegments != null) {
				for (Object temp : pathSegments) {
					builder = builder.appendPath(temp.toString());
				}
			}

			if (queryParameters != null) {
				for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
					builder = builder.appendQueryParameter(entry.getKey(),
							entry.getValue());
				}
			}

			this.serviceUrl = builder.build().toString();

			this.requestMethod = requestMethod;

			this.requestBody = requestBody;

			this.requestHeaders = requestHeaders;

			this.protocol = protocol;

			// SOAP bodies are rewritten only when present. REST bodies, null included, pass
			// through encrptionRESTWebServiceRequest, so a REST body reaches the wire as given.
			if(protocol == RequestProtocol.SOAP && requestBody!=null){
				this.requestBody = encrptionSoapWebServiceRequest(requestBody);
			}else if(protocol == RequestProtocol.REST){
				this.requestBody = encrptionRESTWebServiceRequest(requestBody);
			}
		}

		/**
		 * Setter for the callback data
		 */
		public WebServiceRequest setCallBackData(
				Map<String, Object> callbackData) {
			this.callbackData = callbackData;
			return this;
		}
	}

	/**
	 * Very important structure which keeps all the variables, related to image
	 * download handled out. It also checks the validity of the file before
	 * creation.
	 * 
	 */
	public class ImageWebServiceRequest extends WebServiceRequest {

		public String destinationFileDirectory;

		public String destinationFileName;

		private File destinationFile;

		public ImageWebServiceRequest(String imageUrl,
				Map<String, String> queryParameters,
				String destinationFileDirectory, String destinationFileName)
				throws IOException {
			super(imageUrl, RequestMethod.GET, RequestProtocol.REST, null,
					queryParameters, null, null);

			// Creates the directory when it is missing. An existing path that is a file, or a
			// target that is a directory, is reported to the handler and then thrown as
			// IOException, so the constructor does not complete in those cases.
			File directory = new File(destinationFileDirectory);

			if (directory.exists() && directory.isFile()) {
				// Error!!
				localImageFilePathError("Destination directory ----"
						+ destinationFileDirectory + "---- is a file.");
			}

			if (!directory.exists()) {
				directory.mkdirs();
			}

			File file = new File(directory, destinationFileName);

			if (file.exists() && file.isDirectory()) {
				// ERROR!
				localImageFilePathError("File ----" + file.getAbsolutePath()
						+ "---- is a directory.");
			}

			this.destinationFileDirectory = destinationFileDirectory;
			this.destinationFileName = destinationFileName;
			this.destinationFile = file;
		}

		/**
		 * Sends an error with handler code 3 and error.1006 before throwing, so the handler hears
		 * of the failure even if the caller ignores the exception.
		 */
		private void localImageFilePathError(String string) throws IOException {

			IOException ex = new IOException(string);

			WebServiceResult result = new WebServiceResult();
			result.errorCode = LOCAL_FILE_NOT_EXISTS;
			result.Ex = ex;

			result.setPercentageProgress(60).setErrorMessage()
					.setHandlerResultCode(3);

			sendMessage(result);

			throw new IOException(string);
		}

		public ImageWebServiceRequest(String imageUrl,
				Map<String, String> queryParameters, File file)
				throws IOException {
			super(imageUrl, RequestMethod.GET, RequestProtocol.REST, null,
					queryParameters, null, null);

			// Only checks that the target is not a directory. No parent directory is created here,
			// and destinationFileDirectory and destinationFileName stay null.
			if (file.exists() && file.isDirectory()) {
				// ERROR!
				localImageFilePathError("File ----" + file.getAbsolutePath()
						+ "---- is a directory.");
			}

			this.destinationFile = file;
		}

	}

	public class FileWebServiceRequest extends WebServiceRequest {

		public String filePath;
		
		public String userId;

		public FileWebServiceRequest(String serviceUrl,
				RequestMethod requestMethod, RequestProtocol protocol,
				List<Object> pathSegments,
				Map<String, String> queryParameters,
				Map<String, String> requestHeaders, String requestBody) {
			super(serviceUrl, requestMethod, protocol, pathSegments,
					queryParameters, requestHeaders, requestBody);
			
			// Restores the body exactly as passed, replacing whatever the superclass constructor
			// produced, so the template tokens survive. A null body falls back to the JSON upload
			// template.
			this.requestBody = requestBody;
			
			if(this.requestBody == null){
				this.requestBody = FILE_UPLOAD_JSON;
			}
		}
		
		public FileWebServiceRequest(String serviceUrl,
				RequestMethod requestMethod, RequestProtocol protocol,
				List<Object> pathSegments,
				Map<String, String> queryParameters,
				Map<String, String> requestHeaders, String requestBody,
				String filePath, String userId) {
			this(serviceUrl, requestMethod, protocol,
					pathSegments,
					queryParameters, requestHeaders, requestBody);
			// Only the USER_ID token is filled here; the remaining tokens are filled per chunk in
			// uploadFileChunked.
			this.requestBody = this.requestBody.replace("USER_ID", userId);
			this.filePath = filePath;
			
		}
	}

	public class StreamedFileWebServiceRequest extends WebServiceRequest {

		public String filePath;

		public byte[] streamedFileBytes;
		
		public String userId;

		public StreamedFileWebServiceRequest(String serviceUrl,
				RequestMethod requestMethod, RequestProtocol protocol,
				List<Object> pathSegments,
				Map<String, String> queryParameters,
				Map<String, String> requestHeaders) {
			// No text body is set, because the file bytes are loaded from filePath when the task
			// runs.
			super(serviceUrl, requestMethod, protocol, pathSegments,
					queryParameters, requestHeaders, null);
		}
		
		public StreamedFileWebServiceRequest(String serviceUrl,
				RequestMethod requestMethod, RequestProtocol protocol,
				List<Object> pathSegments,
				Map<String, String> queryParameters,
				Map<String, String> requestHeaders,
				String filePath, String userId) throws IOException {
			this(serviceUrl, requestMethod, protocol, pathSegments,
					queryParameters, requestHeaders);
			
			this.filePath = filePath;
			
			File file = new File(filePath);
			
			// The caller's maps are modified in place, so both must be non-null and mutable. The
			// header map is the one stored on the request, so its octet-stream Content-Type
			// replaces the default set in processServiceRequest.
			queryParameters.put("fileName", file.getName());
			
			queryParameters.put("UserID", userId);
			
			requestHeaders.put("Content-Type", "application/octet-stream");
		}

	}

	/**
	 * One instance is shared by every step of a task and changed in place; the setters return this
	 * so steps can chain them.
	 */
	public class WebServiceResult {
		public int percentage;
		public String response;
		public String respCode;
		public int errorCode;
		public String errorString;
		public String serverDate;
		/**
		 * Within this class it is 1 while running, 3 on error and 4 on success; it becomes
		 * Message.what in sendMessage.
		 */
		public int handlerResultCode;
		public Exception Ex;
		public WebServiceRequest request;

		public WebServiceResult setPercentageProgress(int value) {
			percentage = value;
			return this;
		}

		public WebServiceResult setHandlerResultCode(int value) {
			handlerResultCode = value;
			return this;
		}

		/**
		 * Maps errorCode to a key of the form error. plus a four-digit code. For example,
		 * NO_NETWORK_ERROR (-1) gives error.1000 and MALFORMED_URL_ERROR (3) gives error.1002.
		 * IO_EXCEPTION_ERROR and FILE_NOT_FOUND share error.1001, and an unset errorCode of 0
		 * falls to error.1005.
		 */
		public WebServiceResult setErrorMessage() {
			String tempError = "";
			switch (errorCode) {

			case -1:
				tempError = "1000";
				break;

			case 1:
				tempError = "1001";
				break;
			case 2:
				tempError = "1001";
				break;
			case 3:
				tempError = "1002";
				break;
			case 4:
				tempError = "1003";
				break;
			case 5:
				tempError = "1004";
				break;
			case 6:
				tempError = "1006";
				break;
			default:
				tempError = "1005";
				break;
			}
			errorString = "error." + tempError;
			return this;
		}
	}

	/**
	 * These values are the cases switched on in setErrorMessage.
	 */
	public static final int NO_NETWORK_ERROR = -1;
	public static final int IO_EXCEPTION_ERROR = 1;
	public static final int FILE_NOT_FOUND = 2;
	public static final int MALFORMED_URL_ERROR = 3;
	public static final int SERVICE_CONNECTION_ERROR = 4;
	public static final int SERVICE_DATA_SEND_ERROR = 5;
	public static final int LOCAL_FILE_NOT_EXISTS = 6;

	/**
	 * When true, messages are posted to the handler's queue; when false, handleMessage is called
	 * directly on the sending thread, which is often the worker thread.
	 */
	public boolean isHandlerRequired = true;

	public boolean isProgressPercentRequired = false;

	/**
	 * Written in onPreExecute and read in doInBackground. It is a wrapper field, so tasks started
	 * from the same wrapper share it.
	 */
	private Context handlerContext;

	private Handler uploadHandler;

	/**
	 * The fallback context for the connectivity check, and the context handed to
	 * HttpsSSLSocketFactory.
	 */
	private Context context;
	
	/**
	 * FILE_NAME_PLACEHOLDER, FILE_SIZE, FILE_CONTENT, FILE_LENGTH, FILE_OFFSET and FILE_CODE are
	 * replaced per chunk, and USER_ID once in the FileWebServiceRequest constructor. The numeric
	 * tokens sit outside quotes, so they become JSON numbers.
	 */
	public static final String FILE_UPLOAD_JSON = "{  \"FileName\": \"FILE_NAME_PLACEHOLDER\",  \"Caption\": null,  \"FileSize\": FILE_SIZE,  \"AssetType\": 0,  \"Buffer\": \"FILE_CONTENT\",  \"ChunkSize\": FILE_LENGTH,  \"Offset\": FILE_OFFSET,  \"RepositoryPath\": null,  \"Code\": \"FILE_CODE\",  \"IsThumbnail\": 0,  \"OrganizationID\": 0,  \"UserID\": USER_ID}";
	
	/**
	 * Carries the same per-chunk tokens as the JSON template but no USER_ID token, so the
	 * replacement in FileWebServiceRequest leaves it unchanged.
	 */
	public static final String FILE_UPLOAD_XML = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
"  <soapenv:Header/>"+
"  <soapenv:Body>"+
"    <Upload xmlns=\"http://SARAS.eLAF.FileManagement.ServiceContracts/2007/05\">"+
"      <!--Optional:-->"+
"      <UploadFile xmlns:ns1=\"http://SARAS.eLAF.FileManagement.DataContracts/2007/05\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"+
"        <ns1:Code>FILE_CODE</ns1:Code>"+
"        <ns1:Name>FILE_NAME_PLACEHOLDER</ns1:Name>"+
"        <ns1:Buffer>FILE_CONTENT</ns1:Buffer>"+
"        <ns1:Size>FILE_SIZE</ns1:Size>"+
"        <ns1:ChunkSize>FILE_LENGTH</ns1:ChunkSize>"+
"        <ns1:Offset>FILE_OFFSET</ns1:Offset>"+
"        <ns1:UserId>1</ns1:UserId>"+
"        <ns1:CustomerName>ExampleCustomer</ns1:CustomerName>"+
"        <ns1:CustomerInfo>English</ns1:CustomerInfo>"+
"        <ns1:Type>OMR</ns1:Type>"+
"\t\t<ns1:RepositoryPath i:nil=\"true\"/>"+
"\t\t<ns1:AssetTypeCode i:nil=\"true\"/>"+
"\t\t<ns1:AssetName i:nil=\"true\"/>"+
"      </UploadFile>"+
"    </Upload>"+
"  </soapenv:Body>"+
"</soapenv:Envelope>";
			

	public void setDialogContext(Context context) {
		this.context = context;
	}

	/**
	 * A process-wide registry of tasks keyed by task id; the TreeMap is created together with the
	 * single instance.
	 */
	public static class WebServiceAsyncTaskManager {

		private static WebServiceAsyncTaskManager instance;

		private Map<String, AsyncTask<?, ?, ?>> asynMap;

		private WebServiceAsyncTaskManager() {

		}

		public static WebServiceAsyncTaskManager getInstance() {

			if (instance == null) {
				instance = new WebServiceAsyncTaskManager();
				instance.asynMap = new TreeMap<String, AsyncTask<?, ?, ?>>();
			}
			return instance;
		}

		/**
		 * Only registers the task; fetchData runs it when STARTED comes back. With no id, a
		 * negative one is generated starting at -(1001 + number of tasks) and moving down until
		 * free; with two tasks registered, the first try is -1003. An id already present returns
		 * ALREADY_RUNNING, and the new task is neither stored nor run.
		 */
		public Status startTask(AsyncTask<?, ?, ?> task, String taskId,
				boolean noQueued) {

			Status status;

			if (taskId == null) {
				int n = 1001 + asynMap.size();
				while (asynMap.containsKey(String.valueOf(-n))) {
					n++;
				}
				taskId = String.valueOf(-n);
			}

			if (!asynMap.containsKey(taskId)) {
				addTask(taskId, task);
				status = Status.STARTED;
			} else {
				status = Status.ALREADY_RUNNING;
			}
			return status;
		}

		public void addTask(String taskId, AsyncTask<?, ?, ?> task) {
			asynMap.put(taskId, task);
		}

		/**
		 * Returns CANCELLED for a registered running task whose cancel took effect,
		 * ALREADY_CANCELLED for an unknown id, and null otherwise. A registered task that is
		 * pending or finished stays in the map.
		 */
		public Status cancelTask(String tid) {

			Status status = null;

			if (asynMap.containsKey(tid)) {
				AsyncTask<?, ?, ?> task = asynMap.get(tid);

				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
					removeTask(tid);
					if (task.isCancelled()) {
						status = Status.CANCELLED;
					}
				}

			} else {
				status = Status.ALREADY_CANCELLED;
			}

			return status;
		}

		public void removeTask(String taskId) {
			if (asynMap.containsKey(taskId)) {
				asynMap.remove(taskId);
			}
		}

		/**
		 * Looks the task up by value. If it is registered under several ids, only the last
		 * matching key in sorted order is removed.
		 */
		public void removeTask(AsyncTask<?, ?, ?> task) {
			if (asynMap.containsValue(task)) {
				String key = null;
				for (Map.Entry<String, AsyncTask<?, ?, ?>> entry : asynMap
						.entrySet()) {
					if (task.equals(entry.getValue())) {
						key = entry.getKey();
					}
				}
				asynMap.remove(key);
			}
		}

		public int getNumberOfTasks() {
			return asynMap.size();
		}
	}

	/**
	 * Needs a non-null context. No active network counts as unavailable, as does one that does not
	 * report isConnected.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Method for cancelling the task registered under the given task id.
	 * 
	 * @param tid
	 *            - task id
	 */
	public static Status cancelFetch(String tid) {
		return WebServiceAsyncTaskManager.getInstance().cancelTask(tid);
	}

	/**
	 * Constructor for the WebServiceHandler handler supplied from calling
	 * method.
	 */
	public WebServiceWrapper(Handler handler) {
		this.uploadHandler = handler;
	}

	/**
	 * Constructor for the Webservice handler with a context.
	 */
	public WebServiceWrapper(Handler handler, Context context,
			boolean isHandlerReqd) {
		this.uploadHandler = handler;
		this.isHandlerRequired = isHandlerReqd;
		this.context = context;
	}

	public WebServiceWrapper(Handler handler, boolean isHandlerReqd) {
		this.uploadHandler = handler;
		this.isHandlerRequired = isHandlerReqd;
	}

	/**
	 * Only this overload registers the task, so only tasks started here can be cancelled by id.
	 */
	public Status fetchData(WebServiceRequest request, boolean noQueued,
			String tid) {
		Status status = null;
		WebServiceAsync async = new WebServiceAsync();
		status = WebServiceAsyncTaskManager.getInstance().startTask(async, tid,
				noQueued);
		if (status == Status.STARTED) {
			fetchData(async, request, noQueued);
		}
		return status;
	}

	public void fetchData(WebServiceAsync async, WebServiceRequest request,
			boolean noQueued) {
		// With noQueued, the task runs on the shared thread pool alongside others; otherwise
		// execute uses the default serial executor and waits behind other AsyncTasks.
		if (noQueued) {
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		} else {
			async.execute(request);
		}
	}

	public void fetchData(WebServiceRequest request, boolean noQueued) {
		fetchData(new WebServiceAsync(), request, noQueued);
	}

	public void fetchData(WebServiceRequest request) {
		fetchData(new WebServiceAsync(), request, false);
	}

	/**
	 * Sends a GET built from an empty base URL without registering the task, so it cannot be
	 * cancelled by id.
	 */
	public void fetchServerTime() {
		WebServiceRequest request = new WebServiceRequest("",
				RequestMethod.GET, RequestProtocol.REST, null, null, null, null);
		new WebServiceAsync().execute(request);
	}

	/**
	 * Flattens the result into one JSON string for Message.obj. org.json drops a key whose value
	 * is null, so response is absent from messages sent before the body arrives. Callback data is
	 * merged at the top level after the standard keys, so a callback key such as percentage
	 * replaces the computed value.
	 */
	private void sendMessage(WebServiceResult result) {

		JSONObject jsonObj = new JSONObject();

		try {

			jsonObj.put("percentage", result.percentage);

			jsonObj.put("response", result.response);

			jsonObj.put("responseCode", result.respCode);

			jsonObj.put("serverDate", result.serverDate);

			if (result.Ex != null) {

				jsonObj.put("exception", result.Ex.getMessage());

				jsonObj.put("errorMessage", result.errorString);

				jsonObj.put("errorCode", result.errorCode);

			}

			if (result.request != null) {
				jsonObj.put("serviceUrl", result.request.serviceUrl);

				Map<String, Object> callBackData = result.request.callbackData;

				if (callBackData != null) {

					for (Map.Entry<String, Object> entry : callBackData.entrySet()) {

						if (entry.getValue() != null) {
							if (entry.getValue() instanceof String) {
								jsonObj.put(entry.getKey(), entry.getValue()
										.toString());
							} else {
								jsonObj.put(entry.getKey(), entry.getValue());
							}
						}
					}
				}
			}
			
			if (isHandlerRequired) {

				Message.obtain(uploadHandler, result.handlerResultCode,
						jsonObj.toString()).sendToTarget();
			} else {
				Message msg = new Message();
				msg.what = result.handlerResultCode;
				msg.obj = jsonObj.toString();
				uploadHandler.handleMessage(msg);
			}

		} catch (JSONException e) {
			// The partly built JSON is still delivered on failure, always posted with what set to
			// 3, even when isHandlerRequired is false.
			e.printStackTrace();
			Message.obtain(uploadHandler, 3,
					jsonObj.toString()).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			Message.obtain(uploadHandler, 3,
					jsonObj.toString()).sendToTarget();
		}
	}

	/**
	 * Marks the SOAP header as encrypted and encrypts the XmlInputText
	 * content. Returns the original request if anything fails.
	 */
	private String encrptionSoapWebServiceRequest(String xmlSoapReqStrExtacArry) {

		String xmlSoapStrExtacArry = null;
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setNamespaceAware(true);

			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource iSource = new InputSource();
			iSource.setCharacterStream(new StringReader(
					xmlSoapReqStrExtacArry));

			Document doc = builder.parse(iSource);

			// getElementsByTagName matches the qualified name, so the elements must use exactly
			// the soap and tem prefixes. Markup set as text content is escaped when serialized;
			// the replacements below turn it back into real elements and a CDATA section.
			Node contentNodefault = doc.getElementsByTagName("soap:Header")
					.item(0);
			if (contentNodefault != null) {
				contentNodefault.setTextContent("<AuthHeader xmlns=\"http://tempuri.org/\"><IsEncryption>true</IsEncryption></AuthHeader>");
			}
			contentNodefault = doc.getElementsByTagName("tem:XmlInputText")
					.item(0);
			
			if (contentNodefault != null) {
				contentNodefault
						.setTextContent("<![CDATA["
								+ WebConstants.encryptSenData(contentNodefault.getTextContent())
								+ "]]>");
			}
			xmlSoapStrExtacArry = xmlObjectToString(doc);

			// The unescaping covers the whole document, so any &lt; or &gt; already present in the
			// original text also becomes a raw angle bracket, and carriage-return entities are
			// removed.
			if (xmlSoapStrExtacArry.contains("&gt") || xmlSoapStrExtacArry.contains("&lt") || xmlSoapStrExtacArry.contains("&#13;")) {
				xmlSoapStrExtacArry = xmlSoapStrExtacArry.replaceAll("&gt;", ">");

				xmlSoapStrExtacArry = xmlSoapStrExtacArry.replaceAll("&lt;", "<");
				
				xmlSoapStrExtacArry = xmlSoapStrExtacArry.replaceAll("&#13;", "");

			}

		} catch (Exception e) {
			e.printStackTrace();
			xmlSoapStrExtacArry = xmlSoapReqStrExtacArry;
		}
		return xmlSoapStrExtacArry;

	}

	/**
	 * Builds the encrypted payload, but the plain request body is returned
	 * unchanged.
	 */
	private String encrptionRESTWebServiceRequest(String xmlRequestArray) {

		try {

			String encryptSenData = WebConstants.encryptSenData(xmlRequestArray);
			if (encryptSenData.contains("\r\n"))
				encryptSenData = encryptSenData.replaceAll("\r\n", "");


			JSONObject jObject = new JSONObject();
			jObject.put("data", encryptSenData);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return xmlRequestArray;
	}

	/**
	 * Builds a string of the given length from characters picked at random
	 * out of the given pool.
	 */
	private String generateRandomString(String salt, int length) {
		StringBuilder sBuil = new StringBuilder();
		Random rManager = new Random();
		
		for (int i = 0; i < length; i++) {
			sBuil.append(salt.charAt(rManager.nextInt(salt.length())));
		}
		return sBuil.toString();
	}

	/**
	 * Serializes a DOM node back to text through an identity Transformer.
	 */
	private String xmlObjectToString(Node xmlStr) throws Exception {

		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "No");
		transformer.setOutputProperty(OutputKeys.INDENT, "No");
		transformer.transform(new DOMSource(xmlStr), new StreamResult(sw));
		return sw.toString();
	}

	public void log(String message){
	}
}
