/*
 * Builds an exception that describes how an already finished task ended, for reporting a second
 * attempt to complete it.
 */
package app.tasks;

public final class DuplicateTaskCompletionException extends IllegalStateException {
    private DuplicateTaskCompletionException(String message, Throwable cause) {
        super(message, cause);
    }

    public static IllegalStateException create(Task task) {
        String outcome;
        // An unfinished task yields a plain IllegalStateException instead of this type.
        if (!task.isComplete()) {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        } else {
            Exception exception = task.getException();
            if (exception != null) {
                outcome = "failure";
            } else if (task.isSuccessful()) {
                outcome = "result " + task.getResult();
            } else if (task.isCanceled()) {
                outcome = "cancellation";
            } else {
                outcome = "unknown issue";
            }
            // For a task that succeeded with 5 the message is "Complete with: result 5"; the
            // task's exception, which may be null, becomes the cause.
            return new DuplicateTaskCompletionException("Complete with: ".concat(outcome), exception);
        }
    }
}
