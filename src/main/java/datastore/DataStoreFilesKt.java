package datastore;

import V5.l_2;

import android.content.Context;

import java.io.File;

public final class DataStoreFilesKt
{
	public static final File dataStoreFile( Context $this$dataStoreFile, String fileName )
	{
		l_2.f( $this$dataStoreFile, "<this>" );
		l_2.f( fileName, "fileName" );

		// The application context keeps the location the same whichever context is passed.
		Context appContext = $this$dataStoreFile.getApplicationContext();
		// The file sits under the app's private files directory, at a child path built from
		// "datastore/" and fileName.
		return new File(appContext.getFilesDir(), l_2.m( "datastore/", fileName));
	}
}
