package com.beltavia.efiling.client.request;

/**
 *  <p>This class defines validation mode flags.</p>
 */
public final class ValidationMode {
	/** schema validation flag. */
	public static final boolean VALIDATE_SCHEMA = true;
	/** content validation flag. */
	public static final boolean VALIDATE_CONTENT = true;

	/** Class is not supposed to be instantiated */
	private ValidationMode() {
		// This throws even when reached by reflection, so the class only serves its constants.
		throw new Error("Attempt to instantiate factory class " + getClass().getSimpleName()); //$NON-NLS-1$
	}

}
