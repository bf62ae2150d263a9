package com.lc.ibps.saas.base.db.tenant;

import com.lc.ibps.base.db.model.OperatorParamter;

/**
 * 租户管理接口。
 *
 */
public interface ITenantOperator {

	/**
	 * Creates the tenant's schemas and returns the JSON handle of provider id to schema name.
	 */
	String createTenant(String identify, OperatorParamter... operatorParamters);

	/**
	 * Drops every schema that the JSON handle from createTenant names.
	 */
	void dropTenant(String tenant, OperatorParamter... operatorParamters);
}
