package com.sina.push.task.state;

/**
 * One state of the socket push task; execute() runs it and returns the runner's status code.
 */
public interface TaskState {
	/**
	 * LoginState returns 0 on success and a nonzero code on failure.
	 */
	int execute();
}
