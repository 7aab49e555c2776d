// Stand-in for Play services' Task (com.google.android.gms.tasks.Task; never named in the app): the
// finished result or failure of a call, with success and failure listeners that run at once.
package com.google.android.gms.tasks;

public final class Task<T>
{
	public interface SuccessListener<T>
	{
		void onSuccess(T result);
	}

	public interface FailureListener
	{
		void onFailure(Exception e);
	}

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

	public Task<T> addOnSuccessListener(SuccessListener<T> listener)
	{
		if (failure == null) listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(FailureListener listener)
	{
		if (failure != null) listener.onFailure(failure);
		return this;
	}
}
