/*
 * Outcome codes a validator passes to its listener as the ActionEvent id.
 */
package com.beltavia.validation;

public interface ValidationStatus
{
  public static final int STATUS_OK = 1;
  public static final int STATUS_ERROR = 2;
  public static final int STATUS_UNAVAILABLE = 3;
}
