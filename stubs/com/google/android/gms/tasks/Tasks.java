// Stand-in for Play services' Tasks (com.google.android.gms.tasks.Tasks): await.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks
{
	private Tasks()
	{
	}

	/** @return The task's result; its failure comes as the cause of an ExecutionException. */
	public static <T> T await(Task<T> task) throws ExecutionException
	{
		if (task.getFailure() != null) throw new ExecutionException(task.getFailure());
		return task.getResult();
	}
}
