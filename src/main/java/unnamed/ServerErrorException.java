/*
 * Checked error for failures the server reports, with message and code.
 */
package unnamed;

public final class ServerErrorException extends ErrorCodeException {

  public ServerErrorException(String error, int code) {
    super(error, code);
  }
}
