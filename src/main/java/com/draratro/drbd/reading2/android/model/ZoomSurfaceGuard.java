package com.draratro.drbd.reading2.android.model;

import org.zennevex.core.utility.Izoom_surface;

/**
 * Guard Izoom_surface against being deleted while it is in use.
 */
public class ZoomSurfaceGuard
{
	/**
	 * At most one holder can have the surface checked out at a time.
	 */
	private boolean			checkedOut;
	private boolean			releasePending	= false;
	private Izoom_surface	surface;

	/**
	 * Constructor.
	 * 
	 * @param surface
	 *            Surface to guard.
	 */
	public ZoomSurfaceGuard(Izoom_surface surface)
	{
		this.surface = surface;
	}

	/**
	 * Check in. If someone has called release during the checkout, then delete the surface.
	 */
	public synchronized void checkIn()
	{
		if (checkedOut)
		{
			// A release that arrived during the checkout is carried out here, so the surface is
			// never deleted while it is in use.
			if (releasePending)
			{
				releasePending = false;
				if (surface != null)
				{
					surface.delete();
					// Once the surface is deleted it stays null, so every later checkOut returns
					// false.
					surface = null;
				}
			}

			checkedOut = false;
		}
	}

	/**
	 * Check out.
	 * 
	 * @return True if the checkout succeeded. False if already checked out or there is no surface.
	 */
	public synchronized boolean checkOut()
	{
		boolean avail = false;

		if (checkedOut == false && surface != null)
		{
			avail = true;
			checkedOut = true;
		}

		return avail;
	}

	/**
	 * Get the surface guarded by ZoomSurfaceGuard.
	 * 
	 * @return The surface or null if not available.
	 */
	public synchronized Izoom_surface getSurface()
	{
		return surface;
	}

	/**
	 * Release ZoomSurfaceGuard. If checkedOut, then mark a release pending. If not checked out,
	 * immediately delete the surface.
	 */
	public synchronized void release()
	{
		// When nothing is checked out, the surface is deleted immediately. Otherwise deletion is
		// deferred until checkIn.
		if (checkedOut == false)
		{
			releasePending = false;

			if (surface != null)
			{
				surface.delete();
				surface = null;
			}
		}
		else
		{
			releasePending = true;
		}
	}
}
