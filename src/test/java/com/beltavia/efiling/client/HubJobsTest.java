/*
 * Drives a ClientConfig end to end against the hub from TestSupport: connection tests through
 * addListener, transfers through addLogger with the Log class, status queries through addHandler,
 * and discovery through addListenerWithAuth. submission() builds each test's declaration with an
 * extra attachment of random bytes and a signed attachment from a stream. The tests check what the
 * hub stored or reported. transfer and status turn the callbacks into blocking calls with
 * timeouts, so a broken job fails the test instead of hanging it. Two tests also check that
 * failing jobs leave the JVM's default SSL socket factory unchanged.
 */
package com.beltavia.efiling.client;

import static com.beltavia.TestSupport.await;
import static com.beltavia.TestSupport.config;
import static com.beltavia.TestSupport.hub;
import static com.beltavia.TestSupport.stream;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.EventLog;
import com.beltavia.config.Node;
import com.beltavia.config.Notifier;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.g.attachment.ByteArrayContentProvider;
import com.beltavia.g.attachment.EfilingFactory;
import com.beltavia.stub.StandInHub;

/** Jobs 4 to 7, and the TLS settings of job 9, against the stand-in hub. */
class HubJobsTest {

	/**
	 * Begins with "%PDF", the marker the example caller's own stream checks for.
	 */
	static final byte[] PDF = "%PDF-1.4 the declaration".getBytes(StandardCharsets.US_ASCII);

	/** The caller's EventLog: records the outcome and gives up on the first error. */
	static class Log implements EventLog {
		/**
		 * Counted down once by logEvent, whether the transfer succeeded or not, so transfer can
		 * wait for its end. The fields below are volatile because a callback thread writes them
		 * and the test thread reads them.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile String receipt;
		volatile Date time;
		/**
		 * Stays -1 if setDetail is never called; the successful transfer expects 2.
		 */
		volatile int detail = -1;

		public void logEvent(String code, Date instant) {
			receipt = code;
			time = instant;
			done.countDown();
		}

		public void logMessage(int level, String message) {
		}

		public void setDetail(int max) {
			detail = max;
		}

		public boolean checkThreshold(double percent) {
			return false;
		}

		public boolean isAllowed(int level, String message) {
			return true;
		}

		public boolean tryLog(int level, String message, boolean flush) {
			return true;
		}
	}

	/**
	 * Refilled by submission() and compared with the hub's copy of a1. The refusing test also
	 * changes its first byte during the transfer.
	 */
	byte[] receipts = new byte[5000];
	byte[] letter = "a short letter".getBytes(StandardCharsets.US_ASCII);

	ValidationService submission(String documentId) throws Exception {
		// The fixed seed 3 gives the same 5000 bytes on every call.
		new Random(3).nextBytes(receipts);
		Node expenses = EfilingFactory.createCategory("Expenses");
		Node receiptsCategory = EfilingFactory.createCategory("Receipts", expenses);
		ValidationService part = EfilingFactory.createPart(EfilingFactory.createDocument("LOC1", "DEST7", 2025,
				documentId, "BARCODE-" + documentId, stream(PDF, true)));
		// The refusing test expects a change to receipts after the post request to show up at the
		// hub as a mismatched a1.
		part.addItem(EfilingFactory.createExtraAttachment("a1", 1, receiptsCategory,
				new ByteArrayContentProvider(receipts, false)));
		part.addItem(EfilingFactory.createSignedAttachment("a2", 2, expenses, stream(letter, true)));
		return part;
	}

	/** Transfers the submission and waits until the transfer has ended. */
	static Log transfer(ClientConfig config, Log log) throws Exception {
		// addLogger must accept the logger; otherwise the latch would only give up after the full
		// 60 s.
		assertTrue(config.addLogger(log));
		assertTrue(log.done.await(60, TimeUnit.SECONDS));
		// logEvent can come before getStatus reports 6, so this polls every 10 ms for at most 500
		// rounds, about 5 s, before asserting 6.
		for (int i = 0; i < 500 && config.getStatus() != 6; i++) {
			Thread.sleep(10);
		}
		assertEquals(6, config.getStatus());
		return log;
	}

	@Test
	void connectionTestReachesTheHub() throws Exception {
		ClientConfig config = config(submission("DOC-P"), TrustLevel.all);
		await(config::addListener);
		assertTrue(config.isVerbose());
	}

	@Test
	void connectionTestFailsWithTheErrorWhenNothingListens() throws Exception {
		// Called first so that the trust store and discovery properties are set, even though this
		// config points elsewhere.
		hub();
		int port;
		// Port 0 yields a free port. The socket is closed at once, so nothing listens there when
		// the test connects, and getAccessCode must then hold a non-empty message.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ClientConfig config = EfilingFactory.createRequest(submission("DOC-P"), "c", "1", TrustLevel.all);
		config.setServerUrl("https://localhost:" + port);
		await(config::addListener);
		assertFalse(config.isVerbose());
		assertFalse(config.getAccessCode().isEmpty());
	}

	@Test
	void standardTrustAcceptsTheHubWhoseCertificateIsInTheTrustStore() throws Exception {
		ClientConfig config = config(submission("DOC-P"), TrustLevel.standard);
		await(config::addListener);
		assertTrue(config.isVerbose(), config.getAccessCode());
	}

	@Test
	void clientCertificateFromTheKeyManagerIsShownToTheHub() throws Exception {
		// A fresh key for CN=Test Client, opened with the hub's password. The first key manager
		// goes to the config, and the hub records the subject it was shown.
		KeyStore keys = StandInHub.createKeyStore(new File("target/test-client.p12"), "CN=Test Client");
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, StandInHub.PASSWORD.toCharArray());
		ClientConfig config = config(submission("DOC-P"), TrustLevel.all);
		config.setKeyManager(factory.getKeyManagers()[0]);
		await(config::addListener);
		assertTrue(config.isVerbose());
		assertEquals("CN=Test Client", hub().getClientSubject());
	}

	@Test
	void transferDeliversEveryPartEncryptedAndGetsAReceipt() throws Exception {
		ClientConfig config = config(submission("DOC-T"), TrustLevel.all);
		Log log = transfer(config, new Log());
		assertNotNull(log.receipt, config.getAccessCode());
		assertNotNull(log.time);
		// Two, the number of attachments that submission() adds.
		assertEquals(2, log.detail);
		StandInHub.Declaration filed = hub().getDeclaration("LOC1", "DEST7", 2025, "DOC-T");
		assertEquals(log.receipt, filed.receiptNumber);
		assertEquals("BARCODE-DOC-T", filed.barcode);
		assertArrayEquals(PDF, filed.content);
		assertArrayEquals(receipts, filed.attachments.get("a1"));
		assertArrayEquals(letter, filed.attachments.get("a2"));
		// No efl*.xml export file may still be open once the transfer has ended.
		assertEquals(List.of(), openExportFiles());
	}

	/** The temporary export files (efl*.xml) that this JVM still holds open. */
	static List<String> openExportFiles() throws IOException {
		// Reads /proc/self/fd, so it only works where that directory exists; elsewhere
		// newDirectoryStream throws. Each entry is a symbolic link to an open file. A descriptor
		// closed between listing and reading throws IOException and is skipped.
		List<String> open = new ArrayList<>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					String target = Files.readSymbolicLink(fd).toString();
					if (target.contains(File.separator + "efl")) {
						open.add(target);
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return open;
	}

	@Test
	void transferOfContentChangedAfterThePostRequestIsRefused() throws Exception {
		ClientConfig config = config(submission("DOC-R"), TrustLevel.all);
		Log log = transfer(config, new Log() {
			@Override
			public void setDetail(int max) {
				// Bumping the first byte of receipts here makes a1 differ from the md5hash sent
				// earlier. The hub must then refuse the transfer, give no receipt, and store no
				// declaration.
				receipts[0]++;
			}
		});
		assertNull(log.receipt);
		assertEquals("The md5hash of attachment a1 does not match the post request", config.getAccessCode());
		assertNull(hub().getDeclaration("LOC1", "DEST7", 2025, "DOC-R"));
	}

	@Test
	void statusQueryAnswersWithTheReceiptNumber() throws Exception {
		ValidationService submission = submission("DOC-S");
		// The same submission is used for the transfer and for the query, each through its own
		// config. The answer must contain "received": true and the receipt number in quotes.
		String receipt = transfer(config(submission, TrustLevel.all), new Log()).receipt;
		String answer = status(config(submission, TrustLevel.all));
		assertTrue(answer.contains("\"received\": true") && answer.contains("\"" + receipt + "\""), answer);
	}

	/** Queries the transfer status and waits for the answer, or for the code and text of a failure. */
	static String status(ClientConfig config) throws Exception {
		// poll returns null after 30 s without an answer, so callers get null instead of blocking.
		BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
		config.addHandler(new Notifier() {
			public void report(String response) {
				answers.add(response);
			}

			public void reportCode(int messageCode, String text) {
				answers.add(messageCode + ": " + text);
			}
		});
		return answers.poll(30, TimeUnit.SECONDS);
	}

	@Test
	void hubJobsLeaveTheDefaultSocketFactoryAsItWasWhenTheyFail() throws Exception {
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		ClientConfig config = EfilingFactory.createRequest(submission("DOC-H"), "c", "1", TrustLevel.all);
		// A plain http URL for a hub that speaks https. Every job must fail: the connection test
		// gives false, the status query gives code 3 with a ClassCastException, and the transfer
		// ends without a receipt.
		config.setServerUrl(hub().getUrl().replace("https:", "http:"));
		await(config::addListener);
		assertFalse(config.isVerbose());
		assertTrue(status(config).startsWith("3: java.lang.ClassCastException"));
		assertNull(transfer(config, new Log()).receipt);
		assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	void discoverySetsTheServerUrlOfAKnownLocation() throws Exception {
		hub();
		ClientConfig config = EfilingFactory.createRequest(submission("DOC-D"), "c", "1", TrustLevel.standard);
		// No server URL is set here. Looking up LOC1/DEST7 at the discovery URL that TestSupport
		// sets must yield the hub's URL. An unknown location leaves the URL null and gives the
		// message "Unknown location: NOWHERE".
		await(listener -> config.addListenerWithAuth(listener, "LOC1", "DEST7"));
		assertEquals(new URL(hub().getUrl()), config.getServerUrl(), config.getAccessCode());

		ClientConfig unknown = EfilingFactory.createRequest(submission("DOC-D"), "c", "1", TrustLevel.standard);
		await(listener -> unknown.addListenerWithAuth(listener, "NOWHERE", "DEST7"));
		assertNull(unknown.getServerUrl());
		assertTrue(unknown.getAccessCode().startsWith("Unknown location: NOWHERE"), unknown.getAccessCode());
	}
}
