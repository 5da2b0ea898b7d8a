package excel.k12teacherapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared socket client. A listener thread keeps a long-lived connection and reports to the
 * current Handler with the DATA_* codes. Each send opens its own short connection.
 */
public class AutoSyncSingleton  { 
	private Context androidContext;
	public static String UNIQUE_ID = "";

	/**
	 * Created eagerly, so the null check in getInstance only applies if this public field is
	 * reset.
	 */
	public static AutoSyncSingleton singleInstance = new AutoSyncSingleton();// Single Instance of the class
	/**
	 * While this is null or empty, the listener thread waits in 5 second steps.
	 */
	public static String IPADDRESS = ""; // Will be initialized with the Server Ip address
	/**
	 * Default port, replaced in listenToServer by the "socket_server_port" meta-data when present.
	 */
	static int PORT = 1989;

	private ListnerThread workerThread = null;
	private Handler mHandler;

	public static final int DATA_RECEIVED = 1;
	public static final int DATA_SENT = 2;
	public static final int DATA_ERROR = 3;
	public static final int DATA_MESSAGE = 4;

	public static final int DATA_CONNECTED = 5;
	public static final int DATA_DISCONNECTED = 6;
	public static final int DATA_CONNECTING = 7;


	/**
	 * Private constructor
	 */
	private AutoSyncSingleton() {

	}
	
	/**
	 * Captures the UNIQUE_ID for the client connection.
	 * @param responseString Expected to be in JSON format.
	 */
	public static void setUniqueIdentifier(String responseString) {
		try {
			JSONObject json = new JSONObject(responseString);
			// {"action":"connected","clientId":"10000AAAA000AA00AA0A0AAA0000AA"},
			String action = json.getString("action");
			String clientId = json.getString("clientId");
			// UNIQUE_ID changes only for the "connected" action. A missing key throws
			// JSONException and leaves it as it was.
			if("connected".equals(action)) {
				UNIQUE_ID = clientId;
			}
		} catch (JSONException e) {
			// Ignore this exception, because the 
			// message is not received in the expected format 
		}		
		
	}
	
	/**
	 * @return Returns the single Instance of the class
	 */
	public static AutoSyncSingleton getInstance(Context context, Handler handler) {
		if (singleInstance == null) {
			singleInstance = new AutoSyncSingleton();
		}
		
		// Each call replaces the context. A null handler keeps the previous one, so messages go to
		// the last non-null handler given.
		singleInstance.androidContext = context;
		
		if(handler != null) {		
			singleInstance.mHandler = handler;
		}
		return singleInstance;
	}
	
	/**
	 * Sends a message to the server on a separate thread.
	 * @param message Message string to be sent to server 
	 */
	public void sendMessage(String message) {
		new SendThread(message).start();		
	}

	/**
	 * Starts the listener thread, creating it on first invocation.
	 * The port is read from the "socket_server_port" meta-data when available.
	 */
	public void listenToServer() {
		try {
			ApplicationInfo ai = androidContext.getPackageManager().getApplicationInfo(androidContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Null metaData throws NullPointerException, which is caught below, and the current
			// port stays.
			PORT = aBundle.getInt("socket_server_port", PORT);
		} catch (PackageManager.NameNotFoundException e1) {
			//Igore the exception as default port will be used
		} catch (NullPointerException e) {
			//Igore the exception as default port will be used
		}
		try {
			if (workerThread == null) {
				workerThread = new ListnerThread();
				workerThread.setName("AutoSyncThread");
			}
			// A Thread can be started only once, so a live worker is left running.
			if (workerThread.isAlive() == false) {
				workerThread.start();
			}
		} catch (Exception e) {

		}

	}
	

	/**
	 * Returns the SSID of the connected Wifi network, or "No WIFI" if there is none.
	 */
	public String networkAvailable() {
    	// Holds the SSID, or the "No WIFI" sentinel that the listener thread compares against.
    	String macAddress = "No WIFI";
        try {
            Context context = androidContext.getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only a Wi-Fi network counts. A mobile data connection still yields "No WIFI".
            boolean isConnectedOrConnecting = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting());
            if (isConnectedOrConnecting) {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                macAddress = wifiInfo.getSSID().toString();

            }
        } catch (Exception e) {
        }
        return macAddress;
    }

	/**
	 * Connects to the server and waits to receive messages from it.
	 * See {@link AutoSyncSingleton#PORT} for the port number used.
	 */
	private class ListnerThread extends Thread {

		InputStream inp = null;
		BufferedReader brinp = null;
		PrintWriter os = null;
		Socket socket = null;
		String line;

		public ListnerThread() {

		}

		private void requestConnectionInfo() throws IOException, JSONException {
			os = new PrintWriter(socket.getOutputStream());
			JSONObject requestParams = new JSONObject();
			requestParams.put("action", "connect");
			os.println(requestParams.toString());
			os.flush();
		}

		@Override
		public void run() {
			// Runs for the life of the process. Every failure goes through handleDisconnection,
			// which sleeps 5 seconds before the next pass.
			while (true) {
				try {
					System.out.println("IPADDRESS... " + IPADDRESS);
					if(IPADDRESS == null || "".equals(IPADDRESS)){
						Thread.sleep(5000); //If IP address is not available we will check the IP address in 5 seconds
						continue;
					}
					if (socket == null) {
						// Without Wi-Fi it only waits 3 seconds, then still attempts the
						// connection.
						if (networkAvailable().equalsIgnoreCase("No WIFI")) {
							Thread.sleep(3000);
						}
						Message.obtain(mHandler, DATA_MESSAGE, "Connecting").sendToTarget();
						Message.obtain(mHandler, DATA_CONNECTING, "Connecting").sendToTarget();
						socket = new Socket();
						// A timeout of 0 makes connect block with no limit.
						socket.connect(new InetSocketAddress(IPADDRESS, PORT), 0);
						socket.setKeepAlive(true);
						inp = socket.getInputStream();
						brinp = new BufferedReader(new InputStreamReader(inp));
						// Handshake: send {"action":"connect"}. The first reply line is the
						// connection info reported with DATA_CONNECTED.
						requestConnectionInfo();
						String responseString  = brinp.readLine();
						Message.obtain(mHandler, DATA_CONNECTED, responseString).sendToTarget();
					}
					// Blocks until the server sends a line. Null means the server closed its side.
					line = brinp.readLine();
					if (!socket.isInputShutdown() && !socket.isClosed() && socket.isConnected()) {
						System.out.println("DataFrom Server=" + line);
						if (line != null) {
							Message.obtain(mHandler, DATA_RECEIVED, line).sendToTarget();
						} else {
							handleDisconnection();
						}
					} else {
						System.out.println("Socket being closed for " + socket.getPort());
						handleDisconnection();
					}
				} catch (Exception e) {
					handleDisconnection();
				}
			}
		}

		/**
		 * Closes the connection and resets the socket connection
		 */
		private void handleDisconnection() {
			// Releasing first leaves socket null, so the next loop pass reconnects from scratch.
			releaseConnection();
			Message.obtain(mHandler, DATA_MESSAGE, "Connection to server closed").sendToTarget();
			Message.obtain(mHandler, DATA_DISCONNECTED, "Disconnected").sendToTarget();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Closes the reader, stream and socket and clears the references.
		 */
		private void releaseConnection() {
			// Each close is guarded on its own, so one failure still closes the rest and clears
			// every reference.
			try {
				if (brinp != null) brinp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			brinp = null;
			try {
				if (inp != null) inp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inp = null;
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	private class SendThread extends Thread {

		private String message;
		Socket socket = null;

		public SendThread(String message) {
			this.message = message;
		}

		@Override
		public void run() {

			PrintWriter os = null;
			BufferedReader br = null;
			
			try {
				if (socket == null) {
					socket = new Socket();
					// A fresh connection per message, separate from the listener's socket, with a
					// 60 second connect timeout.
					socket.connect(new InetSocketAddress(IPADDRESS, PORT), 60000);
				}
				os = new PrintWriter(socket.getOutputStream());
				br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				System.out.println("Client connected to server on remote port :"+ socket.getPort() +";local port:"+socket.getLocalPort());

			} catch (Exception e) {
				e.printStackTrace();
				System.err.print("IO Exception");
				// On failure os and br stay null, so the send below throws and reports again under
				// code 4 (DATA_MESSAGE).
				Message.obtain(mHandler, DATA_MESSAGE, e.getStackTrace()).sendToTarget();
			}

			try {
				os.println(message);
				os.flush();
				// Waits for exactly one reply line and passes it on with DATA_SENT.
				String responseLine = br.readLine();
				System.out.println("Server Response : "+responseLine);
				Message.obtain(mHandler, DATA_SENT, responseLine).sendToTarget();
				
			} catch (Exception e) {
				String errorMesage = "An error occurred while sending the message: "+e.getMessage();
				Message.obtain(mHandler, 4, errorMesage).sendToTarget();				
				System.out.println("Catch1:");
			} finally {					
					try {					
						socket.close();
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Catch2:");
					}				
				System.out.println("Connection Closed");
			}
		}
	}
}
