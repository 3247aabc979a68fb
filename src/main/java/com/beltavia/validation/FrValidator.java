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
 * Sends data validation requests to the FRvalidate service of the configured server.
 */
public class FrValidator implements ValidationStatus {

    /**
     * Starts a daemon thread which posts the validation request and reports the result to the listener.
     * @param listener Receives the result; its id is the status and its command the error text.
     * @param settings Client settings.
     * @param year Year parameter.
     * @param ndc NDC parameter.
     * @param code Code parameter.
     * @return Always true.
     * @throws Exception
     */
    public static boolean validate(ActionListener listener, ClientConfig settings, int year, String ndc, String code) throws Exception {
        (new FrValidationThread(listener, settings, year, ndc, code)).start();
        // Returns before the request is sent. The result reaches only the listener, and with a
        // null listener it is never reported.
        return true;
    }

    /**
     * The internal validation thread.
     */
    private static class FrValidationThread extends Thread {

        private static final String YEAR_KEY = "year";
        private static final String NDC_KEY = "ndc";
        private static final String CODE_KEY = "code";

        private final ActionListener listener;
        private final ClientConfig settings;
        private final int year;
        private final String ndc;
        private final String code;

        /**
         * Initializes the thread.
         * @param listener Result destination for connection success or failure.
         * @param settings Client settings with the server target, credentials and connection settings.
         * @param year Year parameter.
         * @param ndc NDC parameter.
         * @param code Code parameter.
         */
        FrValidationThread(ActionListener listener, ClientConfig settings, int year, String ndc, String code) {
            super("DataValidatorFRThread");
            // As a daemon, a pending request does not keep the JVM alive, and a request still
            // running at exit never reaches the listener.
            setDaemon(true);
            this.listener = listener;
            this.settings = settings;
            this.year = year;
            this.ndc = ndc;
            this.code = code;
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
                // Build the request URL.
                final StringBuilder urlText = new StringBuilder(this.settings.getServerUrl().toExternalForm());
                urlText.append("/FRvalidate");
                URL url = new URL(urlText.toString());
                // Prepare the HTTPS connection for POST.
                KeyManager[] keyManagers = null;
                KeyManager km = this.settings.getKeyManager();
                if (km != null)
                    keyManagers = new KeyManager[] { km };
                final TrustManager[] trustManagers = { new CertificateTrustManager(this.settings.getTrustLevel()) };
                final SSLContext context = SSLContext.getInstance("SSL");
                context.init(keyManagers, trustManagers, new SecureRandom());
                // A non-HTTPS server URL makes this cast throw ClassCastException, which is
                // reported as STATUS_ERROR.
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                con.setSSLSocketFactory(new TlsSocketFactory(context.getSocketFactory()));
                con.setConnectTimeout(this.settings.getTimeout());
                con.setReadTimeout(this.settings.getTimeout());
                if (this.settings.getTrustLevel() == TrustLevel.all)
                    con.setHostnameVerifier(new TrustAllHostnameVerifier());
                // Create POST form data and write to output.
                final StringBuilder params = new StringBuilder();
                // Example body: year 7, ndc "a b" and code "x&y" give year=7&ndc=a+b&code=x%26y.
                params.append(YEAR_KEY);
                params.append("=");
                params.append(year);
                params.append("&");
                params.append(NDC_KEY);
                params.append("=");
                // A null ndc or code makes URLEncoder throw NullPointerException, which is
                // reported as STATUS_ERROR.
                params.append(URLEncoder.encode(this.ndc, "UTF-8"));
                params.append("&");
                params.append(CODE_KEY);
                params.append("=");
                params.append(URLEncoder.encode(this.code, "UTF-8"));
                final byte[] payload = params.toString().getBytes("UTF-8");
                // Method and headers must be set before getOutputStream, which connects. After
                // that, setting them throws IllegalStateException.
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Length", Integer.toString(payload.length));
                con.getOutputStream().write(payload);
                // Only 200 counts as success. Any other code, other 2xx included, is reported as
                // STATUS_ERROR with the server's error body.
                final boolean success = con.getResponseCode() == HttpURLConnection.HTTP_OK;
                if (!success) {
                    state = STATUS_ERROR;
                    text = HttpErrorReader.readErrorBody(con); 
                }
                // Discard the response body.
                if (success)
                    drain(con.getInputStream());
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
         * Reads the stream to its end, ignoring read errors.
         * @param in Response stream.
         */
        private void drain(InputStream in) {
            // Reading to the end lets the connection return to the keep-alive cache. A read error
            // here leaves the status OK.
            try {
                while (in.read() != -1);
            } catch (IOException e) {
                // Ignore IO read errors here.
            }
        }

    }

}
