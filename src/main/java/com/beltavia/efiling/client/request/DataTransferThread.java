package com.beltavia.efiling.client.request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.EventLog;
import com.beltavia.config.TrustLevel;
import com.beltavia.efiling.client.Base64;
import com.beltavia.efiling.client.EfilingConnection;
import com.beltavia.efiling.error.AttachmentDamagedException;
import com.beltavia.efiling.error.EfilingException;

/**
 * The <code>DataTransferThread</code> class contains a declaration of
 * messages for communication between client and Hub in the process of data transfer.
 * When the <code>start</code> method of an object of this class is invoked,
 * a new thread of execution is started.
 * Once the Hub accepts the transfer session, the <code>onStepMessage</code> callback method
 * is invoked with the first parameter set to <code>"postUrl"</code>.
 * When the thread finishes, the <code>onStepResult</code> callback method
 * is invoked with the first parameter set to <code>"transferComplete"</code>.
 *
 */
public final class DataTransferThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(DataTransferThread.class); //$NON-NLS-1$
	/** Path for the submission request location */
	private static final String POST_REQUEST_PATH = "/PostRequest"; //$NON-NLS-1$
	/** tag name of the server response element that causes the data transfer to proceed */
	private static final String READY_TO_RECEIVE_TAG = "ready-to-receive"; //$NON-NLS-1$
	/** tag name used by server to notify of a problem with a part of the received data */
	private static final String ERROR_TAG = "error"; //$NON-NLS-1$
	/** tag name used to identify destination for the data parts */
	private static final String POST_URL_TAG = "post-url"; //$NON-NLS-1$
	/** tag name used to identify value for the server public key */
	private static final String RSA_KEY_VALUE_TAG = "RSAKeyValue"; //$NON-NLS-1$
	/** tag name used to identify the modulus value in rsa public key of the server */
	private static final String MODULUS_TAG = "Modulus"; //$NON-NLS-1$
	/** tag name used to identify the exponent value in rsa public key of the server */
	private static final String EXPONENT_TAG = "Exponent"; //$NON-NLS-1$
	/** tag name that indicates total number of attachment parts in the data transfer */
	private static final String ATTACHMENTS_COUNT_TAG = "attachments-count"; //$NON-NLS-1$
	/** tag name of the root element that indicates next submission part to be uploaded */
	private static final String NEXT_PART_TAG = "next-part"; //$NON-NLS-1$
	/** tag name of the root element that notifies client that previously uploaded part was actually received */
	private static final String CONFIRMATION_TAG = "data-transfer-confirmation"; //$NON-NLS-1$
	/** tag name used to identify submission number returned in Server response */
	private static final String RECEIPT_NUMBER_TAG = "receipt-number"; //$NON-NLS-1$
	/** tag name used to identify submission timestamp returned in Server response */
	private static final String TIMESTAMP_TAG = "timestamp"; //$NON-NLS-1$

	/**
	 * Listener and EventLog calls below are all made on this thread, not on the thread that called
	 * start.
	 */
	private final EfilingConnection settings;
	private final EventLog progress;
	private final TransferListener listener;

	public DataTransferThread(EfilingConnection settings, EventLog progress, TransferListener listener) {
		super("TransferThread"); //$NON-NLS-1$
		// Daemon thread, so the JVM may exit while a transfer is still running.
		setDaemon(true);
		this.settings = settings;
		this.progress = progress;
		this.listener = listener;
	}

	/**
	 * The thread body which interacts with the Hub via listeners.
	 */
	@Override
	public void run() {
		// These stay null unless a confirmation carries a receipt number, and they are logged as
		// they are in the finally block.
		String receiptNumber = null;
		Date timestamp = null;
		ProxySettings proxySettings = null;
		if (settings.getCredentials() != null) {
			proxySettings = new ProxySettings(settings.getCredentials());
		}
		try {
			if (proxySettings != null) {
				// The proxy is switched on for the whole session and switched off again in the
				// finally block, however the session ends.
				proxySettings.apply(true);
			}
			if (requestTransferSession()) {
				// Each round asks the Hub which part comes next, then uploads it. Only a
				// confirmation with a receipt number ends the loop normally, and a null from
				// either step stops the session.
				while (true) {
					PartResponse part = requestNextPart();
					if (part == null) {
						return;
					}
					DatedValue res = sendDataPart(part);
					if (res == null) {
						return;
					}
					// A confirmation without a receipt number means the Hub expects more parts, so
					// the loop asks again.
					if (res.hasValue()) {
						receiptNumber = res.getValue();
						timestamp = res.getDate();
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			log.error("TransferThread has been interrupted", e); //$NON-NLS-1$
			listener.onError(e.getMessage());
		} catch (Throwable e) {
			log.error("Unexpected exception in TransferThread", e); //$NON-NLS-1$
			listener.onError(e.getMessage());
		} finally {
			if (proxySettings != null) {
				proxySettings.apply(false);
			}
			// This runs on success, error and cancellation alike, so listeners always get
			// TRANSFER_COMPLETE with true, and the receipt fields may be null.
			progress.logEvent(receiptNumber, timestamp);
			listener.onStepResult(TransferListener.TRANSFER_COMPLETE, true);
		}
	}

	/**
	 * Start a new transfer session and receives server response with confirmation.
	 * Also checks some parts of the server response to contain correct values
	 * @return true if ok, false otherwise
	 * @throws InterruptedException if request is cancelled
	 */
	private boolean requestTransferSession() throws InterruptedException {
		HttpsURLConnection con;
		listener.onProgress(ClientConfig.MODE_C);
		progress.logMessage(EventLog.LEVEL_A, ""); //$NON-NLS-1$
		// A cancellation before any request is sent surfaces as InterruptedException and is
		// handled in run.
		if (progress.checkThreshold(0.0)) {
			throw new InterruptedException("Cancelled on user request"); //$NON-NLS-1$
		}
		if (settings.getServerUrl() == null) {
			String errMsg = "Server URL is null"; //$NON-NLS-1$
			log.warn(errMsg);
			listener.onError(errMsg);
			progress.tryLog(-1, errMsg, true);
			return false;
		}
		// Each attempt rebuilds the URL, key managers, trust managers and SSL context from the
		// settings. The loop repeats only while the EventLog or the error response allows another
		// attempt.
		boolean needRetry = true;
		while (needRetry) {
			URL url;
			try {
				url = new URL(settings.getServerUrl().toExternalForm() + POST_REQUEST_PATH);
			} catch (MalformedURLException e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return false;
			}
			KeyManager[] key = null;
			KeyManager settingsKey = settings.getKeyManager();
			if (settingsKey != null) {
				key = new KeyManager[] {settingsKey};
			}
			TrustManager[] trust;
			try {
				trust = new TrustManager[] {new CertificateTrustManager(settings.getTrustLevel())};
			} catch (GeneralSecurityException e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return false;
			}

			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("SSL"); //$NON-NLS-1$
			} catch (NoSuchAlgorithmException e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return false;
			}
			try {
				sslContext.init(key, trust, new SecureRandom());
			} catch (KeyManagementException e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return false;
			}

			try {
				con = (HttpsURLConnection) url.openConnection();
				con.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
				con.setConnectTimeout(settings.getTimeout());
				con.setReadTimeout(settings.getTimeout());

				if (settings.getTrustLevel() == TrustLevel.all) {
					con.setHostnameVerifier(new TrustAllHostnameVerifier());
				}
				String request;
				try {
					request = settings.getSubmission().format(
							settings.getUserAgent(), settings.getProxy(), settings.getLocale()
						);
				} catch (Exception e) {
					// A damaged attachment is reported with its own message; any other formatting
					// failure gets the generic Hub message.
					if (e instanceof EfilingException) {
						EfilingException e1 = (EfilingException) e;
						if (e1.getCause() instanceof AttachmentDamagedException) {
							AttachmentDamagedException e2 = (AttachmentDamagedException) e1.getCause();
							log.warn("unexpected", e2.getMessage()); //$NON-NLS-1$
							listener.onError(e2.getMessage());
							progress.tryLog(-1, e2.getMessage(), true);
							return false;
						}
					}
					log.warn("unexpected", e); //$NON-NLS-1$
					listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
					progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
					return false;
				}
				byte[] buffer = request.getBytes("UTF-8"); //$NON-NLS-1$
				con.setRequestMethod("POST"); //$NON-NLS-1$
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("Content-Length", Integer.toString(buffer.length)); //$NON-NLS-1$
				// Configured headers are set after Content-Length, so one with the same name
				// replaces it.
				applyHeaders(con);
				sendBuffer(con, buffer);

				boolean responseOk = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
				String contentType = (con.getContentType() != null) ? con.getContentType() : ""; //$NON-NLS-1$
				// Any body that is not XML, whatever the status, is read as an error body, and the
				// EventLog decides on a retry from the code and the body.
				if (contentType.indexOf("/xml") == -1) { //$NON-NLS-1$
					// This is not a xml-document...
					String errorBody = HttpErrorReader.readErrorBody(con);
					needRetry = !progress.isAllowed(con.getResponseCode(), errorBody);
				} else {
					// This is a xml-document
					InputStream reader = responseOk ? con.getInputStream() : con.getErrorStream();
					SAXBuilder bld = new SAXBuilder();
					// A response carrying a DOCTYPE declaration fails to parse and ends in the
					// generic Exception branch below.
					bld.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
					Document data = bld.build(reader);
					reader.close();
					// Moves progress to the end of this step; cancellation is next checked at the
					// start of the following step.
					progress.checkThreshold(1.0);
					if (READY_TO_RECEIVE_TAG.equals(data.getRootElement().getName())) {
						return handleSessionResponse(data);
					} else if (ERROR_TAG.equals(data.getRootElement().getName())) {
						ErrorResponse err = new ErrorResponse(data);
						listener.onError(err.getText());
						// Another attempt happens only when tryLog returns false and the error is
						// not marked unrecoverable.
						needRetry = !(progress.tryLog(err.getCode(), err.getText(), err.isUnrecoverable()) || err.isUnrecoverable());
					} else {
						listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
						progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
						return false;
					}
				}
			} catch (IOException e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
				if (progress.tryLog(-1, "Unexpected answer from the EFiling Hub", false)) { //$NON-NLS-1$
					return false;
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				log.warn("unexpected", e); //$NON-NLS-1$
				listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
				progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
				return false;
			}
		}
		return false;
	}

	/**
	 * Copies configured headers onto the request; entries with a null or blank value are skipped
	 * rather than sent empty.
	 */
	private void applyHeaders(HttpsURLConnection con) {
		Map<String, String> headers = settings.getHeaders();
		if (headers == null || headers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			String hk = h.getKey();
			String hv = h.getValue();
			if (DataTransferThread.isNotBlank(hv)) {
				con.setRequestProperty(hk, hv);
			}
		}
	}

	private static final boolean isNotBlank(String value) {
		if (value != null) {
			return value.trim().length() > 0;
		}
		return false;
	}

	/**
	 * Handles server confirmation response
	 * @param data parsed response body
	 * @return true if everything was Ok, false otherwise
	 */
	private boolean handleSessionResponse(Document data) {
		Element rootElement = data.getRootElement();
		// Children are looked up in the root element's namespace, so the whole response must use
		// one namespace.
		Namespace namespace = rootElement.getNamespace();
		Element postUrl = rootElement.getChild(POST_URL_TAG, namespace);
		if (postUrl != null) {
			String sampleUrl = postUrl.getText();
			int pos = sampleUrl.lastIndexOf("/DataSession/"); //$NON-NLS-1$
			if (pos > 0) {
				String uri = settings.getServerUrl().toExternalForm() + sampleUrl.substring(pos);
				// This fires before the key and count are checked, so a listener may receive
				// POST_URL for a session this method then refuses.
				listener.onStepMessage(TransferListener.POST_URL, uri);
			} else {
				String errMsg = "Tag <post-url> contains wrong value. DataSession part was not found"; //$NON-NLS-1$
				log.warn(errMsg);
				listener.onError(errMsg);
				progress.tryLog(-1, errMsg, true);
				return false;
			}
		} else {
			String errMsg = "Tag <post-url> not found in the Server response"; //$NON-NLS-1$
			log.warn(errMsg);
			listener.onError(errMsg);
			progress.tryLog(-1, errMsg, true);
			return false;
		}
		// Parse public key
		Element rsaKeyValue = rootElement.getChild(RSA_KEY_VALUE_TAG, namespace);
		BigInteger modulus;
		BigInteger exponent;
		if (rsaKeyValue != null) {
			Element modulusTag = rsaKeyValue.getChild(MODULUS_TAG, namespace);
			Element exponentTag = rsaKeyValue.getChild(EXPONENT_TAG, namespace);
			if ((modulusTag != null) && (exponentTag != null)) {
				// Signum 1 reads the decoded bytes as an unsigned big-endian number, so a leading
				// byte with the high bit set does not yield a negative modulus or exponent.
				modulus = new BigInteger(1, Base64.decode(modulusTag.getText()));
				exponent = new BigInteger(1, Base64.decode(exponentTag.getText()));
				RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
				RSAPublicKey publicKey;
				try {
					KeyFactory keyFactory = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
					publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
					listener.onServerKey(publicKey);
				} catch (Exception e) {
					log.warn(e.getMessage(), e);
					listener.onError(e.getMessage());
					progress.tryLog(-1, e.getMessage(), true);
					return false;
				}
			} else {
				String errMsg = "Rsa Public key not found in the Server response"; //$NON-NLS-1$
				log.warn(errMsg);
				listener.onError(errMsg);
				progress.tryLog(-1, errMsg, true);
				return false;
			}
		} else {
			String errMsg = "Rsa Public key not found in the Server response"; //$NON-NLS-1$
			log.warn(errMsg);
			listener.onError(errMsg);
			progress.tryLog(-1, errMsg, true);
			return false;
		}

		Element attCount = rootElement.getChild(ATTACHMENTS_COUNT_TAG, namespace);
		if (attCount != null) {
			// A non-numeric count throws NumberFormatException, which the caller reports as an
			// unexpected answer.
			progress.setDetail(Integer.parseInt(attCount.getText()));
		} else {
			String errMsg = "Tag <attachments-count> not found in the Server response"; //$NON-NLS-1$
			log.warn(errMsg);
			listener.onError(errMsg);
			progress.tryLog(-1, errMsg, true);
			return false;
		}
		return true;
	}

	/**
	 * Checks for the server response to contain the next part indication
	 * @return extracted data on the next part to submit or null if submission process should be stopped
	 * @throws InterruptedException if request is cancelled
	 */
	private PartResponse requestNextPart() throws InterruptedException {
		HttpsURLConnection con;
		listener.onProgress(ClientConfig.MODE_D);
		progress.logMessage(EventLog.LEVEL_B, ""); //$NON-NLS-1$
		if (progress.checkThreshold(0.0)) {
			throw new InterruptedException("Cancelled on user request"); //$NON-NLS-1$
		}
		// Same retry rules as the session request, except that any non-200 status is treated as an
		// error body whatever its content type.
		boolean needRetry = true;
		while (needRetry) {
			URL url;
			try {
				url = new URL(settings.getPostUrl());
			} catch (MalformedURLException e) {
				log.warn(e.getMessage(), e);
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return null;
			}
			KeyManager[] key = null;
			KeyManager settingsKey = settings.getKeyManager();
			if (settingsKey != null) {
				key = new KeyManager[] {settingsKey};
			}
			TrustManager[] trust;
			try {
				trust = new TrustManager[] {new CertificateTrustManager(settings.getTrustLevel())};
			} catch (GeneralSecurityException e) {
				log.warn(e.getMessage(), e);
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return null;
			}

			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("SSL"); //$NON-NLS-1$
			} catch (NoSuchAlgorithmException e) {
				log.warn(e.getMessage(), e);
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return null;
			}
			try {
				sslContext.init(key, trust, new SecureRandom());
			} catch (KeyManagementException e) {
				log.warn(e.getMessage(), e);
				listener.onError(e.getMessage());
				progress.tryLog(-1, e.getMessage(), true);
				return null;
			}

			try {
				con = (HttpsURLConnection) url.openConnection();
				con.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
				con.setConnectTimeout(settings.getTimeout());
				con.setReadTimeout(settings.getTimeout());

				if (settings.getTrustLevel() == TrustLevel.all) {
					con.setHostnameVerifier(new TrustAllHostnameVerifier());
				}
				// The request XML is rebuilt on every attempt.
				byte[] buffer = settings.buildRequestXml().getBytes("UTF-8"); //$NON-NLS-1$
				con.setRequestMethod("POST"); //$NON-NLS-1$
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("Content-Length", Integer.toString(buffer.length)); //$NON-NLS-1$

				// The Sha256 header is the hex digest of exactly the bytes sent as the body.
				String sha256 = Sha256Util.toHex(Sha256Util.sha256(buffer));
				con.setRequestProperty("Sha256", sha256); //$NON-NLS-1$

				sendBuffer(con, buffer);

				int responseCode = con.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					String errBody = HttpErrorReader.readErrorBody(con);
					needRetry = !progress.isAllowed(responseCode, errBody);
				} else {
					InputStream reader = con.getInputStream();
					SAXBuilder bld = new SAXBuilder();
					bld.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
					Document data = bld.build(reader);
					reader.close();
					progress.checkThreshold(1.0);
					if (NEXT_PART_TAG.equals(data.getRootElement().getName())) {
						try {
							return new PartResponse(data);
						} catch (Exception e) {
							log.warn(e.getMessage(), e);
							listener.onError(e.getMessage());
							progress.tryLog(-1, e.getMessage(), true);
							return null;
						}
					} else if (ERROR_TAG.equals(data.getRootElement().getName())) {
						ErrorResponse err = new ErrorResponse(data);
						log.warn(err.getText());
						listener.onError(err.getText());
						// Unlike the session request, the Hub's error code is not passed on; -1 is
						// logged instead.
						needRetry = !(progress.tryLog(-1, err.getText(), err.isUnrecoverable()) || err.isUnrecoverable());
					} else {
						String errMsg = "Unexpected answer from the EFiling Hub"; //$NON-NLS-1$
						log.warn(errMsg);
						listener.onError(errMsg);
						progress.tryLog(-1, errMsg, true);
						return null;
					}
				}
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
				listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
				if (progress.tryLog(-1, "Unexpected answer from the EFiling Hub", false)) { //$NON-NLS-1$
					return null;
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
				progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
				return null;
			}
		}
		return null;
	}

	/**
	 * Sending of one submission part.
	 * The temporary file created for this part is deleted afterwards
	 * @param dataPart object with data required to identify Hub destination and proper request content
	 * @return receipt number as assigned by the Hub and its timestamp if present
	 * @throws IOException in case of network problems
	 * @throws Exception if the part cannot be prepared or sent
	 */
	private DatedValue sendDataPart(PartResponse dataPart) throws Exception {
		HttpsURLConnection con;
		if (dataPart.isAttachment()) {
			listener.onProgress(ClientConfig.MODE_E);
			progress.logMessage(EventLog.LEVEL_C, dataPart.getFullName());
		} else {
			listener.onProgress(ClientConfig.MODE_F);
			progress.logMessage(EventLog.LEVEL_D, dataPart.getFullName());
		}
		if (progress.checkThreshold(0.0)) {
			throw new InterruptedException("Cancelled on user request"); //$NON-NLS-1$
		}

		// Building the export file fills progress from 0 to 0.3 and the upload fills 0.3 to 1.0.
		// The file is written once, reused by every attempt, and deleted in the finally block on
		// every exit.
		File file = settings.createExportFile(dataPart, progress, 0, 0.3);
		try {
			boolean needRetry = true;
			while (needRetry) {
				URL url;
				try {
					url = new URL(settings.getPostUrl());
				} catch (MalformedURLException e) {
					log.warn(e.getMessage());
					listener.onError(e.getMessage());
					progress.tryLog(-1, e.getMessage(), true);
					throw e;
				}
				KeyManager[] key = null;
				KeyManager settingsKey = settings.getKeyManager();
				if (settingsKey != null) {
					key = new KeyManager[] {settingsKey};
				}
				TrustManager[] trust = new TrustManager[] {new CertificateTrustManager(settings.getTrustLevel())};

				SSLContext sslContext;
				try {
					sslContext = SSLContext.getInstance("SSL"); //$NON-NLS-1$
				} catch (NoSuchAlgorithmException e) {
					String errMsg = "NoSuchAlgorithmException: " + e.getMessage(); //$NON-NLS-1$
					log.warn(errMsg);
					listener.onError(e.getMessage());
					progress.tryLog(-1, e.getMessage(), true);
					return null;
				}
				try {
					sslContext.init(key, trust, new SecureRandom());
				} catch (KeyManagementException e) {
					log.warn(e.getMessage(), e);
					listener.onError(e.getMessage());
					progress.tryLog(-1, e.getMessage(), true);
					return null;
				}

				try {
					con = (HttpsURLConnection) url.openConnection();
					con.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
					con.setConnectTimeout(settings.getTimeout());
					con.setReadTimeout(settings.getTimeout());

					if (settings.getTrustLevel() == TrustLevel.all) {
						con.setHostnameVerifier(new TrustAllHostnameVerifier());
					}

					String hash;
					// The digest is recomputed on each attempt by reading the file once before the
					// upload reads it again.
					try (FileInputStream fi = new FileInputStream(file)) {
						hash = Sha256Util.toHex(Sha256Util.sha256OfStream(fi));
					}

					con.setRequestMethod("POST"); //$NON-NLS-1$
					con.setUseCaches(false);
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestProperty("Content-Length", Long.toString(file.length())); //$NON-NLS-1$
					if (hash != null) {
						con.setRequestProperty("Sha256", hash); //$NON-NLS-1$
					}
					// Send request
					con.connect();
					try (OutputStream os = con.getOutputStream(); InputStream is = new FileInputStream(file)) {
						copyStream(is, os, (int) file.length(), 0.3, 1.0);
					} catch (IOException | InterruptedException e) {
						con.disconnect();
						throw e;
					}
					// Got response
					int responseCode = con.getResponseCode();

					if (responseCode == HttpURLConnection.HTTP_OK) {
						// This is a xml-document
						Document data;
						try (InputStream reader = con.getInputStream()) {
							SAXBuilder bld = new SAXBuilder();
							bld.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
							data = bld.build(reader);
						}
						progress.checkThreshold(1.0);
						Element rootElement = data.getRootElement();
						Namespace namespace = rootElement.getNamespace();
						if (CONFIRMATION_TAG.equals(rootElement.getName())) {
							String receiptNumber = null;
							Element receiptEl = rootElement.getChild(RECEIPT_NUMBER_TAG, namespace);
							if (receiptEl != null) {
								String number = receiptEl.getText();
								// A blank receipt number counts as absent, so run keeps asking for
								// parts.
								if ((number != null) && (number.trim().length() > 0)) {
									receiptNumber = number;
								}
							}
							Date date = null;
							// The timestamp is read only together with a receipt number. It must
							// match yyyy-MM-dd HH:mm:ss and is read as UTC; a ParseException goes
							// to the generic branch and is rethrown.
							if (receiptNumber != null) {
								Element dateEl = rootElement.getChild(TIMESTAMP_TAG, namespace);
								if (dateEl != null) {
									String dateText = dateEl.getText();
									if ((dateText != null) && (dateText.trim().length() > 0)) {
										DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
										dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
										date = dateFormat.parse(dateText);
									}
								}
							}
							return new DatedValue(receiptNumber, date);
						} else if (ERROR_TAG.equals(data.getRootElement().getName())) {
							ErrorResponse err = new ErrorResponse(data);
							listener.onError(err.getText());
							needRetry = !(progress.tryLog(-1, err.getText(), err.isUnrecoverable()) || err.isUnrecoverable());
							// When no retry is allowed, the error becomes an EfilingException,
							// which passes through the generic branch below before leaving the
							// method.
							if (!needRetry) {
								throw new EfilingException(err.getText());
							}
						} else {
							listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
							progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
							throw new EfilingException("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
						}
					} else {
						String errBody = HttpErrorReader.readErrorBody(con);
						needRetry = !progress.isAllowed(responseCode, errBody);
					}
				} catch (IOException e) {
					listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
					if (progress.tryLog(-1, "Unexpected answer from the EFiling Hub", false)) { //$NON-NLS-1$
						throw e;
					}
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					listener.onError("Unexpected answer from the EFiling Hub"); //$NON-NLS-1$
					progress.tryLog(-1, "Unexpected answer from the EFiling Hub", true); //$NON-NLS-1$
					throw e;
				}
			}
		} finally {
			if ((file != null) && file.exists()) {
				file.delete();
			}
		}
		// Reached only when the loop ends, which happens when a non-200 status is not allowed
		// another attempt.
		throw new EfilingException("Unexpected exception when sending data part"); //$NON-NLS-1$
	}

	/**
	 * Writes a request body held in memory, the first half of the progress range; the connection is
	 * dropped if the copy fails.
	 */
	private void sendBuffer(HttpsURLConnection con, byte[] buffer) throws IOException, InterruptedException {
		// getOutputStream already opens the connection, so the following connect has no further
		// effect. In-memory bodies fill only the first half of the step's progress; the rest is
		// set once the response is parsed.
		try (OutputStream os = con.getOutputStream(); InputStream is = new ByteArrayInputStream(buffer)) {
			con.connect();
			copyStream(is, os, buffer.length, 0, 0.5);
		} catch (IOException | InterruptedException e) {
			con.disconnect();
			throw e;
		}
	}

	/**
	 * Sends data from one stream to another. Is not closing any of streams involved
	 * 
	 * @param in  Stream containing data part
	 * @param out Stream to write data part to
	 * @param total number of octets in this part
	 * @param start fraction of progress that was accomplished before this method is invoked
	 * @param end fraction of progress that will be accomplished after this method is invoked
	 * @throws IOException in case of problems to access data
	 * @throws InterruptedException is thrown if task is cancelled
	 */
	private void copyStream(InputStream in, OutputStream out, int total, double start, double end) throws IOException, InterruptedException {
		// A zero total gives an empty buffer, so the first read returns 0 and nothing is written.
		// Otherwise chunks are at most 1024 bytes.
		byte[] buffer = new byte[Math.min(total, 1024)];
		int bytes = 0;
		int read = in.read(buffer);
		double range = end - start;
		// The loop stops when read returns 0 as well as at end of stream.
		while (read > 0) {
			out.write(buffer, 0, read);
			out.flush();
			bytes += read;
			// Progress grows linearly with bytes sent. For example, with start 0.3, end 1.0 and
			// total 4096, after 1024 bytes it is 0.3 + 0.7 * 1024 / 4096 = 0.475. When one read
			// covers the whole total, end is used directly.
			double progress = (read >= total) ? end : (start + range * bytes / total);
			// Cancellation is checked after each chunk, so a cancelled upload may already have
			// sent part of the body.
			if (this.progress.checkThreshold(progress)) {
				throw new InterruptedException("Interrupted by user"); //$NON-NLS-1$
			}
			read = in.read(buffer);
		}
	}

}
