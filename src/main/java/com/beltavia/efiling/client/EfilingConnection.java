/*
 * Holds the settings and shared status of one client connection to an e-filing server, and builds
 * the encrypted XML files the upload sends. The add* methods each start a worker thread and return
 * at once. The threads report back through TransferListener callbacks, which update the
 * lock-guarded state, success flag, base URL and status message, and also deliver the server's RSA
 * key and post URL. createExportFile, called during a transfer, writes a temporary XML file for
 * either one attachment or the main document. The payload is encrypted with XSalsa20 under a fresh
 * key, and that key material is RSA-encrypted with the server key. It therefore needs onServerKey
 * to have run first, and needs the BouncyCastle provider that the static block registers.
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.Credentials;
import com.beltavia.config.EventLog;
import com.beltavia.config.FileResource;
import com.beltavia.config.Node;
import com.beltavia.config.Notifier;
import com.beltavia.config.StoredRecord;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.efiling.client.request.ConnectionTestThread;
import com.beltavia.efiling.client.request.DataTransferThread;
import com.beltavia.efiling.client.request.DescriptorValidator;
import com.beltavia.efiling.client.request.PartResponse;
import com.beltavia.efiling.client.request.ServerDiscoveryThread;
import com.beltavia.efiling.client.request.TransferListener;
import com.beltavia.efiling.client.request.TransferStatusQuery;
import com.beltavia.efiling.error.EfilingException;
import com.beltavia.efiling.error.ValidationException;

import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManager;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outside the constructor, state, success and baseUrl are read and written only inside blocks
 * synchronized on the private lock object, never on this.
 */
@SuppressWarnings("deprecation")
public class EfilingConnection implements ClientConfig {

  private static final Logger LOG = LoggerFactory.getLogger(DescriptorValidator.class);

  private static final String NEXT_PART_ELEMENT = "next-part";
  private static final String LOCALE_ELEMENT = "locale";
  private static final String LANGUAGE_ATTR = "language";
  private static final String COUNTRY_ATTR = "country";

  /**
   * Bytes per Base64 line of encrypted output. 57 is a multiple of 3, so each full chunk encodes
   * to exactly 76 characters with no padding, and only the final partial chunk can carry padding.
   */
  private static final int CHUNK_SIZE = 57;

  /**
   * Written unchanged as the encryption-type attribute of both the attachment request and the
   * document request.
   */
  private static final int ENCRYPTION_TYPE = 3;

  /**
   * Never null after construction, because a null argument falls back to Locale.getDefault(). It
   * supplies the language and country attributes of every locale element written here.
   */
  private final Locale locale;

  private final ValidationService submission;

  /**
   * Status code returned by getStatus. It starts at MODE_A and becomes MODE_B when addLogger
   * starts a transfer. It then takes whatever values the transfer thread reports through
   * onProgress, and becomes MODE_G on successful completion.
   */
  private int state;

  /**
   * Monitor for state, success, baseUrl and statusMessage, which worker threads update while other
   * threads read them.
   */
  private final Object lock;

  /**
   * Result of the last connection test. It is null until ConnectionTestThread reports a result,
   * and is reset to null whenever the base URL changes.
   */
  private Boolean success;

  /**
   * Base server URL, stored without a trailing slash; null until setServerUrl succeeds.
   */
  private URL baseUrl;

  /**
   * Last error or status text reported by a worker thread or by a refused call; starts as an empty
   * string.
   */
  private String statusMessage;

  /**
   * Thread for the current upload; addLogger replaces it each time it starts a new transfer.
   */
  private DataTransferThread transfer;

  /**
   * Server public key delivered by the transfer thread's onServerKey callback. Both content
   * writers encrypt the stream-cipher key material with it, so it must arrive before
   * createExportFile runs.
   */
  private RSAPublicKey serverKey;

  /**
   * Set when the transfer thread reports a step message whose key is POST_URL; null before that.
   */
  private String postUrl;

  private Credentials credentials;
  private KeyManager keyManager;
  private String clientId;
  private String clientVersion;
  private TrustLevel trustLevel;
  private int timeout;
  /**
   * Mutable map that getHeaders hands out directly, so callers add request headers by putting
   * entries into it.
   */
  private final Map<String, String> headers;

  private static final int DEFAULT_TIMEOUT = 15000;

  /**
   * A null level still aborts construction with a NullPointerException, even though that check
   * runs after the other fields are assigned. Timeout starts at DEFAULT_TIMEOUT, and the key
   * manager, credentials, server key and post URL all start null.
   */
  public EfilingConnection(ValidationService submission, String clientId, String clientVersion, TrustLevel level, Locale locale) {

    super();

    this.submission = submission;

    lock = new Object();
    // MODE_A is the only state in which setServerUrl accepts a new URL.
    state = MODE_A;
    success = null;
    baseUrl = null;
    statusMessage = "";
    transfer = null;
    keyManager = null;
    if (locale == null) {
      this.locale = Locale.getDefault();
    } else {
      this.locale = locale;
    }
    this.clientId = clientId;
    this.clientVersion = clientVersion;
    serverKey = null;
    postUrl = null;
    credentials = null;
    headers = new HashMap<String, String>();
    if (level == null) {
      throw new NullPointerException("Certificate trust level cannot be null");
    }
    trustLevel = level;
    timeout = DEFAULT_TIMEOUT;

  }

  @Override
  public int getStatus() {

    // Synchronized so that a value written by a worker thread's callback is seen by the calling
    // thread.
    synchronized (lock) {
      return state;
    }

  }

  private void setState(int status) {

    synchronized (lock) {
      state = status;
    }

  }

  /**
   * Reports the connection-test result held in success. Null means there is no result yet, or the
   * URL has changed since the last test; otherwise it is the Boolean reported by the test thread.
   */
  @Override
  public Boolean isVerbose() {

    synchronized (lock) {
      if (success != null) {
        return success.booleanValue();
      } else {
        return null;
      }
    }

  }

  private void setSuccess(Boolean value) {

    synchronized (lock) {
      success = value;
    }

  }

  /**
   * Refused with ValidationException once the state has left MODE_A. Exactly one trailing slash is
   * removed, so a URL ending in "//" keeps one. A malformed URL throws MalformedURLException
   * before any field changes, leaving the old base URL and test result in place. On success the
   * old test result is cleared, because it belonged to the previous URL.
   */
  @Override
  public void setServerUrl(String url) throws ValidationException, MalformedURLException {

    if (getStatus() != MODE_A) {
      throw new ValidationException("Attempt to change Server base URL on opened connection");
    }

    synchronized (lock) {
      if (url.endsWith("/")) {
        url = url.substring(0, url.length() - 1);
      }
      baseUrl = new URL(url);
      success = null;
    }

  }

  /**
   * Starts a ConnectionTestThread and returns true at once, before any result exists. Only two of
   * the listener's callbacks act. A step result becomes the success flag read by isVerbose, and an
   * error becomes the message returned by getAccessCode. Progress, key and step messages are
   * ignored.
   */
  @Override
  public boolean addListener(ActionListener callback) {

    ConnectionTestThread thread = new ConnectionTestThread(this, callback, new TransferListener() {

      @Override
      public void onProgress(int value) {

      }

      @Override
      public void onServerKey(RSAPublicKey value) {

      }

      @Override
      public void onStepResult(String event, boolean value) {

        setSuccess(Boolean.valueOf(value));

      }

      @Override
      public void onError(String value) {

        setStatusMessage(value);

      }

      @Override
      public void onStepMessage(String key, String value) {

      }

    });
    thread.start();

    return true;

  }

  @Override
  public URL getServerUrl() {

    synchronized (lock) {
      return baseUrl;
    }

  }

  /**
   * Returns the last status or error message; it is empty until a worker thread or a refused call
   * sets one.
   */
  @Override
  public String getAccessCode() {

    return statusMessage;

  }

  private void setStatusMessage(String value) {

    synchronized (lock) {
      statusMessage = value;
    }

  }

  /**
   * Starts the upload thread. A new transfer is allowed only from MODE_A (never opened) or MODE_G
   * (previous transfer complete). Otherwise, or when the submission reports it is not ready, the
   * call sets a status message and returns false without touching state. A true result means only
   * that the thread was started.
   */
  @Override
  public boolean addLogger(EventLog log) {

    if (getStatus() != MODE_A && getStatus() != MODE_G) {
      setStatusMessage("Transfer is already started");
      return false;
    }

    if (!getSubmission().isReady()) {
      setStatusMessage("Document descriptor is invalid, check error log for more information");
      return false;
    }

    // State moves to MODE_B before the thread starts, so a second addLogger call made after this
    // line is refused by the MODE_A/MODE_G check.
    setState(MODE_B);

    transfer = new DataTransferThread(this, log, new TransferListener() {

      @Override
      public void onProgress(int value) {

        // Progress values from the transfer thread are stored directly as the status code returned
        // by getStatus.
        setState(value);

      }

      @Override
      public void onServerKey(RSAPublicKey key) {

        serverKey = key;

      }

      @Override
      public void onStepResult(String event, boolean value) {

        // Only a successful TRANSFER_COMPLETE moves the state to MODE_G, which lets addLogger
        // start another transfer. A failed completion leaves the last progress value in place.
        if (TRANSFER_COMPLETE.equals(event) && value) {
          onProgress(MODE_G);
        }

      }

      @Override
      public void onError(String value) {

        setStatusMessage(value);

      }

      @Override
      public void onStepMessage(String key, String value) {

        // Only the POST_URL step message is kept; every other key is ignored.
        if (POST_URL.equals(key)) {
          postUrl = value;
        }

      }

    });
    transfer.start();

    return true;

  }

  public ValidationService getSubmission() {

    return submission;

  }

  public Locale getLocale() {

    return locale;

  }

  public RSAPublicKey getServerKey() {

    return serverKey;

  }

  public String getPostUrl() {

    return postUrl;

  }

  /**
   * Builds the compact XML for the next-part request: a next-part root with one locale child, both
   * in the same namespace, whose attributes come from getLocale(). For a German-Germany locale the
   * child carries language="de" and country="DE". Any failure while building or printing is
   * wrapped in EfilingException.
   */
  public String buildRequestXml() throws EfilingException {

    try {
      Namespace namespace = Namespace.getNamespace("http://www.schema-host.example/efiling/schemas/part_request_01.xsd");
      Element root = new Element(NEXT_PART_ELEMENT, namespace);
      Element locale = new Element(LOCALE_ELEMENT, namespace);
      locale.setAttribute(LANGUAGE_ATTR, getLocale().getLanguage());
      locale.setAttribute(COUNTRY_ATTR, getLocale().getCountry());
      root.addContent(locale);
      Document doc = new Document(root);

      XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
      return out.outputString(doc);
    } catch (Exception e) {
      throw new EfilingException(e);
    }

  }

  /**
   * Linear search of the submission's items by title. The first match wins when titles repeat, and
   * null is returned when none matches. A null id throws NullPointerException at the equals call.
   */
  private StoredRecord findAttachment(String id) {

    StoredRecord[] list = submission.getItems();
    for (int i = 0; i < list.length; i++) {
      StoredRecord a = list[i];
      if (id.equals(a.getTitle())) {
        return a;
      }
    }

    return null;

  }

  /**
   * Fills the whole buffer with random bytes in place and returns the same array. It then redraws
   * only element 0, from the low 8 bits of nextInt, until that element is non-zero; later elements
   * may still be zero. For example, if element 0 comes out 0x00, a draw of 0x1234ABCD sets it to
   * 0xCD.
   */
  private byte[] fillNonZeroRandom(byte[] buffer, SecureRandom random) {

    random.nextBytes(buffer);
    while (buffer[0] == 0) {
      int n = random.nextInt();
      buffer[0] = (byte)(n & 0xff);
    }
    return buffer;

  }

  /**
   * Chooses the payload the server asked for: either the attachment named in the response or the
   * main document. The returned temporary file is not deleted anywhere here.
   */
  public File createExportFile(PartResponse response, EventLog log, double stageBase, double stageTotal) throws EfilingException {

    if (response.isAttachment()) {
      return createAttachmentFile(response.getAttachmentId(), log, stageBase, stageTotal);
    } else {
      return createDocumentFile(log, stageBase, stageTotal);
    }

  }

  /**
   * Writes an attachment-data request to a new temp file. The root takes its attributes from the
   * stored record, followed by a full-name element built from the record's node ancestry, the
   * locale, and then the encrypted key and content. An unknown id fails before any file is
   * created. Any later failure is wrapped in EfilingException, and the temp file is left on disk.
   */
  private File createAttachmentFile(String id, EventLog log, double stageBase, double stageTotal) throws EfilingException {

    StoredRecord attachment = findAttachment(id);
    if (attachment == null) {
      throw new EfilingException("Server requested attachment with id '" + id + "', but it does not exist.");
    } else {
      try {
        File file = File.createTempFile("efl", ".xml");
        try (FileOutputStream stream = new FileOutputStream(file)) {
          // try-with-resources closes the file stream even if writing fails. The XMLStreamWriter
          // is closed explicitly only on the success path, and closing it does not close the
          // underlying stream.
          XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "utf-8");
          out.writeStartDocument("utf-8", "1.0");
          // The factory's writer does not add namespace declarations by itself. Each namespace is
          // therefore bound here (the default namespace and the att prefix) and then declared
          // explicitly on the root with writeDefaultNamespace and writeNamespace.
          out.setDefaultNamespace("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd");
          out.setPrefix("att", "http://www.schema-host.example/efiling/schemas/AttachmentType_02.xsd");
          out.writeStartElement("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd", "attachment-data");
          out.writeDefaultNamespace("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd");
          out.writeNamespace("att", "http://www.schema-host.example/efiling/schemas/AttachmentType_02.xsd");
          // Attribute values come straight from the record. The title is the id, getCount the
          // sequence number, read() the size, readText() and readLine() the two hashes, and
          // getName() the document format.
          out.writeAttribute("attachment-id", attachment.getTitle());
          out.writeAttribute("sequence-no", Integer.toString(attachment.getCount()));
          out.writeAttribute("size", Integer.toString(attachment.read()));
          out.writeAttribute("md5hash", attachment.readText());
          out.writeAttribute("sha1hash", attachment.readLine());
          out.writeAttribute("document-format", attachment.getName());
          out.writeAttribute("encryption-type", Integer.toString(ENCRYPTION_TYPE));
          // full-name names the attachment's parent node and nests one sub-name per further
          // ancestor. For parent C under B under A, the output is full-name C containing sub-name
          // B containing sub-name A.
          Node current = attachment.getParent();
          out.writeStartElement("http://www.schema-host.example/efiling/schemas/AttachmentType_02.xsd", "full-name");
          out.writeAttribute("name", current.getName());
          Node parent = current.getParent();
          // Both branches close full-name exactly once, because writeSubName closes every element
          // it opens.
          if (parent != null) {
            writeSubName(out, parent);
            out.writeEndElement();          
          } else {
            out.writeEndElement();
          }
          out.writeStartElement("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd", "locale");
          out.writeAttribute("language", getLocale().getLanguage());
          out.writeAttribute("country", getLocale().getCountry());
          out.writeEndElement();
          // keyinfo and data follow locale inside attachment-data; the next writeEndElement then
          // closes the root.
          writeAttachmentContent(attachment, out);
          out.writeEndElement();
          out.writeEndDocument();
          out.close();
        }
        return file;
      } catch (Exception e) {
        throw new EfilingException(e);
      }
    }

  }

  /**
   * Writes two elements. keyinfo holds a 240-byte block, RSA-encrypted with the server key, that
   * carries a fresh random 32-byte XSalsa20 key and a 24-byte nonce. data holds the attachment
   * stream encrypted with that key and nonce. Both are Base64 text, and data is split into lines
   * of CHUNK_SIZE bytes.
   */
  private void writeAttachmentContent(StoredRecord attachment, XMLStreamWriter out) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
      IllegalBlockSizeException, BadPaddingException, IOException, NoSuchProviderException, XMLStreamException {

    InputStream in = null;

    try {
      byte[] salsaKey = new byte[32];
      byte[] nonce = new byte[24];

      SecureRandom random = new SecureRandom();

      // Generate a secure random encryption key, and setup the engine
      salsaKey = fillNonZeroRandom(salsaKey, random);
      nonce = fillNonZeroRandom(nonce, random);
      ParametersWithIV params = new ParametersWithIV(new KeyParameter(salsaKey), nonce);
      // The block is filled with random bytes first and then overwritten: the key at offsets 0 to
      // 31 and the nonce at 64 to 87. Bytes 32 to 63 and 88 to 239 stay random. Element 0 is the
      // key's first byte, which fillNonZeroRandom made non-zero.
      byte[] clear = new byte[240];
      clear = fillNonZeroRandom(clear, random);
      System.arraycopy(salsaKey, 0, clear, 0, salsaKey.length);
      System.arraycopy(nonce, 0, clear, 64, nonce.length);

      // Asks for RSA from the provider named "BC", which the static block registers. If that
      // registration failed, NoSuchProviderException propagates to the caller.
      Cipher cipher = Cipher.getInstance("RSA", "BC");
      // Uses the key stored by the transfer thread's onServerKey callback.
      cipher.init(Cipher.ENCRYPT_MODE, getServerKey());
      byte[] encrypted = cipher.doFinal(clear);

      out.writeStartElement("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd", "keyinfo");
      out.writeCharacters(Base64.encode(encrypted));
      out.writeEndElement();

      out.writeStartElement("http://www.schema-host.example/efiling/schemas/attachment_data_request_02.xsd", "data");

      // XSalsa20 is a stream cipher, so each read yields exactly as many encrypted bytes as it
      // consumed; that is why outBuffer is sized to readCount.
      XSalsa20Engine engine = new XSalsa20Engine();
      engine.init(true, params);
      in = attachment.openStream();

      byte[] inBuffer = new byte[512];

      byte[] carryOver = new byte[0];
      byte[] output = new byte[CHUNK_SIZE];

      // Reads until end of stream. Bytes that do not fill a 57-byte line are held in carryOver and
      // placed ahead of the next read's output.
      for (int readCount = in.read(inBuffer); readCount >= 0; readCount = in.read(inBuffer)) {
        byte[] outBuffer = new byte[readCount];
        engine.processBytes(inBuffer, 0, readCount, outBuffer, 0);
        int pos = 0;

        // Emits one line per full chunk. carryOver is non-empty only on the first pass for a read,
        // while pos is still 0, so the first branch can set pos outright. Example: a first
        // 512-byte read gives eight lines (456 bytes) and leaves 56 over. The next 512-byte read
        // fills its first line with those 56 plus 1 new byte (pos 1), then eight more lines reach
        // pos 457, leaving 55 to carry.
        while ((carryOver.length + outBuffer.length - pos) >= CHUNK_SIZE) {

          if (carryOver.length > 0) {
            System.arraycopy(carryOver, 0, output, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, output, carryOver.length, CHUNK_SIZE - carryOver.length);
            pos = CHUNK_SIZE - carryOver.length;
            carryOver = new byte[0];
          } else {
            System.arraycopy(outBuffer, pos, output, 0, CHUNK_SIZE);
            pos += CHUNK_SIZE;
          }

          // output is reused for every line and encoded at once, so its earlier contents never
          // leak into a later line. Each full line ends with a newline.
          out.writeCharacters(Base64.encode(output));
          out.writeCharacters("\n");

        }

        // Bytes not yet written. When the loop emitted nothing, pos is 0 and the old carry is
        // merged with the whole read: a 50-byte carry plus a 5-byte read becomes a 55-byte carry,
        // still shorter than one line.
        int delta = carryOver.length + outBuffer.length - pos;

        if (delta > 0) {
          if (carryOver.length > 0) {
            byte[] tmp = new byte[delta];
            System.arraycopy(carryOver, 0, tmp, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, tmp, carryOver.length, delta - carryOver.length);
            carryOver = tmp;
          } else {
            carryOver = new byte[delta];
            System.arraycopy(outBuffer, pos, carryOver, 0, delta);
          }
        } else {
          // delta 0 means the read ended exactly on a line boundary.
          carryOver = new byte[0];
        }

      }

      // The final partial line is written without a trailing newline. An empty input writes no
      // characters and leaves data empty.
      if (carryOver.length > 0) {
        out.writeCharacters(Base64.encode(carryOver));
      }
      out.writeEndElement();
    } finally {
      if (in != null) {
        in.close();
        in = null;
      }
    }

  }

  /**
   * Writes one sub-name for current, recurses into its parent inside that element, and closes its
   * own element afterwards. Nesting depth and recursion depth both equal the number of ancestors
   * left.
   */
  private void writeSubName(XMLStreamWriter out, Node current) throws XMLStreamException {

    out.writeStartElement("http://www.schema-host.example/efiling/schemas/AttachmentType_02.xsd", "sub-name");
    out.writeAttribute("name", current.getName());
    Node parent = current.getParent();
    if (parent == null) {
      out.writeEndElement();
    } else {
      writeSubName(out, parent);
      out.writeEndElement();
    }

  }

  /**
   * Same file layout as the attachment request, with these differences: a document-data root, a
   * single default namespace, and no id, sequence number or full-name. Attributes are taken from
   * the submission's source resource. A null source fails before any file is created.
   */
  private File createDocumentFile(EventLog log, double stageBase, double stageTotal) throws EfilingException {

    FileResource doc = submission.getSource();

    if (doc == null) {
      throw new EfilingException("Declaration is null");
    } else {
      try {
        File file = File.createTempFile("efl", ".xml");
        try (FileOutputStream stream = new FileOutputStream(file)) {
          XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "utf-8");
          out.writeStartDocument("utf-8", "1.0");
          out.setDefaultNamespace("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd");
          out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "document-data");
          out.writeDefaultNamespace("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd");
          out.writeAttribute("size", Integer.toString(doc.read()));
          out.writeAttribute("md5hash", doc.readText());
          out.writeAttribute("sha1hash", doc.readLine());
          out.writeAttribute("document-format", doc.getName());
          out.writeAttribute("encryption-type", Integer.toString(ENCRYPTION_TYPE));

          out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "locale");
          out.writeAttribute("language", getLocale().getLanguage());
          out.writeAttribute("country", getLocale().getCountry());
          out.writeEndElement();
          // Writes keyinfo, barcode, data and descriptor, in that order, after locale.
          writeDocumentContent(doc, out);
          out.writeEndElement();
          out.writeEndDocument();
          out.close();
        }
        return file;
      } catch (Exception e) {
        throw new EfilingException(e);
      }
    }

  }

  /**
   * Uses one key, one nonce and one keyinfo for three encrypted sections: barcode from
   * openFileStream, data from openStream, and descriptor from the submission text. The engine is
   * re-initialized with the same parameters before each section, so each section is processed from
   * a fresh engine state.
   */
  private void writeDocumentContent(FileResource doc, XMLStreamWriter out) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
      IllegalBlockSizeException, BadPaddingException, IOException, UnsupportedEncodingException, EfilingException, NoSuchProviderException, XMLStreamException {

    InputStream in = null;

    try {
      byte[] salsaKey = new byte[32];
      byte[] nonce = new byte[24];

      SecureRandom random = new SecureRandom();

      // Generate a secure random encryption key, and setup the engine
      salsaKey = fillNonZeroRandom(salsaKey, random);
      nonce = fillNonZeroRandom(nonce, random);
      ParametersWithIV params = new ParametersWithIV(new KeyParameter(salsaKey), nonce);
      byte[] clear = new byte[240];
      clear = fillNonZeroRandom(clear, random);
      System.arraycopy(salsaKey, 0, clear, 0, salsaKey.length);
      System.arraycopy(nonce, 0, clear, 64, nonce.length);

      Cipher cipher = Cipher.getInstance("RSA", "BC");
      cipher.init(Cipher.ENCRYPT_MODE, getServerKey());
      byte[] encrypted = cipher.doFinal(clear);

      out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "keyinfo");
      out.writeCharacters(Base64.encode(encrypted));
      out.writeEndElement();

      // barcode content comes from the resource's openFileStream and uses the same 57-byte line
      // chunking as the attachment writer.
      out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "barcode");
      XSalsa20Engine engine = new XSalsa20Engine();
      engine.init(true, params);
      in = doc.openFileStream();

      byte[] inBuffer = new byte[512];

      byte[] carryOver = new byte[0];
      byte[] output = new byte[CHUNK_SIZE];

      for (int readCount = in.read(inBuffer); readCount >= 0; readCount = in.read(inBuffer)) {
        byte[] outBuffer = new byte[readCount];
        engine.processBytes(inBuffer, 0, readCount, outBuffer, 0);
        int pos = 0;

        while ((carryOver.length + outBuffer.length - pos) >= CHUNK_SIZE) {

          if (carryOver.length > 0) {
            System.arraycopy(carryOver, 0, output, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, output, carryOver.length, CHUNK_SIZE - carryOver.length);
            pos = CHUNK_SIZE - carryOver.length;
            carryOver = new byte[0];
          } else {
            System.arraycopy(outBuffer, pos, output, 0, CHUNK_SIZE);
            pos += CHUNK_SIZE;
          }

          out.writeCharacters(Base64.encode(output));
          out.writeCharacters("\n");

        }

        int delta = carryOver.length + outBuffer.length - pos;

        if (delta > 0) {
          if (carryOver.length > 0) {
            byte[] tmp = new byte[delta];
            System.arraycopy(carryOver, 0, tmp, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, tmp, carryOver.length, delta - carryOver.length);
            carryOver = tmp;
          } else {
            carryOver = new byte[delta];
            System.arraycopy(outBuffer, pos, carryOver, 0, delta);
          }
        } else {
          carryOver = new byte[0];
        }

      }

      if (carryOver.length > 0) {
        out.writeCharacters(Base64.encode(carryOver));
      }
      out.writeEndElement();

      out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "data");

      // The engine restarts with the original key and nonce. The barcode stream is closed before
      // openStream replaces it, so the finally block has only the last stream to close.
      engine.init(true, params);
      in.close();
      in = doc.openStream();

      // Must be cleared: the barcode's tail bytes were already written, and leaving them here
      // would place them ahead of the data section.
      carryOver = new byte[0];

      for (int readCount = in.read(inBuffer); readCount >= 0; readCount = in.read(inBuffer)) {
        byte[] outBuffer = new byte[readCount];
        engine.processBytes(inBuffer, 0, readCount, outBuffer, 0);
        int pos = 0;

        while ((carryOver.length + outBuffer.length - pos) >= CHUNK_SIZE) {

          if (carryOver.length > 0) {
            System.arraycopy(carryOver, 0, output, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, output, carryOver.length, CHUNK_SIZE - carryOver.length);
            pos = CHUNK_SIZE - carryOver.length;
            carryOver = new byte[0];
          } else {
            System.arraycopy(outBuffer, pos, output, 0, CHUNK_SIZE);
            pos += CHUNK_SIZE;
          }

          out.writeCharacters(Base64.encode(output));
          out.writeCharacters("\n");

        }

        int delta = carryOver.length + outBuffer.length - pos;

        if (delta > 0) {
          if (carryOver.length > 0) {
            byte[] tmp = new byte[delta];
            System.arraycopy(carryOver, 0, tmp, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, tmp, carryOver.length, delta - carryOver.length);
            carryOver = tmp;
          } else {
            carryOver = new byte[delta];
            System.arraycopy(outBuffer, pos, carryOver, 0, delta);
          }
        } else {
          carryOver = new byte[0];
        }

      }

      if (carryOver.length > 0) {
        out.writeCharacters(Base64.encode(carryOver));
      }
      out.writeEndElement();

      out.writeStartElement("http://www.schema-host.example/efiling/schemas/document_data_request_03.xsd", "descriptor");
      engine.init(true, params);
      in.close();
      in = new ByteArrayInputStream(submission.getText().getBytes("UTF-8"));

      // Cleared for the same reason as before the data section.
      carryOver = new byte[0];

      for (int readCount = in.read(inBuffer); readCount >= 0; readCount = in.read(inBuffer)) {
        byte[] outBuffer = new byte[readCount];
        engine.processBytes(inBuffer, 0, readCount, outBuffer, 0);
        int pos = 0;

        while ((carryOver.length + outBuffer.length - pos) >= CHUNK_SIZE) {

          if (carryOver.length > 0) {
            System.arraycopy(carryOver, 0, output, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, output, carryOver.length, CHUNK_SIZE - carryOver.length);
            pos = CHUNK_SIZE - carryOver.length;
            carryOver = new byte[0];
          } else {
            System.arraycopy(outBuffer, pos, output, 0, CHUNK_SIZE);
            pos += CHUNK_SIZE;
          }

          out.writeCharacters(Base64.encode(output));
          out.writeCharacters("\n");

        }

        int delta = carryOver.length + outBuffer.length - pos;

        if (delta > 0) {
          if (carryOver.length > 0) {
            byte[] tmp = new byte[delta];
            System.arraycopy(carryOver, 0, tmp, 0, carryOver.length);
            System.arraycopy(outBuffer, pos, tmp, carryOver.length, delta - carryOver.length);
            carryOver = tmp;
          } else {
            carryOver = new byte[delta];
            System.arraycopy(outBuffer, pos, carryOver, 0, delta);
          }
        } else {
          carryOver = new byte[0];
        }

      }

      if (carryOver.length > 0) {
        out.writeCharacters(Base64.encode(carryOver));
      }
      out.writeEndElement();
    } finally {
      if (in != null) {
        in.close();
        in = null;
      }
    }

  }

  /**
   * Stored as given, with no null check or locking.
   */
  @Override
  public void setCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  @Override
  public Credentials getCredentials() {
    return credentials;
  }

  /**
   * Starts a ServerDiscoveryThread with the given username and password and returns true at once.
   * A server.url step message is passed to setServerUrl. That call fails with ValidationException
   * unless the state is still MODE_A, or with MalformedURLException, and either error's message
   * becomes the status message. Errors from the thread are stored the same way; progress, key and
   * step results are ignored.
   */
  @Override
  public boolean addListenerWithAuth(ActionListener callback, String username, String password) {
    ServerDiscoveryThread thread = new ServerDiscoveryThread(this, callback, username, password, new TransferListener() {

      @Override
      public void onProgress(int value) {

      }

      @Override
      public void onServerKey(RSAPublicKey value) {

      }

      @Override
      public void onStepResult(String event, boolean value) {
      }

      @Override
      public void onError(String value) {

        setStatusMessage(value);

      }

      @Override
      public void onStepMessage(String key, String value) {
        if ("server.url".equals(key)) {
          try {
            setServerUrl(value);
          } catch (Exception e) {
            setStatusMessage(e.getMessage());
          }
        }

      }

    });
    thread.start();
    return true;
  }

  /**
   * Starts a TransferStatusQuery that reports to the notifier, and returns true without waiting.
   */
  @Override
  public boolean addHandler(Notifier notifier) {
    TransferStatusQuery query = new TransferStatusQuery(this, notifier);
    query.start();
    return true;
  }

  @Override
  public KeyManager getKeyManager() {
    return keyManager;
  }

  @Override
  public void setKeyManager(KeyManager keyManager) {
    this.keyManager = keyManager;
  }

  @Override
  public Map<String, String> getHeaders() {
    // Returns the live map, not a copy.
    return headers;
  }

  @Override
  public String getUserAgent() {
    // Returns the client id passed to the constructor.
    return clientId;
  }

  @Override
  public String getProxy() {
    // Returns the client version passed to the constructor.
    return clientVersion;
  }

  @Override
  public TrustLevel getTrustLevel() {
    return trustLevel;
  }

  @Override
  public void setTrustLevel(TrustLevel trustLevel) {
    // A null level throws NullPointerException and keeps the previous one.
    if (trustLevel != null) {
      this.trustLevel = trustLevel;
    } else {
      throw new NullPointerException("trust level cannot be null");
    }
  }

  @Override
  public int getTimeout() {
    return timeout;
  }

  @Override
  public void setTimeout(int timeout) {
    // Stored as given, with no range check.
    this.timeout = timeout;
  }

  static {
    // Registers the BouncyCastle provider by reflection when it is on the classpath and not
    // already in the installed list. Any failure, including a missing class, is swallowed; the
    // "BC" lookups in the content writers then throw NoSuchProviderException.
    try {
      Class<?> provider = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
      if (provider != null) {
        Provider instance = (Provider)provider.newInstance();
        boolean exists = false;
        Provider[] providers = Security.getProviders();
        if (providers != null && providers.length > 0) {
          for (int i = 0; i < providers.length; i++) {
            if (instance.equals(providers[i])) {
              exists = true;
              break;
            }
          }
        }
        if (!exists) {
          Security.addProvider(instance);
        }
      }
    } catch (Throwable e) {
      // do nothing
    }
  }

}
