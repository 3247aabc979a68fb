/*
 * Runs one filing from the command line, from start to end. main builds the submission from the
 * PDF path and the attachment paths, wraps it in a ClientConfig for the given hub URL, and then
 * runs three asynchronous steps in a fixed order: the connection test, the transfer, then the
 * status query. Each step is waited on through a latch or a queue before the next one starts. When
 * the connection test or the transfer fails, main prints getAccessCode and exits with status 1.
 * Wrong arguments exit with status 2.
 */
package com.beltavia.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.ConditionalStream;
import com.beltavia.config.EventLog;
import com.beltavia.config.Node;
import com.beltavia.config.Notifier;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.efiling.error.EfilingException;
import com.beltavia.g.attachment.EfilingFactory;
import com.beltavia.g.attachment.FileContentProvider;

/**
 * Example caller: files a declaration (a PDF file) with one or two attachment files through a filing
 * hub, then asks for its transfer status.
 * <p>
 * Usage: FileDeclaration hubUrl declaration.pdf attachment [attachment]. The system property
 * efiling.trustLevel (standard, known or all; default standard) sets the certificate trust level.
 */
public final class FileDeclaration {

	/**
	 * Indexed by the level that logMessage receives, so only levels 0 to 4 have a prefix. Index 0
	 * is empty, so level 0 prints the message alone.
	 */
	private static final String[] STEPS = { "", "Sending the post request", "Asking for the next part",
			"Sending attachment ", "Sending the declaration" };

	public static void main(String[] args) throws Exception {
		// A hub URL, the declaration and one or two attachments are needed; any other count exits
		// before any file is read.
		if (args.length < 3 || args.length > 4) {
			System.err.println("Usage: FileDeclaration hubUrl declaration.pdf attachment [attachment]");
			System.exit(2);
		}
		ValidationService submission;
		try {
			// copyOfRange takes args[2] up to the end, so the attachments keep the order they were
			// given in and number one or two.
			submission = build(new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
		} catch (EfilingException e) {
			System.out.println("Refused: " + e.getMessage());
			System.exit(1);
			// This line is never reached after exit, but it lets submission count as definitely
			// assigned below.
			return;
		}
		// Without the system property, parseLevel gets "standard".
		TrustLevel trust = TrustLevel.parseLevel(System.getProperty("efiling.trustLevel", "standard"));
		ClientConfig config = EfilingFactory.createRequest(submission, "example", "1.0", trust);
		config.setServerUrl(args[0]);

		CountDownLatch tested = new CountDownLatch(1);
		// The listener counts the latch down when the connection test's event arrives; await
		// blocks main until then.
		config.addListener(event -> tested.countDown());
		tested.await();
		// Only a true result counts as a passed test; the failure text comes from getAccessCode.
		if (!Boolean.TRUE.equals(config.isVerbose())) {
			System.out.println("Connection test failed: " + config.getAccessCode());
			System.exit(1);
		}
		System.out.println("Connection test: ok");

		CountDownLatch transferred = new CountDownLatch(1);
		// A one-element array, because the anonymous logger can only capture effectively final
		// locals; main reads the receipt after the latch opens.
		String[] receipt = new String[1];
		// If addLogger returns false, nothing will count the latch down, so main exits instead of
		// waiting forever.
		if (!config.addLogger(new ConsoleLog() {
			@Override
			public void logEvent(String code, Date instant) {
				// logEvent ends the transfer either way; a null code means no receipt, which is
				// checked after the latch.
				receipt[0] = code;
				transferred.countDown();
			}
		})) {
			System.out.println("Transfer not started: " + config.getAccessCode());
			System.exit(1);
		}
		transferred.await();
		if (receipt[0] == null) {
			System.out.println("Transfer failed: " + config.getAccessCode());
			System.exit(1);
		}
		System.out.println("Receipt number: " + receipt[0]);

		// One slot is enough for the single answer; take waits without a timeout for report or
		// reportCode.
		BlockingQueue<String> status = new ArrayBlockingQueue<>(1);
		config.addHandler(new Notifier() {
			public void report(String response) {
				status.add(response);
			}

			public void reportCode(int messageCode, String text) {
				// A failure is turned into text on the same queue, so main prints it as the status
				// just like a normal answer.
				status.add("error " + messageCode + ": " + text);
			}
		});
		System.out.println("Transfer status: " + status.take());
	}

	/** The declaration over the PDF file, and the attachments in the categories Expenses and Expenses/Receipts. */
	private static ValidationService build(File pdf, String[] attachments) throws EfilingException, IOException {
		// Each openStream opens a new FileInputStream, so the PDF can be read more than once: once
		// for the check below and again for the content.
		ConditionalStream declaration = new ConditionalStream() {
			public InputStream openStream() throws IOException {
				return new FileInputStream(pdf);
			}

			public int getLength() {
				return (int) pdf.length();
			}

			public boolean isEnabled() {
				try (InputStream in = openStream()) {
					// Enabled only when the first four bytes are "%PDF". A shorter file yields
					// fewer bytes and fails the comparison, and a read error counts as disabled.
					// createDocument refuses a disabled stream, which main prints as "Refused".
					return Arrays.equals(in.readNBytes(4), "%PDF".getBytes());
				} catch (IOException e) {
					return false;
				}
			}
		};
		// Location LOC1, destination DEST7 and tax year 2025 are fixed. The document id is "DOC-"
		// plus the file name, e.g. "DOC-decl.pdf".
		ValidationService submission = EfilingFactory.createPart(
				EfilingFactory.createDocument("LOC1", "DEST7", 2025, "DOC-" + pdf.getName(), "EXAMPLE-BARCODE", declaration));
		Node expenses = EfilingFactory.createCategory("Expenses");
		Node receipts = EfilingFactory.createCategory("Receipts", expenses);
		// Sequence numbers are 1 and 2 in argument order. The first attachment goes to Receipts,
		// which is nested in Expenses; the second goes to Expenses itself.
		for (int i = 0; i < attachments.length; i++) {
			File file = new File(attachments[i]);
			submission.addItem(EfilingFactory.createReferenceAttachment(file.getName(), i + 1, i == 0 ? receipts : expenses,
					new FileContentProvider(file)));
		}
		return submission;
	}

	/** Prints each step of the transfer, and gives up on an error instead of retrying. */
	private abstract static class ConsoleLog implements EventLog {
		public void logMessage(int level, String message) {
			// For example, level 3 with message "a1" prints "Sending attachment a1".
			System.out.println(STEPS[level] + message);
		}

		public void setDetail(int max) {
			System.out.println("The hub expects " + max + " attachment(s)");
		}

		public boolean checkThreshold(double percent) {
			return false;
		}

		public boolean isAllowed(int level, String message) {
			// Prints the code and text it is given and returns true.
			System.out.println("HTTP " + level + ": " + message);
			return true;
		}

		public boolean tryLog(int level, String message, boolean flush) {
			// Prints the error text and returns true.
			System.out.println("Error: " + message);
			return true;
		}
	}
}
