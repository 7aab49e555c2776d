package app.book;

import app.dialog.DialogHelper;

import android.app.Activity;

import logging.Log;

import com.velvara.evoicereader.App;

import app.res.StringIds;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class OcrHelper
{
	private static void requestModuleInstall(ModuleInstallClient moduleClient,
	                                         TextRecognizer ocrOptions,
	                                         final Activity dialogHost,
	                                         ModuleAvailabilityResponse r)
	{
		try
		{
			// When r.areModulesAvailable() is true, nothing is requested and no message is shown.
			if (!r.areModulesAvailable())
			{
				// The module is missing: ask the client for it.
				moduleClient.deferredInstall(ocrOptions);

				showMessage(dialogHost, StringIds.ocrTitle, StringIds.ocrModuleInstalling);
			}
		}
		catch (Exception e)
		{
			// Any exception from the request shows the unavailable message instead of the
			// installing one.
			if (Log.isLoggable("PDF_PREF", android.util.Log.ERROR))
				Log.error("PDF_PREF", "Could ask for the OCR module to be installed.", e);

			showMessage(dialogHost, StringIds.ocrTitle, StringIds.ocrModuleUnavailable);
		}
	}

	private static void showOcrError(Activity ctx, @SuppressWarnings("unused") Exception ignored)
	{
		// Tell the user OCR requires the module.
		showMessage(ctx, StringIds.ocrTitle, StringIds.ocrModuleUnavailable);
	}

	private static void showMessage(Activity activity, int titleRes, int messageRes)
	{
		DialogHelper.showMessage(activity, titleRes, messageRes);
	}

	public TextRecognizer createEngine(final String selectedLanguage)
	{
		final TextRecognizerOptionsInterface opt;

		// Null, "Latin" and any unrecognized name all get the same options. Other names must match
		// exactly, case included.
		if (selectedLanguage == null || "Latin".equals(selectedLanguage)) opt = TextRecognizerOptions.DEFAULT_OPTIONS;
		else if ("Chinese".equals(selectedLanguage))
			opt = new ChineseTextRecognizerOptions.Builder().build();
		else if ("Devanagari".equals(selectedLanguage))
			opt = new DevanagariTextRecognizerOptions.Builder().build();
		else if ("Japanese".equals(selectedLanguage))
			opt = new JapaneseTextRecognizerOptions.Builder().build();
		else if ("Korean".equals(selectedLanguage))
			opt = new KoreanTextRecognizerOptions.Builder().build();
		else opt = TextRecognizerOptions.DEFAULT_OPTIONS;

		return TextRecognition.getClient(opt);
	}

	/**
	 * Checks whether the OCR module for the selected language is available, and asks for it to be
	 * installed if it is not.
	 *
	 * @param selectedLanguage The name of a language for OCR, which need not be the locale name.
	 */
	public void checkOcrModule(final String selectedLanguage, final Activity ctx)
	{
		try
		{
			// Exceptions thrown while setting up the check are only logged and show no message.
			// Failures given to the handler passed to addOnFailureListener show the unavailable message.
			final ModuleInstallClient moduleClient = ModuleInstall.getClient(App.context);
			final TextRecognizer ocrOptions = createEngine(selectedLanguage);

			// On success, request the module if it is missing; on failure, tell the user.
			moduleClient.areModulesAvailable(ocrOptions)
					.addOnSuccessListener(r -> requestModuleInstall(moduleClient, ocrOptions, ctx, r))
					.addOnFailureListener(e -> showOcrError(ctx, e));
		}
		catch (Exception e)
		{
			if (Log.isLoggable("PDF_PREF", android.util.Log.ERROR))
				Log.error("PDF_PREF", "Could not check if OCR module is installed.", e);
		}
	}
}
