package unnamed;

/**
 * An answer that can't be used; like ServerTimeoutException, only the code tells instances apart.
 */
public final class BadResponseException extends ErrorCodeException 
{
	public BadResponseException( int code ) 
	{
		super( "", code );
	}
}
