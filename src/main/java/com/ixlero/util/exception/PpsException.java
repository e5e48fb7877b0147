/*
 * Checked exception type whose four constructors pass message and cause straight to Exception,
 * adding no state of its own.
 */
package com.ixlero.util.exception;

public class PpsException extends Exception {

  private static final long serialVersionUID = 8238804675614783975L;

  public PpsException() {
    super();
  }

  public PpsException(String message, Throwable cause) {
    super(message, cause);
  }

  public PpsException(String message) {
    super(message);
  }

  public PpsException(Throwable cause) {
    super(cause);
  }

}
