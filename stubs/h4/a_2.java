// Stand-in for ML Kit's MlKitException, under the obfuscated name the app uses; a() = getErrorCode
// (14 = UNAVAILABLE: the recognizer or its language data is not installed).
package h4;

public class a_2 extends Exception
{
	public static final int UNAVAILABLE = 14;
	public static final int INTERNAL = 13;

	private final int code;

	public a_2(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int a()
	{
		return code;
	}
}
