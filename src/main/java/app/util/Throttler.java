package app.util;

/**
 * Paces a background loop so that it leaves the processor to the reading screen: each tick after
 * the first yields for a moment.
 */
public class Throttler
{
	private int ticks;

	public void tick() throws InterruptedException
	{
		if (ticks++ > 0) Thread.sleep(1);
	}

	public void finish()
	{
		ticks = 0;
	}
}
