package com.draratro.drbd.reader.android.content.pm;

public class PackageTools {

	/** The package name of the application. */
	private static String packageName = null;
	private static boolean initialized = false;

	/**
	 * Initialize the package name for this application.
	 */
	public static void initialize(String packageName) {
		// A later call replaces the name.
		synchronized( PackageTools.class ) {
			PackageTools.packageName = packageName;
			initialized = true;
		}
	}

	/**
	 * Returns the application's package name.
	 * @return The package name.
	 * @throws RuntimeException if package name has not yet been set.
	 */
	public static String getPackageName() {
		synchronized( PackageTools.class ) {
			// This tests the flag rather than null, so initialize(null) counts as initialized and
			// null is returned.
			if( !initialized ) {
				throw new RuntimeException( "PackageTools.initialize() has not been called." );
			}
		}
		return packageName;
	}
}
