package unnamed;

import java.util.Vector;

/**
 * Text positions, as strings, of the bullets of the record being wrapped.
 */
public final class BulletMarks {

	public static Vector positions = new Vector();
}
