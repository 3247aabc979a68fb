/*
 * HTTP response codes the validators tell apart when classifying a server reply.
 */
package com.beltavia.validation;

public interface HttpStatusCodes
{
  public static final int HTTP_OK = 200;
  public static final int HTTP_EXPECTATION_FAILED = 417;
  public static final int HTTP_SERVICE_UNAVAILABLE = 503;
}
