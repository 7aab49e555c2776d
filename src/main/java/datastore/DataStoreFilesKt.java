/*
 * Builds the File for a named data store inside the datastore subdirectory of the application's
 * files directory, resolved from the application context, without creating anything on disk.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;

public final class DataStoreFilesKt
{
	public static final File dataStoreFile( Context $this$dataStoreFile, String fileName )
	{
		Intrinsics.checkNotNullParameter( $this$dataStoreFile, "<this>" );
		Intrinsics.checkNotNullParameter( fileName, "fileName" );

		Context appContext = $this$dataStoreFile.getApplicationContext();
		return new File(appContext.getFilesDir(), Intrinsics.stringPlus( "datastore/", fileName));
	}
}
