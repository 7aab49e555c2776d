// Stand-in for ML Kit's TextRecognizerOptions (Latin script), under the obfuscated name the app
// uses; d = DEFAULT_OPTIONS, read by Tesseract's "eng" data.
package y4;

public final class a_2 implements s4.d_2
{
	public static final a_2 d = new a_2();

	@Override
	public String tesseractLanguage()
	{
		return "eng";
	}
}
