package com.htc.vr.bilog;

/**
 * Thrown when new BI data conflicts with what a log already holds (a key of another type, or a
 * value JSON cannot take). Unchecked: callers such as BiSender add data without a try block.
 */
public class DataConflictException extends RuntimeException {

	public DataConflictException(String message) {
		super(message);
	}

	public DataConflictException(Throwable cause) {
		super(cause);
	}
}
