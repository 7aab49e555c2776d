// Stand-in for Play services' ModuleAvailabilityResponse
// (com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse): areModulesAvailable.
package com.google.android.gms.common.moduleinstall;

public final class ModuleAvailabilityResponse
{
	private final boolean available;

	ModuleAvailabilityResponse(boolean available)
	{
		this.available = available;
	}

	public boolean areModulesAvailable()
	{
		return available;
	}
}
