/*
 * Checked exception that PKSignature throws when a keystore, key or signing step fails; its four
 * constructors match Exception's forms.
 */
package com.fendabex.pkard.sdk.tsspki;

public class PKSignatureException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PKSignatureException()
  {
    super();
  }

  public PKSignatureException( String message )
  {
    super( message );
  }

  public PKSignatureException( Throwable cause )
  {
    super( cause );
  }

  public PKSignatureException( String message, Throwable cause )
  {
    super( message, cause );
  }

}
