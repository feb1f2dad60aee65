/*
 * Holds the HTTP response code; its base error code is fixed at 5.
 */
package unnamed;

public final class HttpStatusException extends ErrorCodeException {
  public final int responseCode;
  public HttpStatusException(String message, int responseCode, int code) {
    super(message, 5);
    this.responseCode = responseCode;
  }
}
