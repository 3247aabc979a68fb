package com.beltavia;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.ConditionalStream;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.g.attachment.EfilingFactory;
import com.beltavia.stub.StandInHub;

/** What the tests share: the caller's content stream, and the stand-in hub started once for the test JVM. */
public final class TestSupport {

	/**
	 * One hub for the whole test JVM, shared by every test class through the synchronized hub().
	 */
	private static StandInHub hub;

	private TestSupport() {
	}

	/** The caller's ConditionalStream: content in memory, enabled as given. */
	public static ConditionalStream stream(byte[] data, boolean enabled) {
		return new ConditionalStream() {
			public InputStream openStream() {
				return new ByteArrayInputStream(data);
			}

			public int getLength() {
				return data.length;
			}

			public boolean isEnabled() {
				return enabled;
			}
		};
	}

	/**
	 * The stand-in hub. Its certificate becomes the JVM's trust store, and the depot directory
	 * setting points at it, before any connection is made.
	 */
	public static synchronized StandInHub hub() throws Exception {
		if (hub == null) {
			hub = new StandInHub(0, new File("target/test-hub"));
			// Both properties are set on the first call. Tests that never use the hub still call
			// hub() before connecting, so that these properties are in place.
			System.setProperty("javax.net.ssl.trustStore", hub.getTrustStore().getPath());
			// addListenerWithAuth looks the server address up through this URL.
			System.setProperty("efiling.discovery.url", hub.getUrl() + "/DepotDirectory/info");
		}
		return hub;
	}

	/** A connection to the stand-in hub, as a caller makes it. */
	public static ClientConfig config(ValidationService submission, TrustLevel level) throws Exception {
		ClientConfig config = EfilingFactory.createRequest(submission, "test-client", "1.0", level);
		config.setServerUrl(hub().getUrl());
		return config;
	}

	public interface Call {
		void start(ActionListener listener) throws Exception;
	}

	/** Starts a call with a listener and waits for the event it gets. */
	public static ActionEvent await(Call call) throws Exception {
		// Capacity 1: if the listener fired twice, events::add would throw IllegalStateException
		// on the second event.
		BlockingQueue<ActionEvent> events = new ArrayBlockingQueue<>(1);
		call.start(events::add);
		// poll returns null after 30 s without an event, which fails the assertion below.
		ActionEvent event = events.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no event within 30 s");
		return event;
	}
}
