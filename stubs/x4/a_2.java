// Stand-in for ML Kit's Korean text recognizer options, under the obfuscated name the app uses;
// a_3 = its Builder, a() = build(). Read by Tesseract's "kor" data.
package x4;

public final class a_2 implements s4.d_2
{
	public static final class a_3
	{
		public a_2 a()
		{
			return new a_2();
		}
	}

	@Override
	public String tesseractLanguage()
	{
		return "kor";
	}
}
