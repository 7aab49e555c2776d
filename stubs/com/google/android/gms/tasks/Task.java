// Stand-in for Play services' Task (com.google.android.gms.tasks.Task): the
// finished result or failure of a call, with success and failure listeners that run at once.
package com.google.android.gms.tasks;

public final class Task<T>
{
	private final T result;
	private final Exception failure;

	private Task(T result, Exception failure)
	{
		this.result = result;
		this.failure = failure;
	}

	public static <T> Task<T> done(T result)
	{
		return new Task<>(result, null);
	}

	public static <T> Task<T> failed(Exception failure)
	{
		return new Task<>(null, failure);
	}

	T getResult()
	{
		return result;
	}

	Exception getFailure()
	{
		return failure;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<T> listener)
	{
		if (failure == null) listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener)
	{
		if (failure != null) listener.onFailure(failure);
		return this;
	}
}
