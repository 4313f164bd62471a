/*
 * Joins the success, failure and cancel callbacks so that one object can receive every outcome.
 */
package app.tasks;

interface TaskListener extends OnSuccessListenerWithExecutor, OnFailureListener, OnCanceledListener {
}
