package com.lorveno.agent.handler;

/**
 * Interface implemented to handle an API request.
 * 
 *
 */
public interface APIRequestHandler<T> {
	/**
	 * Implementations in this package queue the work on their own thread and return before it
	 * finishes, so callers get no result or error from this call.
	 */
	public void handle(T t);
}
