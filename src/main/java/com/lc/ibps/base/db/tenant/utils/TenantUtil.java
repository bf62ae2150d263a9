package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.db.model.OperatorParamter;

/**
 * 租户工具。
 *
 */
public class TenantUtil {

	/**
	 * 租户建库脚本工具。
	 */
	public static class TenantSchemaDdlUtil {

		/**
		 * Renders a script: ${tenantName} becomes the schema name and ${name} each parameter's
		 * value; all other text stays as it is.
		 */
		public static String getSchemaDdlSqlByTenantName(String tenantName, String templateScript, OperatorParamter... operatorParamters) {
			String script = templateScript.replace("${tenantName}", tenantName);

			for (OperatorParamter operatorParamter : operatorParamters) {
				script = script.replace("${" + operatorParamter.getName() + "}", String.valueOf(operatorParamter.getValue()));
			}

			return script;
		}
	}
}
