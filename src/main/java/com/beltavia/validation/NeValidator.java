package com.beltavia.validation;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.TrustLevel;
import com.beltavia.efiling.client.request.CertificateTrustManager;
import com.beltavia.efiling.client.request.HttpErrorReader;
import com.beltavia.efiling.client.request.ProxySettings;
import com.beltavia.efiling.client.request.TlsSocketFactory;
import com.beltavia.efiling.client.request.TrustAllHostnameVerifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Sends data validation requests to the NEvalidate service of the configured server.
 */
public class NeValidator 
        implements HttpStatusCodes, ValidationStatus {

    /**
     * Starts a daemon thread which sends the validation request and reports the result to the listener.
     * @param listener Receives the result; its id is the status and its command the error text.
     * @param settings Client settings.
     * @param accessCode Current access code.
     * @param identificationCode Identification code.
     * @param periode Required periode.
     * @throws Exception
     * @return Always true.
     */
    public static boolean validate(
            ActionListener listener, 
            ClientConfig settings,
            String accessCode, 
            String identificationCode, 
            int periode) throws Exception {
        
        (new NeValidationThread(listener, settings, accessCode, identificationCode, periode)).start();
        // Returns once the thread starts, and the outcome reaches only the listener, never the
        // caller. Same behavior as validateAsync.
        return true;
    }

    /**
     * Starts a daemon thread which sends the validation request and reports the result to the listener.
     * @param listener Receives the result; its id is the status and its command the error text.
     * @param settings Client settings.
     * @param accessCode Current access code.
     * @param identificationCode Identification code.
     * @param periode Required periode.
     * @throws Exception
     * @return Always true.
     */
    public static boolean validateAsync(
            ActionListener listener, 
            ClientConfig settings, 
            String accessCode,
            String identificationCode, 
            int periode) throws Exception{
        
        (new NeValidationThread(listener, settings, accessCode, identificationCode, periode)).start();
        // Behaves exactly like validate: both start the thread and return true at once.
        return true;
    }






    /**
     * The internal validation thread.
     */
    private static class NeValidationThread extends Thread {
        
        private static final String ACCESS_CODE_KEY = "accessCode";
        private static final String IDENTIFICATION_CODE_KEY = "identificationCode";
        private static final String PERIODE_KEY = "periode";

        private final ActionListener listener;
        private final ClientConfig settings;
        private final String accessCode;
        private final String identificationCode;
        private final int periode;

        /**
         * Initializes the thread.
         * @param listener Result destination for connection success or failure.
         * @param settings Client settings with the server target, credentials and connection settings.
         * @param accessCode Current access code.
         * @param identificationCode Identification code.
         * @param periode Required periode.
         */
        NeValidationThread(
                ActionListener listener,
                ClientConfig settings,
                String accessCode, 
                String identificationCode, 
                int periode) {
            
            super("DataValidatorThread");
            // As a daemon, a pending request does not keep the JVM alive, and one still running at
            // exit never reaches the listener.
            setDaemon(true);
            this.listener = listener;
            this.settings = settings;
            this.accessCode = accessCode;
            this.identificationCode = identificationCode;
            this.periode = periode;
        }

        /**
         * Performs the validation request.
         */
        @Override
        public void run() {
            int state = STATUS_OK;
            String text = "";
            ProxySettings proxy = null;
            try {
                // Initialize proxy credentials if present
                if (this.settings.getCredentials() != null)
                    proxy = new ProxySettings(this.settings.getCredentials());
                // The proxy is applied before any connection is opened and undone in finally, on
                // every outcome.
                if (proxy != null)
                    proxy.apply(true);
                if (this.settings.getServerUrl() == null)
                    throw new Exception("Server URL is null");
                // Build the request URL with the parameters for validation. 
                final StringBuilder urlText = new StringBuilder(this.settings.getServerUrl().toExternalForm());
                urlText.append("/NEvalidate");
                // Example: accessCode "a b", identificationCode "x&y" and periode 3 give
                // ?accessCode=a+b&identificationCode=x%26y&periode=3.
                urlText.append("?");
                urlText.append(ACCESS_CODE_KEY);
                urlText.append("=");
                // A null code makes URLEncoder throw NullPointerException, which is reported as
                // STATUS_ERROR.
                urlText.append(URLEncoder.encode(this.accessCode, "UTF-8"));
                urlText.append("&");
                urlText.append(IDENTIFICATION_CODE_KEY);
                urlText.append("=");
                urlText.append(URLEncoder.encode(this.identificationCode, "UTF-8"));
                urlText.append("&");
                urlText.append(PERIODE_KEY);
                urlText.append("=");
                urlText.append(this.periode);
                URL url = new URL(urlText.toString());
                // Prepare the HTTPS connection for GET.
                KeyManager[] keyManagers = null;
                KeyManager km = this.settings.getKeyManager();
                if (km != null)
                    keyManagers = new KeyManager[] { km };
                final TrustManager[] trustManagers = { new CertificateTrustManager(this.settings.getTrustLevel()) };
                final SSLContext context = SSLContext.getInstance("SSL");
                // A new context is built per request, so changed trust level or key manager
                // settings apply from the next call.
                context.init(keyManagers, trustManagers, new SecureRandom());
                // A non-HTTPS server URL makes this cast throw ClassCastException, which is
                // reported as STATUS_ERROR.
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                con.setSSLSocketFactory(new TlsSocketFactory(context.getSocketFactory()));
                // One value bounds both connecting and each read. 0 waits without limit, and a
                // negative value throws.
                con.setConnectTimeout(this.settings.getTimeout());
                con.setReadTimeout(this.settings.getTimeout());
                if (this.settings.getTrustLevel() == TrustLevel.all)
                    con.setHostnameVerifier(new TrustAllHostnameVerifier());
                con.setRequestMethod("GET");
                con.setUseCaches(false);
                final boolean success;
                // Only 200 succeeds, and only 503 gives STATUS_UNAVAILABLE. 417 and every other
                // code, other 2xx included, give STATUS_ERROR.
                switch (con.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    success = true;
                    break;
                case HTTP_EXPECTATION_FAILED:
                    success = false;
                    state = STATUS_ERROR;
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    success = false;
                    state = STATUS_UNAVAILABLE;
                    break;
                default:
                    success = false;
                    state = STATUS_ERROR;
                }
                // The error body is read first. For codes of 400 and above, drain then gets an
                // IOException from getInputStream and ignores it.
                if (!success)
                    text = HttpErrorReader.readErrorBody(con); 
                // Discard the response body.
                drain(con);
            } catch (Throwable t) {
                // Any Throwable ends here as STATUS_ERROR. getMessage may return null, so the
                // listener text can be null.
                state = STATUS_ERROR;
                text = t.getMessage();
            } finally {
                // The proxy is restored before the listener runs, so the listener sees the prior
                // proxy state.
                if (proxy != null)
                    proxy.apply(false);
                if (this.listener != null)
                    this.listener.actionPerformed(new ActionEvent(this, state, text));
            }
        }

        /**
         * Reads the response of the connection to its end, ignoring read errors.
         * @param con Connection whose response is read.
         */
        private void drain(HttpsURLConnection con) {
            try {
                // Reading to the end lets a 200 connection return to the keep-alive cache. Read
                // errors never change the reported status.
                InputStream in = con.getInputStream();
                if (in != null)
                    while (in.read() != -1);
            } catch (IOException e) {
                // Ignore IO read errors here.
            }
        }
    }

}
