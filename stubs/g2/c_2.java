// Stand-in for Play services' ModuleInstall, under the obfuscated name the app uses; a(context) =
// getClient.
package g2;

import android.content.Context;

public final class c_2
{
	private c_2()
	{
	}

	public static d_2 a(Context context)
	{
		return new d_2();
	}
}
