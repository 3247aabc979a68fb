/*
 * Receives reports from background request threads: step outcomes, step messages, errors, progress
 * and a server key. CONNECTION_TEST also serves as the ActionEvent command when the ping thread
 * finishes.
 */
package com.beltavia.efiling.client.request;

import java.security.interfaces.RSAPublicKey;

public interface TransferListener {
	/**
	 * Interface fields are implicitly static, so these step names are shared constants.
	 */
	public final String CONNECTION_TEST = "connectionTest";
	public final String TRANSFER_COMPLETE = "transferComplete";
	public final String POST_URL = "postUrl";

	void onStepResult(String stepName, boolean success);
	void onStepMessage(String stepName, String message);
	void onError(String message);
	void onProgress(int state);
	void onServerKey(RSAPublicKey key);
}
