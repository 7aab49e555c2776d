// Stand-in for Play services' Task (obfuscated in the app, never named there): the finished
// result or failure of a call, with success and failure listeners that run at once.
package A2;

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

	/** addOnSuccessListener */
	public Task<T> f(SuccessListener<T> listener)
	{
		if (failure == null) listener.onSuccess(result);
		return this;
	}

	/** addOnFailureListener */
	public Task<T> d(FailureListener listener)
	{
		if (failure != null) listener.onFailure(failure);
		return this;
	}
}
