package com.velvara.evoicereader.verbaliser;

import app.quametix.QuameTixEngine;

/**
 * A speech engine as the narration service sees it. Written with only the nested callbacks that
 * the cloud engines call so far; the narration service's own calls are joined to it with the
 * service.
 */
public interface TtsEngine
{
	/** Told how loading an engine ended. */
	interface EngineCallback
	{
		void onEngineReady(QuameTixEngine engine);

		void onLoginRequired();

		void onFailure();
	}

	/** Told about each sentence the engine synthesizes. */
	interface TtsListener
	{
		void onSynthesised(String id);

		void onError(String id, int messageRes);

		void onPlaybackFailed(String id);
	}
}
