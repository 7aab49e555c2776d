package memory;

import app.errors.LowMemoryException;

/**
 * Watches the free heap while a book or its images load; check() throws once less than an eighth
 * of the maximum heap can still be had.
 */
public class MemoryGuard
{
	private volatile boolean lowMemory;

	public void check() throws LowMemoryException
	{
		final Runtime rt = Runtime.getRuntime();
		final long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		if (available < rt.maxMemory() / 8)
		{
			lowMemory = true;
			throw new LowMemoryException("Only " + available / (1024 * 1024) + "MB of memory left.");
		}
	}

	public boolean hasLowMemory()
	{
		return lowMemory;
	}

	/** Ends the watch; a later check starts afresh. */
	public void finish()
	{
		lowMemory = false;
	}
}
