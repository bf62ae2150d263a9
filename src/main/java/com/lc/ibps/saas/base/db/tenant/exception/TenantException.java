/*
 * Unchecked error for tenant failures; since it is a BaseException, catching BaseException covers
 * it too.
 */
package com.lc.ibps.saas.base.db.tenant.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 租户操作异常。
 *
 */
public class TenantException extends BaseException {

	private static final long serialVersionUID = 1L;

	public TenantException(String message) {
		super(message);
	}

	public TenantException(String message, Throwable cause) {
		super(message, cause);
	}
}
