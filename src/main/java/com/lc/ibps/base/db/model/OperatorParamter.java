/*
 * Immutable name-value pair. TenantUtil writes the value with String.valueOf in place of ${name}.
 */
package com.lc.ibps.base.db.model;

/**
 * 操作额外参数:脚本中的 ${name} 由其值替换。
 *
 */
public class OperatorParamter {

	private final String name;
	private final Object value;

	public OperatorParamter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
