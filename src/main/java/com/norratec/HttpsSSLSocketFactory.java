/*
 * Builds a TLS SSLSocketFactory whose trust store holds only chosen certificates: files in the
 * "certs" asset folder, the chain a server presented on an HTTPS connection, or a caller-supplied
 * array. One shared instance backs all three static getters, so the call that creates it fixes the
 * factory, and later calls return that factory whatever source they pass. If the connection or
 * array getter creates the instance but no factory results, later getters return null; a failing
 * asset constructor leaves no instance, so the next call retries. Each path fills an empty
 * KeyStore, derives trust managers from it and initialises a TLS SSLContext.
 */
package com.norratec;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsSSLSocketFactory {
    private static final String certificateFolder = "certs";
    private static final String httpsLogKey = "httpsLog";
    /**
     * Set only after trust managers are initialised; null until then.
     */
    private SSLSocketFactory socketFactoryContext;
    private static HttpsSSLSocketFactory _instance;
    private Context activityContext;
    private HttpsSSLSocketFactory() {
        socketFactoryContext = null;
    }

    /**
     *
     * @param context context whose assets hold the certificates
     * @param loadFromResources this will load certificates from the "certs" folder in the assets
     * @throws Exception
     */
    private HttpsSSLSocketFactory(Context context, boolean loadFromResources) throws Exception {
        activityContext = context;
        if (!loadFromResources) {
            return;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            AssetManager am = activityContext.getAssets();

            InputStream caInput = null;
            // An empty folder throws a plain Exception, which none of the catch blocks below
            // handle, so it reaches the caller as is.
            String certs[] = am.list(certificateFolder);
            if (certs.length == 0) {
                throw new Exception(certificateFolder + " is missing or no certificates are available for https");
            }
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            for (int i = 0; i < certs.length; i++) {
                caInput = am.open(certificateFolder + "/" + certs[i].toString());
                // A file that fails to parse is logged and skipped, so one bad file does not stop
                // the rest; finally closes each stream either way. Each alias is the file name.
                try {

                    Certificate ca = cf.generateCertificate(caInput);
                    keyStore.setCertificateEntry(certs[i].toString(), ca);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput.close();
                }

            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sc = SSLContext.getInstance("TLS");
            // No key managers are passed, so the client presents no certificate of its own.
            sc.init(null, tmf.getTrustManagers(), null);
            socketFactoryContext = sc.getSocketFactory();
        } catch (CertificateException e) {
            System.out.println("httpsLog : CertificateException catch block :: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (KeyStoreException e) {
            System.out.println("httpsLog : KeyStoreException catch block :: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (KeyManagementException e) {
            System.out.println("httpsLog : KeyManagementException catch block :: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("httpsLog : NoSuchAlgorithmException catch block :: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            System.out.println("httpsLog : IOException catch block :: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context,HttpsURLConnection conn) throws Exception {
        if (context == null || conn == null) {
            return null;
        }

        if (_instance == null) {
            // create & load certificates for the first time
            _instance = new HttpsSSLSocketFactory();
            // The context is stored before certificates are loaded so the aliases can use the
            // package name.
            _instance.activityContext = context;

            Certificate[] certificates = _instance.getHTTPSCertificates(conn);
            if (certificates != null && certificates.length != 0) {
                _instance.initCertificatesFromConnection(certificates);
            }
        }

        return _instance.socketFactoryContext;
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context,Certificate[] certificates) throws Exception {
        if (context == null || certificates == null || certificates.length == 0) {
            return null;
        }

        if (_instance == null) {
            // create & load certificates for the first time
            _instance = new HttpsSSLSocketFactory();
            _instance.activityContext = context;

            _instance.initCertificatesFromConnection(certificates);
        }

        return _instance.socketFactoryContext;
    }

    public static SSLSocketFactory getSSLSocketFactoryFromResources(Context context) throws  Exception {
        if (context == null) {
            return null;
        }

        if (_instance == null) {
            // create & load certificates for the first time
            _instance = new HttpsSSLSocketFactory(context, true);
        }

        return _instance.socketFactoryContext;
    }
    /**
     * getInputStream makes the connection send its request and complete the TLS handshake, after
     * which getServerCertificates returns the chain the server sent. Any failure is printed and
     * null returned, which the caller treats as no certificates.
     */
    private Certificate[] getHTTPSCertificates(HttpURLConnection connection){
        HttpsURLConnection urlConnection  = (HttpsURLConnection)connection;
        Certificate[] certArr = null;
        try {
            urlConnection.getInputStream();
            certArr = urlConnection.getServerCertificates();

        } catch (SSLPeerUnverifiedException e){
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return certArr;

    }

    /**
     * Replaces this instance's factory with one trusting exactly certArr. Aliases join the package
     * name and index, as "packageName_0", "packageName_1"; without a context a fixed prefix is
     * used.
     */
    public void initCertificatesFromConnection(Certificate[] certArr)
            throws Exception {
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);

        String package_name = activityContext == null ? "Acme" : activityContext.getPackageName();

        for (int i = 0; i < certArr.length; i++) {
            Certificate ca = certArr[i];
            keyStore.setCertificateEntry(package_name + "_" + i, ca);
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        socketFactoryContext = sc.getSocketFactory();
    }


}
