/*
 * Abstract contract for an asynchronous result: callers ask whether it finished, succeeded or was
 * canceled, read its result or exception, and register callbacks that run on a chosen executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

public abstract class Task {
	public abstract boolean isComplete();

	public abstract boolean isSuccessful();

	public abstract boolean isCanceled();

	public abstract Object getResult();

	public abstract Object getResult(Class cls);

	public abstract Exception getException();

	/**
	 * The registration methods return a Task, so registrations can be written as a chain.
	 */
	public abstract Task addOnSuccessListener(OnSuccessListener onSuccessListener);

	public abstract Task addOnSuccessListener(Executor executor, OnSuccessListener onSuccessListener);

	public abstract Task addOnFailureListener(Executor executor, OnFailureListener onFailureListener);

	public abstract Task addOnSuccessListenerWithExecutor(OnSuccessListenerWithExecutor onSuccessListenerWithExecutor);

	public abstract Task addOnCanceledListener(Executor executor, OnCanceledListener onCanceledListener);

	public abstract Task addOnSuccessListenerWithExecutor(Executor executor, OnSuccessListenerWithExecutor onSuccessListenerWithExecutor);

	public abstract Task addOnCompleteListener(Executor executor, OnCompleteListener onCompleteListener);
}
