/*
 * Stand-in for the platform's request context that the scheduler hands to a task.
 */
package kd.bos.context;

public class RequestContext {
}
