// Stand-in for Play services' Tasks, under the obfuscated name the app uses: a(task) = await.
package A2;

import java.util.concurrent.ExecutionException;

public final class o_2
{
	private o_2()
	{
	}

	/** @return The task's result; its failure comes as the cause of an ExecutionException. */
	public static <T> T a(Task<T> task) throws ExecutionException
	{
		if (task.getFailure() != null) throw new ExecutionException(task.getFailure());
		return task.getResult();
	}
}
