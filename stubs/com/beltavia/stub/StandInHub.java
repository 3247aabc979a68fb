/*
 * STAND-IN for the filing hub, which can't be had here. A small HTTPS server on localhost that does the
 * hub's work as the library's client code expects it: connection test, post request and data session
 * (parts decrypted and checked for real), transfer status, depot directory and the data-validation
 * services. It is not part of the library and no real hub works from it.
 *
 * Start: StandInHub [port [folder]]  (default 8443, target/hub; the folder receives its key and trust stores)
 */
package com.beltavia.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class StandInHub {

	public static final String PASSWORD = "changeit";
	static final String POST_RESPONSE_NS = "http://www.efiling.example/efiling/schemas/post_response_01.xsd";
	static final String PART_RESPONSE_NS = "http://www.efiling.example/efiling/schemas/part_response_01.xsd";
	static final String ATTACHMENT_TYPE_NS = "http://www.efiling.example/efiling/schemas/AttachmentType_02.xsd";
	/** The locations the depot directory knows. */
	static final Set<String> DIRECTORY = Set.of("LOC1", "LOC2");
	/** The data-validation services and the register columns each one checks, in order. */
	static final Map<String, List<String>> SERVICES = Map.of(
			"/FRvalidate", List.of("year", "ndc", "code"),
			"/NEvalidate", List.of("accessCode", "identificationCode", "periode"),
			"/NWvalidate", List.of("accessCode", "persid", "taxCase", "periode"),
			"/URvalidate", List.of("accessCode", "persid", "taxCase", "periode"),
			"/OWvalidate", List.of("accessCode", "persid", "taxCase", "periode"),
			"/SZvalidate", List.of("accessCode", "persid", "taxCase", "periode"),
			"/SOvalidate", List.of("accessCode", "persid", "periode"));
	/** The columns of the taxpayer register, one record a line. */
	static final List<String> COLUMNS = List.of("accessCode", "persid", "taxCase", "periode", "identificationCode",
			"ndc", "code", "year");

	/** What the hub keeps of a received declaration. */
	public static final class Declaration {
		public final String receiptNumber;
		public final String timestamp;
		public final String barcode;
		public final Map<String, byte[]> attachments;
		public final byte[] content;

		Declaration(String receiptNumber, String timestamp, String barcode, Map<String, byte[]> attachments,
				byte[] content) {
			this.receiptNumber = receiptNumber;
			this.timestamp = timestamp;
			this.barcode = barcode;
			this.attachments = attachments;
			this.content = content;
		}
	}

	/** A data session opened by a post request. */
	private static final class Session {
		final String key;
		final Map<String, Element> announced = new LinkedHashMap<>();
		final Map<String, byte[]> received = new LinkedHashMap<>();

		Session(String key) {
			this.key = key;
		}
	}

	private final HttpsServer server;
	private final KeyPair transferKey;
	private final File trustStore;
	private volatile Path register = Paths.get("stubs", "taxpayers.txt");
	private volatile String clientSubject;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Declaration> declarations = new ConcurrentHashMap<>();
	private final AtomicInteger receipts = new AtomicInteger(1000);

	public static void main(String[] args) throws Exception {
		StandInHub hub = new StandInHub(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				new File(args.length > 1 ? args[1] : "target/hub"));
		System.out.println("Stand-in hub on " + hub.getUrl() + ", trust store " + hub.getTrustStore());
	}

	public StandInHub(int port, File folder) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		folder.mkdirs();
		KeyStore keys = createKeyStore(new File(folder, "hub.p12"), "CN=localhost", "SAN=dns:localhost,ip:127.0.0.1");
		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(null, null);
		trusted.setCertificateEntry("hub", keys.getCertificate("key"));
		trustStore = new File(folder, "truststore.jks");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trusted.store(out, PASSWORD.toCharArray());
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		transferKey = generator.generateKeyPair();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		// Client certificates are asked for, not required, and not checked: the hub only notes the subject.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Makes a key store with one self-signed RSA key, alias "key", by the JDK's keytool. */
	public static KeyStore createKeyStore(File file, String subject, String... extensions) throws Exception {
		Files.deleteIfExists(file.toPath());
		List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "key",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", subject, "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD));
		for (String extension : extensions) {
			command.add("-ext");
			command.add(extension);
		}
		Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	public String getUrl() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public File getTrustStore() {
		return trustStore;
	}

	/** The subject of the last client certificate shown, or null. */
	public String getClientSubject() {
		return clientSubject;
	}

	public Declaration getDeclaration(String code, String destinationId, int year, String documentId) {
		return declarations.get(code + "|" + destinationId + "|" + year + "|" + documentId);
	}

	/** The taxpayer register file that the validation services read on every request. */
	public void setRegister(Path register) {
		this.register = register;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			clientSubject = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
		} catch (IOException e) {
			// no client certificate shown
		}
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/ping") && ex.getRequestMethod().equals("POST")) {
				send(ex, 200, "text/plain", "");
			} else if (path.equals("/PostRequest")) {
				postRequest(ex);
			} else if (path.startsWith("/DataSession/")) {
				dataSession(ex, path.substring("/DataSession/".length()));
			} else if (path.equals("/TransferStatus")) {
				transferStatus(ex);
			} else if (path.equals("/DepotDirectory/info")) {
				Map<String, String> query = parameters(ex.getRequestURI().getRawQuery());
				String location = query.get("location");
				if (DIRECTORY.contains(location)) {
					send(ex, 200, "text/plain", getUrl() + "\n");
				} else {
					send(ex, 404, "text/plain", "Unknown location: " + location);
				}
			} else if (SERVICES.containsKey(path)) {
				validate(ex, SERVICES.get(path));
			} else {
				send(ex, 404, "text/plain", "Not found: " + path);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}

	private static void sendXml(HttpExchange ex, Element root) throws IOException {
		send(ex, 200, "application/xml", new XMLOutputter().outputString(new Document(root)));
	}

	private static void sendError(HttpExchange ex, String text) throws IOException {
		Element error = new Element("error").setAttribute("code", "1").setAttribute("unrecoverable", "true");
		sendXml(ex, error.setText(text));
	}

	private static Element parse(byte[] body) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return builder.build(new ByteArrayInputStream(body)).getRootElement();
	}

	private void postRequest(HttpExchange ex) throws Exception {
		Element root;
		try {
			root = parse(ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			sendError(ex, "The post request is not XML: " + e.getMessage());
			return;
		}
		String key = root.getAttributeValue("location-code") + "|" + root.getAttributeValue("destination-id") + "|"
				+ root.getAttributeValue("tax-year") + "|" + root.getAttributeValue("document-id");
		if (!root.getName().equals("post-tax-declaration") || key.contains("null")) {
			sendError(ex, "Not a post request of a tax declaration");
			return;
		}
		Session session = new Session(key);
		for (Element attachment : root.getChildren("attachment", root.getNamespace())) {
			if (attachment.getAttributeValue("attachment-id") == null || attachment.getChildren().isEmpty()) {
				sendError(ex, "Attachment without id or full name in the post request");
				return;
			}
			session.announced.put(attachment.getAttributeValue("attachment-id"), attachment);
		}
		String id = UUID.randomUUID().toString();
		sessions.put(id, session);

		Namespace ns = Namespace.getNamespace(POST_RESPONSE_NS);
		RSAPublicKey publicKey = (RSAPublicKey) transferKey.getPublic();
		Element rsa = new Element("RSAKeyValue", ns)
				.addContent(new Element("Modulus", ns).setText(base64(publicKey.getModulus())))
				.addContent(new Element("Exponent", ns).setText(base64(publicKey.getPublicExponent())));
		sendXml(ex, new Element("ready-to-receive", ns)
				.addContent(new Element("post-url", ns).setText(getUrl() + "/DataSession/" + id))
				.addContent(rsa)
				.addContent(new Element("attachments-count", ns).setText(Integer.toString(session.announced.size()))));
	}

	private static String base64(BigInteger value) {
		return Base64.getEncoder().encodeToString(value.toByteArray());
	}

	private void dataSession(HttpExchange ex, String id) throws Exception {
		Session session = sessions.get(id);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (session == null) {
			sendError(ex, "Unknown data session " + id);
			return;
		}
		if (!hex("SHA-256", body).equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("Sha256")))) {
			sendError(ex, "The Sha256 header does not match the request");
			return;
		}
		Element root = parse(body);
		switch (root.getName()) {
		case "next-part":
			nextPart(ex, session);
			break;
		case "attachment-data":
			attachmentData(ex, session, root);
			break;
		case "document-data":
			documentData(ex, session, root, id);
			break;
		default:
			sendError(ex, "Unexpected request " + root.getName());
		}
	}

	private void nextPart(HttpExchange ex, Session session) throws IOException {
		Namespace ns = Namespace.getNamespace(PART_RESPONSE_NS);
		Element next = new Element("next-part", ns);
		Element part = new Element("declaration", ns);
		for (Map.Entry<String, Element> announced : session.announced.entrySet()) {
			if (!session.received.containsKey(announced.getKey())) {
				part = new Element("attachment", ns).setAttribute("attachment-id", announced.getKey());
				part.addContent(copyName(announced.getValue().getChildren().get(0),
						Namespace.getNamespace("att", ATTACHMENT_TYPE_NS)));
				break;
			}
		}
		sendXml(ex, next.addContent(part));
	}

	/** The full-name element with its chain of sub-names, in the hub's namespace. */
	private static Element copyName(Element name, Namespace ns) {
		Element copy = new Element(name.getName(), ns).setAttribute("name", name.getAttributeValue("name"));
		for (Element sub : name.getChildren()) {
			copy.addContent(copyName(sub, ns));
		}
		return copy;
	}

	private void attachmentData(HttpExchange ex, Session session, Element root) throws Exception {
		String id = root.getAttributeValue("attachment-id");
		Element announced = session.announced.get(id);
		if (announced == null) {
			sendError(ex, "Attachment " + id + " was not announced in the post request");
			return;
		}
		byte[] key = keyMaterial(root);
		byte[] data = decrypt(key, root, "data");
		String fault = check("attachment " + id, data, root, announced);
		if (fault != null) {
			sendError(ex, fault);
			return;
		}
		session.received.put(id, data);
		sendXml(ex, new Element("data-transfer-confirmation", Namespace.getNamespace(POST_RESPONSE_NS)));
	}

	private void documentData(HttpExchange ex, Session session, Element root, String id) throws Exception {
		if (session.received.size() < session.announced.size()) {
			sendError(ex, "The declaration came before all its attachments");
			return;
		}
		byte[] key = keyMaterial(root);
		byte[] data = decrypt(key, root, "data");
		String fault = check("the declaration", data, root, null);
		if (fault != null) {
			sendError(ex, fault);
			return;
		}
		String barcode = new String(decrypt(key, root, "barcode"), StandardCharsets.UTF_8);
		try {
			parse(decrypt(key, root, "descriptor"));
		} catch (Exception e) {
			sendError(ex, "The descriptor is not XML: " + e.getMessage());
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Declaration declaration = new Declaration("R-" + receipts.incrementAndGet(), format.format(new Date()),
				barcode, session.received, data);
		declarations.put(session.key, declaration);
		sessions.remove(id);
		Namespace ns = Namespace.getNamespace(POST_RESPONSE_NS);
		sendXml(ex, new Element("data-transfer-confirmation", ns)
				.addContent(new Element("receipt-number", ns).setText(declaration.receiptNumber))
				.addContent(new Element("timestamp", ns).setText(declaration.timestamp)));
	}

	/** The 240 bytes of the RSA-encrypted keyinfo: bytes 0..31 the XSalsa20 key, 64..87 the nonce. */
	private byte[] keyMaterial(Element root) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA", "BC");
		rsa.init(Cipher.DECRYPT_MODE, transferKey.getPrivate());
		byte[] clear = rsa.doFinal(Base64.getMimeDecoder().decode(child(root, "keyinfo")));
		byte[] key = new byte[240];
		System.arraycopy(clear, Math.max(0, clear.length - 240), key, Math.max(0, 240 - clear.length),
				Math.min(240, clear.length));
		return key;
	}

	/** Decrypts an element's Base64 lines, the engine started afresh for each element. */
	private static byte[] decrypt(byte[] key, Element root, String element) throws IOException {
		XSalsa20Engine engine = new XSalsa20Engine();
		engine.init(false, new ParametersWithIV(new KeyParameter(key, 0, 32), Arrays.copyOfRange(key, 64, 88)));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		for (String line : child(root, element).split("\\s+")) {
			encrypted.write(Base64.getDecoder().decode(line));
		}
		byte[] in = encrypted.toByteArray();
		byte[] out = new byte[in.length];
		engine.processBytes(in, 0, in.length, out, 0);
		return out;
	}

	private static String child(Element root, String name) throws IOException {
		Element child = root.getChild(name, root.getNamespace());
		if (child == null) {
			throw new IOException("Missing element " + name);
		}
		return child.getTextTrim();
	}

	/** Checks the decrypted content against the part's attributes and what the post request announced. */
	private static String check(String what, byte[] data, Element part, Element announced) throws Exception {
		Map<String, String> actual = new LinkedHashMap<>();
		actual.put("size", Integer.toString(data.length));
		actual.put("md5hash", hex("MD5", data));
		actual.put("sha1hash", hex("SHA-1", data));
		for (Map.Entry<String, String> value : actual.entrySet()) {
			if (!value.getValue().equals(part.getAttributeValue(value.getKey()))) {
				return "The " + value.getKey() + " of " + what + " does not match its content";
			}
			if (announced != null && !value.getValue().equals(announced.getAttributeValue(value.getKey()))) {
				return "The " + value.getKey() + " of " + what + " does not match the post request";
			}
		}
		return null;
	}

	private static String hex(String algorithm, byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	private void transferStatus(HttpExchange ex) throws IOException {
		String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
		while (m.find()) {
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (!fields.keySet().containsAll(List.of("code", "destinationId", "year", "documentId"))) {
			send(ex, 400, "text/plain", "The status query needs code, destinationId, year and documentId");
			return;
		}
		Declaration d = declarations.get(fields.get("code") + "|" + fields.get("destinationId") + "|"
				+ fields.get("year") + "|" + fields.get("documentId"));
		send(ex, 200, "application/json", d == null ? "{ \"received\": false }"
				: "{ \"received\": true, \"receiptNumber\": \"" + d.receiptNumber + "\", \"timestamp\": \""
						+ d.timestamp + "\" }");
	}

	private void validate(HttpExchange ex, List<String> checked) throws IOException {
		String query = ex.getRequestMethod().equals("POST")
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: ex.getRequestURI().getRawQuery();
		Map<String, String> params = parameters(query);
		List<String[]> records = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(register)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					records.add(line.trim().split("\\s+"));
				}
			}
		} catch (IOException e) {
			send(ex, 503, "text/plain", "The taxpayer register is not available");
			return;
		}
		for (String name : checked) {
			String value = params.get(name);
			if (value == null) {
				send(ex, 417, "text/plain", "Missing parameter " + name);
				return;
			}
			int column = COLUMNS.indexOf(name);
			records.removeIf(r -> r.length <= column || !r[column].equals(value));
			if (records.isEmpty()) {
				send(ex, 417, "text/plain", "No taxpayer matches " + name + " " + value);
				return;
			}
		}
		send(ex, 200, "text/plain", "");
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
