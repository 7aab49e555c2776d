// Stand-in for ML Kit's Chinese text recognizer options, under the obfuscated name the app uses;
// a_3 = its Builder, a() = build(). Read by Tesseract's "chi_sim" data.
package t4;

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
		return "chi_sim";
	}
}
