/*
 * Calls each validation service twice against the hub's taxpayer register, once with matching data
 * and once with one wrong value, and checks the ActionEvent it delivers: the id is a
 * ValidationStatus code and the action command holds the service's text. connect() builds one
 * submission and config that all tests share. The failure test points every service at a 404 path
 * and at plain http. The last test swaps the hub's register for a missing file and puts it back
 * afterwards.
 */
package com.beltavia.validation;

import static com.beltavia.TestSupport.await;
import static com.beltavia.TestSupport.hub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.ActionEvent;
import java.nio.file.Paths;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.beltavia.TestSupport;
import com.beltavia.TestSupport.Call;
import com.beltavia.config.ClientConfig;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.g.attachment.EfilingFactory;

/** Job 8: each data-validation service against the stand-in hub's taxpayer register. */
class ValidationServicesTest {

	/**
	 * An access code and person id that the register knows; each wrong call replaces one of them.
	 */
	static final String ACCESS = "AC1001";
	static final String PERSID = "756.1234.5678.97";
	static ValidationService submission;
	static ClientConfig settings;

	@BeforeAll
	static void connect() throws Exception {
		// Built once for the class; settings carries the hub URL set by TestSupport.config.
		submission = EfilingFactory.createPart(EfilingFactory.createDocument("LOC1", "DEST7", 2025, "DOC-V",
				"BARCODE", TestSupport.stream(new byte[] { 1 }, true)));
		settings = TestSupport.config(submission, TrustLevel.all);
	}

	/** A matching taxpayer gives status ok; a wrong value gives status error with the service's text. */
	static void assertOkThenRefused(Call matching, Call wrong, String refusal) throws Exception {
		ActionEvent ok = await(matching);
		// The action command is passed as the assertion message, so a failure shows the service's
		// text.
		assertEquals(ValidationStatus.STATUS_OK, ok.getID(), ok.getActionCommand());
		ActionEvent refused = await(wrong);
		assertEquals(ValidationStatus.STATUS_ERROR, refused.getID());
		// strip removes surrounding whitespace before the refusal text is compared.
		assertEquals(refusal, refused.getActionCommand().strip());
	}

	@Test
	void fr() throws Exception {
		// This service is checked by code rather than access code, so the wrong value is code C-99
		// and the refusal names it.
		assertOkThenRefused(l -> FrValidator.validate(l, settings, 2025, "NDC-100", "C-42"),
				l -> FrValidator.validate(l, settings, 2025, "NDC-100", "C-99"), "No taxpayer matches code C-99");
	}

	@Test
	void ne() throws Exception {
		// The wrong call goes through validateAsync; the data validators below use
		// startValidationDefault the same way. This way both entry points of each class are run.
		assertOkThenRefused(l -> NeValidator.validate(l, settings, ACCESS, "ID-4711", 2025),
				l -> NeValidator.validateAsync(l, settings, "WRONG", "ID-4711", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void nw() throws Exception {
		assertOkThenRefused(l -> NwValidator.validate(l, settings, ACCESS, PERSID, "1", 2025),
				l -> NwValidator.validateAsync(l, settings, "WRONG", PERSID, "1", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void ur() throws Exception {
		assertOkThenRefused(l -> UrValidator.validate(l, settings, ACCESS, PERSID, "1", 2025),
				l -> UrValidator.validateAsync(l, settings, "WRONG", PERSID, "1", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void urData() throws Exception {
		assertOkThenRefused(l -> UrDataValidator.startValidation(l, settings, ACCESS, PERSID, "1", 2025),
				l -> UrDataValidator.startValidationDefault(l, settings, "WRONG", PERSID, "1", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void owData() throws Exception {
		assertOkThenRefused(l -> OwDataValidator.startValidation(l, settings, ACCESS, PERSID, "1", 2025),
				l -> OwDataValidator.startValidationDefault(l, settings, "WRONG", PERSID, "1", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void szData() throws Exception {
		assertOkThenRefused(l -> SzDataValidator.startValidation(l, settings, ACCESS, PERSID, "1", 2025),
				l -> SzDataValidator.startValidationDefault(l, settings, "WRONG", PERSID, "1", 2025),
				"No taxpayer matches accessCode WRONG");
	}

	@Test
	void soData() throws Exception {
		assertOkThenRefused(l -> SoDataValidator.startValidation(l, settings, ACCESS, PERSID, 2025),
				l -> SoDataValidator.startValidationDefault(l, settings, "WRONG", PERSID, 2025),
				"No taxpayer matches accessCode WRONG");
	}

	/**
	 * An answer other than ok, refused or unavailable (here: 404) is an error, and so is a plain HTTP
	 * address; neither leaves the JVM's default socket factory changed.
	 */
	@Test
	void everyServiceReportsAFailedAnswerAsAnError() throws Exception {
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// One base the hub answers with 404 for, and the same hub over plain http. Every one of
		// the eight calls must end with STATUS_ERROR, and the message names the base that failed.
		for (String base : List.of(hub().getUrl() + "/missing", hub().getUrl().replace("https:", "http:"))) {
			// A new config for each base, because setServerUrl changes the config; the submission
			// is shared.
			ClientConfig at = EfilingFactory.createRequest(submission, "test-client", "1.0", TrustLevel.all);
			at.setServerUrl(base);
			for (Call call : List.<Call>of(l -> FrValidator.validate(l, at, 2025, "NDC-100", "C-42"),
					l -> NeValidator.validate(l, at, ACCESS, "ID-4711", 2025),
					l -> NwValidator.validate(l, at, ACCESS, PERSID, "1", 2025),
					l -> UrValidator.validate(l, at, ACCESS, PERSID, "1", 2025),
					l -> UrDataValidator.startValidation(l, at, ACCESS, PERSID, "1", 2025),
					l -> OwDataValidator.startValidation(l, at, ACCESS, PERSID, "1", 2025),
					l -> SzDataValidator.startValidation(l, at, ACCESS, PERSID, "1", 2025),
					l -> SoDataValidator.startValidation(l, at, ACCESS, PERSID, 2025))) {
				ActionEvent e = await(call);
				assertEquals(ValidationStatus.STATUS_ERROR, e.getID(), base + ": " + e.getActionCommand());
			}
		}
		// None of the sixteen calls may leave the default SSL socket factory replaced.
		assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	void unreadableRegisterMakesTheServiceUnavailable() throws Exception {
		// A register file that does not exist must give STATUS_UNAVAILABLE, not STATUS_ERROR.
		hub().setRegister(Paths.get("target", "no-such-register.txt"));
		try {
			ActionEvent e = await(l -> OwDataValidator.startValidation(l, settings, ACCESS, PERSID, "1", 2025));
			assertEquals(ValidationStatus.STATUS_UNAVAILABLE, e.getID());
		} finally {
			// Put back in finally, so whichever tests run afterwards see the real register.
			hub().setRegister(Paths.get("stubs", "taxpayers.txt"));
		}
	}
}
