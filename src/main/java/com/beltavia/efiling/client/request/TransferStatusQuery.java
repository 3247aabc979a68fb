/*
 * Runs a single transfer-status request on a daemon thread and passes the outcome to a Notifier.
 * run builds a JSON body from the submission's source FileResource, applies proxy settings when
 * credentials exist, posts the body over HTTPS to the server URL plus /TransferStatus, and reads
 * the reply. A 200 reply's body goes to report. Any other status, and any exception, goes to
 * reportCode.
 */
package com.beltavia.efiling.client.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beltavia.efiling.client.EfilingConnection;
import com.beltavia.config.FileResource;
import com.beltavia.config.Notifier;
import com.beltavia.config.TrustLevel;

/**
 * Sends a transfer-status query to the depot server. The response 
 * is passed to the listener using report or reportCode.
 */
public class TransferStatusQuery extends Thread {
    private static final Logger LOG = LoggerFactory
        .getLogger(TransferStatusQuery.class);
    
    private final EfilingConnection settings;
    private final Notifier listener;

    public TransferStatusQuery(EfilingConnection settings, 
        Notifier listener) {
        super("TransferStatusQueryThread");
        // As a daemon, a pending query does not keep the JVM running at shutdown.
        setDaemon(true);
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void run() {
        ProxySettings proxy = null;
        
        // Without credentials the proxy stays null, and both apply calls are skipped.
        if (settings.getCredentials() != null) {
            proxy = new ProxySettings(settings.getCredentials());
        }
        try {
            FileResource res = settings.getSubmission().getSource();
            // The resource's file name, type, size and label become the code, destinationId, year
            // and documentId keys, and only the size is written unquoted, as a number.
            StringBuilder buf = new StringBuilder();
            buf.append("{ ");
            buf.append(quote("code")).append(": ").append(quote(res.getFileName())).append(", ");
            buf.append(quote("destinationId")).append(": ").append(quote(res.getType()))
                .append(", ");
            buf.append(quote("year")).append(": ").append(Integer.toString(res.getSize()))
                .append(", ");
            buf.append(quote("documentId")).append(": ").append(quote(res.getLabel()));
            buf.append(" }");
            byte[] postData = buf.toString().getBytes("UTF-8");

            if (proxy != null) {
                proxy.apply(true);
            }

            // This check runs after the proxy is applied, so the failure still reaches the catch,
            // is reported as TYPE_C, and the proxy is switched back off in finally.
            if (settings.getServerUrl() == null) {
                throw new Exception("Server URL is null");
            }
            String surl = stripTrailingSlash(settings.getServerUrl().toExternalForm());
            surl += "/TransferStatus";
            URL url = new URL(surl);

            // A null array makes SSLContext.init search the installed providers for default key
            // managers instead of using a configured one.
            KeyManager[] km = null;
            KeyManager kt = settings.getKeyManager();
            if (kt != null) {
                km = new KeyManager[] { kt };
            }
            // Server certificates are judged by CertificateTrustManager at the configured trust
            // level, and the hostname verifier is replaced only when that level is all.
            TrustManager[] tm = new TrustManager[] { new CertificateTrustManager(
                settings.getTrustLevel()) };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(km, tm, new SecureRandom());
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            con.setSSLSocketFactory(new TlsSocketFactory(
                sslContext.getSocketFactory()));
            con.setConnectTimeout(settings.getTimeout());
            con.setReadTimeout(settings.getTimeout());
            if (settings.getTrustLevel() == TrustLevel.all) {
                con.setHostnameVerifier(new TrustAllHostnameVerifier());
            }

            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // The length comes from the UTF-8 bytes, not the string, so a label containing "é"
            // adds two to it.
            con.setRequestProperty("Content-Length", Integer
                .toString(postData.length));
            // try-with-resources closes the stream before the response code is read. On a write
            // failure the connection is dropped and the exception is rethrown to the outer catch.
            try (OutputStream out = con.getOutputStream()) {
                con.connect();
                out.write(postData);
            } catch (IOException e) {
                con.disconnect();
                throw e;
            }

            String response = "";
            int httpStatus = con.getResponseCode();

            if (httpStatus == HttpURLConnection.HTTP_OK) {
                try (InputStream is = con.getInputStream()) {
                    response = new BufferedReader(new InputStreamReader(is))
                        .lines().collect(Collectors.joining("\n"));
                }
                listener.report(response);
            } else {
                // getErrorStream returns null when there is no body to read, and in that case the
                // message text stays empty.
                try (InputStream is = con.getErrorStream()) {
                    if (is != null) {
                        response = new BufferedReader(new InputStreamReader(is))
                            .lines().collect(Collectors.joining("\n"));
                    }
                }
                // error codes: 1 = server too old, 2 = server error, 3 = other failure
                switch (httpStatus) {
                // A 404 gets a fixed message instead of the server body, a 500 passes the body
                // unchanged, and any other status is prefixed, e.g. "HTTP Error 403: denied".
                case HttpURLConnection.HTTP_NOT_FOUND:
                    listener.reportCode(Notifier.TYPE_A,
                        "Depot Server needs to be upgraded to query Transfer Status");
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    listener.reportCode(Notifier.TYPE_B, response);
                    break;
                default:
                    listener.reportCode(Notifier.TYPE_C, "HTTP Error "
                        + Integer.toString(httpStatus) + ": " + response);
                    break;
                }
            }
        } catch (Exception e) {
            // URL, SSL and I/O failures all end here, are logged, and reach the listener as TYPE_C
            // with the exception text.
            LOG.warn("Unexpected exception caught", e);
            listener.reportCode(Notifier.TYPE_C, e.toString());
        } finally {
            if (null != proxy) {
                proxy.apply(false);
            }
        }
    }

    /**
     * Surrounds the text with double quotes, so abc becomes "abc".
     */
    private static String quote(String s) {
        return "\"" + s + "\"";
    }
    
    /**
     * Removes at most one trailing slash, and returns null unchanged.
     */
    private static String stripTrailingSlash(String url) {
        if (url != null && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }
}
