package unnamed;

public final class BlankLine extends ErrorCodeException 
{ 
	/**
	 * Passes an empty message, so only the code tells instances apart.
	 */
	public BlankLine( int code ) 
	{
		super( "", code );
	}
}
