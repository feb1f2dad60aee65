/*
 * Splits a string at each comma into a Vector of String pieces, which are read back by index.
 */
package unnamed;

import java.util.Vector;

public final class CommaList extends Vector
{
	public static char separator() {
		return ',';
	}

	public CommaList( String s ) 
	{
		StringBuffer buffer = new StringBuffer( 3 );
		for ( int i = 0; i < s.length(); i++ ) {
			char c;
			if ( ( c = s.charAt( i ) ) != separator() ) {
				buffer.append( c );
			} else {
				addElement( buffer.toString() );
				buffer = new StringBuffer( 3 );
			}
		}
		
		// Adds the piece after the last comma, so "a,,b" yields "a", "", "b" and "" yields one
		// empty element.
		addElement( buffer.toString() );
	}

	// A missing or non-numeric value yields 0.
	public final int getInt( int index ) {
		try {
			return Integer.parseInt( getString( index ) );
		}
		catch ( Exception e ) {
		}

		return 0;
	}

	public final String getString( int index ) {
		return (String) elementAt(index);
	}

}
