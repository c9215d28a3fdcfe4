package com.draratro.drbd.mobile.reader.librarycode;

/**
 * ResourceIds:
 * Contains resource IDs used by the library.
 */
public final class ResourceIds
{
	/**
	 * Both are assigned once in the static block below and cannot change afterward.
	 */
	public final static int primaryIconId;
	public final static int secondaryIconId;
	public final static int b;

	static
	{
		primaryIconId = 2131230734;
		secondaryIconId = 2131230733;
		b = R.bool.b;
	}
}
