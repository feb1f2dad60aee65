package unnamed;

import java.util.Random;

/**
 * Makes the start of a device uid from the platform name and a random number.
 */
public final class DeviceIdGenerator {

	public String generate() {
		String platform = System.getProperty("microedition.platform");
		int seed = (platform == null) ? 0 : platform.hashCode();
		return Integer.toHexString(seed) + Integer.toHexString(new Random().nextInt());
	}
}
