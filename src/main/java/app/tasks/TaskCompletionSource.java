/*
 * Producer side of a task: it owns one task, hands it to consumers through getTask, and completes
 * it by forwarding results or exceptions to it.
 */
package app.tasks;

public class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    public Task getTask() {
        return task;
    }

    public void setException(Exception exception) {
        task.setException(exception);
    }

    public void setResult(Object result) {
        task.setResult(result);
    }

    public boolean trySetException(Exception exception) {
        return task.trySetException(exception);
    }

    public boolean trySetResult(Object result) {
        return task.trySetResult(result);
    }
}
