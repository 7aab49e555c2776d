// Stand-in for ML Kit's TextRecognition, under the obfuscated name the app uses; a(options) =
// getClient.
package s4;

public final class b_2
{
	private b_2()
	{
	}

	public static c_2 a(d_2 options)
	{
		return new c_2(options);
	}
}
