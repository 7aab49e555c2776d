// Stand-in for Play services' ModuleInstallClient
// (com.google.android.gms.common.moduleinstall.ModuleInstallClient): the OCR "module" is tesseract
// with the recognizer's language data. areModulesAvailable, and deferredInstall, which cannot
// install anything here and fails.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.text.Access;
import com.google.mlkit.vision.text.TextRecognizer;

public final class ModuleInstallClient
{
	public Task<ModuleAvailabilityResponse> areModulesAvailable(TextRecognizer api)
	{
		return Task.done(new ModuleAvailabilityResponse(Access.isAvailable(api)));
	}

	public Task<Void> deferredInstall(TextRecognizer api)
	{
		return Task.failed(new MlKitException("Tesseract language data can only be installed with the "
				+ "system's package manager.", MlKitException.UNAVAILABLE));
	}
}
