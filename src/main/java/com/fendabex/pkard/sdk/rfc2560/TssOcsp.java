/*
 * query_responder ignores all of its arguments and always returns zero.
 */
package com.fendabex.pkard.sdk.rfc2560;

public class TssOcsp
{
  public static long query_responder(long h, String responderURI, long certHandle, int responderHandle)
  {
    return 0;
  }
}
