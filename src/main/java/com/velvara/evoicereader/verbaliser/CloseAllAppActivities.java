/*
 * Activity that finishes itself as soon as it is created, ignoring any exception raised while
 * doing so.
 */
package com.velvara.evoicereader.verbaliser;

import android.app.Activity;
import android.os.Bundle;

public class CloseAllAppActivities extends Activity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);
      finish();
    }
    catch (Exception e)
    {
    }
  }
}
