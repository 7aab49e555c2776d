package app.quametix;

import com.amazonaws.mobile.client.AWSMobileClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Azure Speech Neural" cloud engine that QuameTixEngine creates. Written with only what the
 * engine factory needs to compile: it lists no voices yet and has no synthesizer, so a synthesis
 * request fails and is reported as an error; the speech engines' work fills it in.
 */
final class AzureEngine extends QuameTixEngine
{
	private final boolean offlineModeOnly;

	AzureEngine(final boolean offlineModeOnly, final AWSMobileClient client)
	{
		super("Azure Speech Neural");
		this.offlineModeOnly = offlineModeOnly;
	}

	@Override
	protected String getVoiceDisplayName(final Voice2 v)
	{
		return v.getName() + " (" + v.getCountryName() + ")";
	}

	@Override
	protected Map<String, String> getDefaultVoices()
	{
		return new HashMap<>();
	}

	@Override
	protected String toEngineText(final String text)
	{
		return ssml.wrap(ssml.applyReplacements(ssml.escape(text), replacements));
	}

	@Override
	public float getMinRate()
	{
		return 0.5f;
	}

	@Override
	public float getMaxRate()
	{
		return 2.0f;
	}

	@Override
	public boolean setRate(final float rate)
	{
		speechRate = rate;
		return true;
	}

	@Override
	public String getDisplayName()
	{
		return offlineModeOnly ? engineName + " (offline mode)" : engineName;
	}

	@Override
	public String getEngineName()
	{
		return engineName;
	}

	@Override
	public boolean isPitchSupported()
	{
		return false;
	}
}
