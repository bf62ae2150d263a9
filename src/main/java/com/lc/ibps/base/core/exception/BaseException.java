/*
 * Unchecked base exception that carries a message and, optionally, the cause it wraps.
 */
package com.lc.ibps.base.core.exception;

/**
 * 基础运行时异常。
 *
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
