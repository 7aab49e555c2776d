// Stand-in for Play services' ModuleInstallClient, under the obfuscated name the app uses: the OCR
// "module" is tesseract with the recognizer's language data. b(api) = areModulesAvailable,
// d(api) = deferredInstall, which cannot install anything here and fails.
package g2;

public final class d_2
{
	public A2.Task<b_2> b(s4.c_2 api)
	{
		return A2.Task.done(new b_2(s4.Access.isAvailable(api)));
	}

	public A2.Task<Void> d(s4.c_2 api)
	{
		return A2.Task.failed(new h4.a_2("Tesseract language data can only be installed with the "
				+ "system's package manager.", h4.a_2.UNAVAILABLE));
	}
}
