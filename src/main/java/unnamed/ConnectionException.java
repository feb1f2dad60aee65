/*
 * Checked error for network failures, carrying a message and numeric code.
 */
package unnamed;

  public final class ConnectionException extends ErrorCodeException {

    public ConnectionException(String error, int code) {
      super(error, code);
    }
  }
