/*
 * Error-code exception that passes only its code, with an empty message.
 */
package unnamed;

public final class ServerTimeoutException extends ErrorCodeException 
{ 
	public ServerTimeoutException( int code ) 
	{
		super( "", code );
	}
}
