/*
 * A checked exception that carries only a message, which Jws throws to end a parse or verify step
 * and catches itself.
 */
package com.fendabex.pkard.sdk.jws;

public class JwsException extends Exception
{

	private static final long serialVersionUID = 3688707446614039503L;

public JwsException(String msg){
      super(msg);
   }
}
