/*
 * Base checked exception pairing a message with a public integer code.
 */
package unnamed;

public abstract class ErrorCodeException extends Exception {
  

  public final int code;

  protected ErrorCodeException(String message, int _code) {
    super(message);
    code = _code;
  }
}
