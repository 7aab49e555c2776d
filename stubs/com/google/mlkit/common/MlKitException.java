// Stand-in for ML Kit's MlKitException (com.google.mlkit.common.MlKitException): getErrorCode
// (UNAVAILABLE: the recognizer or its language data is not installed).
package com.google.mlkit.common;

public class MlKitException extends Exception
{
	public static final int UNAVAILABLE = 14;
	public static final int INTERNAL = 13;

	private final int code;

	public MlKitException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}
}
