/*
 * Sends one URvalidate request to the configured server on a background thread and reports the
 * result to an ActionListener. Each start method creates a ValidationThread from its arguments and
 * starts it, returning at once. The thread applies proxy credentials when present, sends a GET
 * carrying accessCode, persid, taxCase and periode over HTTPS with its own SSL context, and maps
 * the response code to a ValidationStatus value. Its finally block calls apply(false) on the proxy
 * settings, then passes any listener an ActionEvent whose id is the status and whose command is
 * the message.
 */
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
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class UrDataValidator
  implements HttpStatusCodes, ValidationStatus
{
  /**
   * Returns true right after starting the thread; the listener hears the outcome later, on that
   * thread rather than the caller's.
   */
  public static boolean startValidation(ActionListener listener, ClientConfig settings, String accessCode, String persid, String taxCase, int periode)
    throws Exception
  {
    (new ValidationThread(listener, settings, accessCode, persid, taxCase, periode)).start();
    return true;
  }

  public static boolean startValidationDefault(ActionListener listener, ClientConfig settings, String accessCode, String persid, String taxCase, int periode)
    throws Exception
  {
    (new ValidationThread(listener, settings, accessCode, persid, taxCase, periode)).start();
    return true;
  }

  private static class ValidationThread extends Thread
  {
    private static final String ACCESS_CODE_KEY = "accessCode";
    private static final String PERSID_KEY = "persid";
    private static final String TAX_CASE_KEY = "taxCase";
    private static final String PERIODE_KEY = "periode";
    private final ActionListener listener;
    private final ClientConfig settings;
    private final String accessCode;
    private final String persid;
    private final String taxCase;
    private final int periode;

    ValidationThread(ActionListener listener, ClientConfig settings, String accessCode, String persid, String taxCase, int periode)
    {
      super("DataValidatorThread");
      // The daemon flag lets the JVM exit without waiting, so an unfinished request then never
      // reaches the listener.
      setDaemon(true);
      this.listener = listener;
      this.settings = settings;
      this.accessCode = accessCode;
      this.persid = persid;
      this.taxCase = taxCase;
      this.periode = periode;
    }

    @Override
    public void run() {
      // Left at STATUS_OK only for a 200 reply with no exception.
      int status = STATUS_OK;
      String message = "";
      ProxySettings proxySettings = null;
      try {
        // Credentials decide whether proxy settings exist; when absent, finally skips
        // apply(false).
        if (this.settings.getCredentials() != null) {
          proxySettings = new ProxySettings(this.settings.getCredentials());
        }

        if (proxySettings != null) {
          proxySettings.apply(true);
        }

        // Converted to an exception so the catch block reports STATUS_ERROR with this text.
        if (this.settings.getServerUrl() == null) {
          throw new Exception("Server URL is null");
        }
        StringBuilder urlBuilder = new StringBuilder(this.settings.getServerUrl().toExternalForm());
        urlBuilder.append("/URvalidate");
        // UTF-8 form encoding makes e.g. accessCode "a b" into accessCode=a+b; the int periode is
        // appended as digits, e.g. periode=4.
        urlBuilder.append("?").append(ACCESS_CODE_KEY).append("=").append(URLEncoder.encode(this.accessCode, "UTF-8"));
        urlBuilder.append("&").append(PERSID_KEY).append("=").append(URLEncoder.encode(this.persid, "UTF-8"));
        urlBuilder.append("&").append(TAX_CASE_KEY).append("=").append(URLEncoder.encode(this.taxCase, "UTF-8"));
        urlBuilder.append("&").append(PERIODE_KEY).append("=").append(this.periode);
        URL url = new URL(urlBuilder.toString());
        KeyManager[] km = null;
        KeyManager keyManager = this.settings.getKeyManager();
        if(keyManager != null){
            km = new KeyManager[]{keyManager};
        }
        TrustManager[] tm = {new CertificateTrustManager(this.settings.getTrustLevel())};

		// Fresh per run, so the key manager and trust level currently in settings are the ones
		// used.
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(km, tm, new SecureRandom());

        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        // The custom factory serves this connection alone
        connection.setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));

        // A single timeout covers connect and read; HttpURLConnection treats 0 as no limit.
        connection.setConnectTimeout(this.settings.getTimeout());
        connection.setReadTimeout(this.settings.getTimeout());

        if (this.settings.getTrustLevel() == TrustLevel.all) {
          connection.setHostnameVerifier(new TrustAllHostnameVerifier());
        }

        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        // The request is sent by this call; network failures and timeouts from it reach the catch
        // block.
        int responseCode = connection.getResponseCode();
        if (responseCode == HTTP_OK) {
          //Ok
        } else {
          // 503 maps to STATUS_UNAVAILABLE; 417 and any other non-200 code, e.g. 500, map to
          // STATUS_ERROR.
          switch (responseCode) {
          case HTTP_EXPECTATION_FAILED:
            status = STATUS_ERROR;
            break;
          case HTTP_SERVICE_UNAVAILABLE:
            status = STATUS_UNAVAILABLE;
            break;
          default:
            status = STATUS_ERROR;
          }
          message = HttpErrorReader.readErrorBody(connection);
        }
        drainResponse(connection);
      } catch (Throwable ex) {
        // Throwable covers errors as well as exceptions; getMessage may return null, giving a null
        // event command.
        status = STATUS_ERROR;
        message = ex.getMessage();
      } finally {
        if (proxySettings != null)
          proxySettings.apply(false);
        if (this.listener != null)
          this.listener.actionPerformed(new ActionEvent(this, status, message));
      }
    }

    // Reads the response body to its end and discards it
    private void drainResponse(HttpsURLConnection connection)
    {
      try
      {
        // For a status of 400 or above getInputStream throws IOException, which is swallowed, so
        // no bytes are read.
        InputStream responseStream = connection.getInputStream();
        if (responseStream != null)
        {
          // Stops at -1, the end of the stream; a read timeout here ends in the ignored
          // IOException.
          while (responseStream.read() != -1)
            ;
        }
      }
      catch (IOException ignored)
      {
      }
    }
  }
}
