/*
 * Reacts to newly connected audio outputs by stamping the connect time on VerbaliserMediaSession
 * and, for headset-like types, scheduling a playback resume.
 */
package com.velvara.evoicereader.verbaliser;

import logging.Log;

import android.annotation.SuppressLint;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

class HeadsetAudioDeviceCallback extends AudioDeviceCallback
{

  private final VerbaliserMediaSession sessionManager;
  private final AudioManager audioManager;

  HeadsetAudioDeviceCallback(VerbaliserMediaSession sessionManager, AudioManager audioManager)
  {
    this.sessionManager = sessionManager;
    this.audioManager = audioManager;
  }

  @Override
  @SuppressLint("SwitchIntDef")
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
  {
    super.onAudioDevicesAdded(addedDevices);
    for (AudioDeviceInfo device : addedDevices)
    {
      // Input-only devices are skipped.
      if (!device.isSink())
        continue;

      // MediaSessionCallback.onPlay compares against this time to hold back play commands within
      // two seconds of a connect.
      sessionManager.lastHeadsetTime = System.currentTimeMillis();

      switch (device.getType())
      {
        // Bluetooth devices first get their metadata resent. Resume follows after one second only
        // if that Bluetooth route is on; otherwise the loop moves to the next device. The return
        // ends the scan after the first such device.
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
          sessionManager.refreshMetadata();
          if (!audioManager.isBluetoothA2dpOn())
            continue;

          if (Log.isLoggable("", android.util.Log.INFO))
            Log.info("", "Bluetooth A2DP connected, verbaliser instance: " + sessionManager.service);

          sessionManager.scheduleResume(1000);
          return;
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
          sessionManager.refreshMetadata();
          if (!audioManager.isBluetoothScoOn())
            continue;

          if (Log.isLoggable("", android.util.Log.INFO))
            Log.info("", "Bluetooth SCO connected, verbaliser instance: " + sessionManager.service);

          sessionManager.scheduleResume(1000);
          return;
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        case AudioDeviceInfo.TYPE_USB_HEADSET:
        case AudioDeviceInfo.TYPE_HEARING_AID:
          if (Log.isLoggable("", android.util.Log.INFO))
            Log.info("", "Non-bluetooth headset connected, verbaliser instance: " + sessionManager.service);

          // break only leaves the switch, so each wired-type device in the array schedules its own
          // resume.
          sessionManager.scheduleResume(50);
          break;
      }
    }
  }
}
