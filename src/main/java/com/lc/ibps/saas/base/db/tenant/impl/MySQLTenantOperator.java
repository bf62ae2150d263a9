/*
 * Supplies the MySQL hooks: schemas are created and dropped by running the type's
 * schema.create.sql and schema.drop.sql templates, and every script is rendered by substituting
 * the tenant schema name before the base class executes it.
 */
package com.lc.ibps.saas.base.db.tenant.impl;

import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.resource.StringResource;
import com.lc.ibps.saas.base.db.tenant.exception.TenantException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jodd.io.FileUtil;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;

/**
 * MySQL租户管理实现。
 *
 */
public class MySQLTenantOperator extends BaseTenantOperator {

	@Override
	protected void createTenantInternal1(String tenantName) {
		// Runs tenant/sql/<dbType>/schema.create.sql for tenantName; no operator parameters are
		// passed to it.
		String tenantSqlSchema = String.format(TENANT_SQL_SCHEMA_CREATE, this.getDbType());

		URL url = URLUtil.getURL(tenantSqlSchema);

		File databaseFile = FileUtil.file(URLUtil.getDecodedPath(url));

		this.executeSqlScript(databaseFile, tenantName);
	}

	@Override
	protected void dropTenantInternal1(String tenantName) {
		// Same as creation but with schema.drop.sql, called once per distinct schema name.
		String tenantSqlSchema = String.format(TENANT_SQL_SCHEMA_DROP, this.getDbType());

		URL url = URLUtil.getURL(tenantSqlSchema);

		File databaseFile = FileUtil.file(URLUtil.getDecodedPath(url));

		this.executeSqlScript(databaseFile, tenantName);
	}

	@Override
	protected Resource createSqlResource(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		try {
			String templateScript = FileUtils.readFileToString(databaseFile, "UTF-8");

			// Renders the template for this schema, using any operator parameters given.
			String afterScript = TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantName(tenantName, templateScript, operatorParamters);

			// Returning null tells the base class to skip this file.
			if (StringUtil.isBlank(afterScript)) {
				return null;
			}

			// The rendered text is held in memory; the source file is left unchanged.
			return new StringResource(afterScript);
		} catch (IOException e) {
			throw new TenantException("生成建库脚本失败", e);
		}
	}
}
