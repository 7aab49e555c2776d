// Stand-in for Play services' ModuleAvailabilityResponse, under the obfuscated name the app uses;
// f() = areModulesAvailable.
package g2;

public final class b_2
{
	private final boolean available;

	b_2(boolean available)
	{
		this.available = available;
	}

	public boolean f()
	{
		return available;
	}
}
