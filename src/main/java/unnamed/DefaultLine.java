package unnamed;

/**
 * A separately named exception type; like BlankLine, only the code tells instances apart.
 */
public final class DefaultLine extends ErrorCodeException 
{
	public DefaultLine( int code ) 
	{
		super( "", code );
	}
}
