// Stand-in for Play services' ModuleInstallClient, under the obfuscated name the app uses: the OCR
// "module" is tesseract with the recognizer's language data. b(api) = areModulesAvailable,
// d(api) = deferredInstall, which cannot install anything here and fails.
package g2;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.text.Access;
import com.google.mlkit.vision.text.TextRecognizer;

public final class d_2
{
	public Task<b_2> b(TextRecognizer api)
	{
		return Task.done(new b_2(Access.isAvailable(api)));
	}

	public Task<Void> d(TextRecognizer api)
	{
		return Task.failed(new MlKitException("Tesseract language data can only be installed with the "
				+ "system's package manager.", MlKitException.UNAVAILABLE));
	}
}
