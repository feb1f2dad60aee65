package unnamed;

/**
 * Raised when an answer can't be processed, such as a body that is not well-formed XML.
 */
public final class ProcessingException extends ErrorCodeException {

	public ProcessingException(String error, int code) {
		super(error, code);
	}
}
