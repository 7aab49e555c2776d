// Stand-in for ML Kit's TextRecognizerOptionsInterface, under the obfuscated name the app uses:
// here it names the Tesseract language that reads the script.
package s4;

public interface d_2
{
	String tesseractLanguage();
}
