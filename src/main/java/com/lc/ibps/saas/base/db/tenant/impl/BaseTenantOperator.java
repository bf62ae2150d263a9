/*
 * Provisions and removes per-tenant database schemas from SQL templates found under
 * tenant/sql/<dbType>. createTenant reads each subdirectory's provider file to map provider ids to
 * directory names, and derives one schema name per directory. It creates each schema through
 * createTenantInternal1, then runs that directory's ddl and dml scripts into it; on failure it
 * drops the schemas it made. The returned JSON object of provider id to schema name is the shape
 * dropTenant parses back. Schema create, drop and script rendering are hooks that throw here and
 * come from a database-specific subclass, while script execution on jdbcTemplate's data source
 * happens in this class.
 */
package com.lc.ibps.saas.base.db.tenant.impl;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.saas.base.db.tenant.ITenantOperator;
import com.lc.ibps.saas.base.db.tenant.exception.TenantException;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptException;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 数据库租户管理实现。
 *
 */
public abstract class BaseTenantOperator extends BaseDbType implements ITenantOperator {

	/**
	 * SQL脚本文件路径模板
	 */
	protected static final String TENANT_SQL_ROOT = "tenant/sql/%s";
	/**
	 * DDL scripts for one tenant database directory, e.g. tenant/sql/<dbType>/<dir>/ddl. Every
	 * regular file directly inside is run, in name order.
	 */
	protected static final String TENANT_SQL_DDL_ROOT = TENANT_SQL_ROOT + "/%s/ddl";
	/**
	 * DML scripts, laid out and sorted like the ddl directory; executeSqlScript runs them only
	 * after all of the same directory's DDL.
	 */
	protected static final String TENANT_SQL_DML_ROOT = TENANT_SQL_ROOT + "/%s/dml";

	/**
	 * Per-type script that creates one schema; it is a file at the type root, not a directory, so
	 * listTenantDatabases never takes it for tenant data.
	 */
	protected static final String TENANT_SQL_SCHEMA_CREATE = TENANT_SQL_ROOT + "/schema.create.sql";
	protected static final String TENANT_SQL_SCHEMA_DROP = TENANT_SQL_ROOT + "/schema.drop.sql";

	/**
	 * Schema name is the prefix, tenant identify and data directory joined by underscores, e.g.
	 * ibps_saas_dev, t1 and platform give ibps_saas_dev_t1_platform.
	 */
	protected static final String TENANT_NAME = "%s_%s_%s";

	/**
	 * Each tenant data directory must hold this file; each line of it is one provider id mapped to
	 * that directory.
	 */
	protected static final String PROVIDER_FILE_NAME = "provider";

	@Override
	public String createTenant(String identify, OperatorParamter... operatorParamters) {
		logger.info("Database type {} create tenant starting!", this.getDbType());
		// Returns the provider-to-schema JSON, or null when the database type has no tenant SQL
		// directories.
		String result = this.createTenantInternal(identify, operatorParamters);
		logger.info("Database type {} create tenant finished!", this.getDbType());

		return result;
	}

	/**
	 * 创建租户脚本<br>
	 * STEP 1: 获取所有数据库 <br>
	 * STEP 2: 返回存在脚本的数据库提供商 <br>
	 * STEP 3: 创建租户 <br>
	 * STEP 4: 执行DDL脚本 <br>
	 * STEP 5: 执行DML脚本
	 *
	 * @param identify           租户标识
	 * @param operatorParamters
	 */
	@SuppressWarnings("unchecked")
	protected String createTenantInternal(String identify, OperatorParamter... operatorParamters) {
		// Provider id to data directory name; empty when tenant/sql/<dbType> is missing or has no
		// subdirectories.
		Map<String, String> tenantDatabases = this.listTenantDatabases();

		if (BeanUtils.isEmpty(tenantDatabases)) {
			logger.warn("Database type {} hasn't tenant sql!", this.getDbType());
			return null;
		}

		// The active profile is appended so the same identify yields different schema names per
		// profile, e.g. the default ibps_saas under profile dev becomes ibps_saas_dev.
		String tenantPrefix = AppUtil.getProperty("db.tenant.prefix", "ibps_saas");
		String active = AppUtil.getProfilesActive();
		tenantPrefix = tenantPrefix + "_" + active;

		// The JSON handle is built before anything is created. Rollback passes dropTenant only the
		// schemas that this call created, so schemas that were there before stay.
		String result = this.createTenantSchema(tenantPrefix, identify, tenantDatabases);
		// Filled by createTenantInternal0 only after each schema's create call returns, so a
		// failure mid-loop leaves out the schema that failed.
		Map<String, String> created = new HashMap<String, String>();

		try {
			logger.info("Database type {} create tenant space starting!", this.getDbType());

			this.createTenantInternal0(tenantPrefix, identify, tenantDatabases, created);

			logger.info("Database type {} create tenant space finished!", this.getDbType());

			logger.info("Database type {} execute tenant sql starting!", this.getDbType());

			// Scripts run only after every schema exists, so a script failure rolls back all
			// schemas made by this call.
			this.executeSqlScript(this.getDbType(), tenantPrefix, identify, tenantDatabases, operatorParamters);

			logger.info("Database type {} execute tenant sql finished!", this.getDbType());
		} catch (Exception e) {
			// Rollback drops the schemas created above. It is on unless
			// db.tenant.schema.auto-delete is false. Rollback errors are ignored so the original
			// exception propagates.
			try {
				boolean autoDelete = AppUtil.getProperty("db.tenant.schema.auto-delete", Boolean.class, true);

				if (autoDelete) {
					// created is serialised to the same JSON shape that dropTenant takes from
					// createTenant's return value.
					this.dropTenant(JacksonUtil.toJsonString(created), operatorParamters);
				}
			} catch (Exception e1) {

			}

			throw e;
		}

		return result;
	}

	/**
	 * Creates the schemas and puts provider id to schema name into result for each one created.
	 */
	protected void createTenantInternal0(String tenantPrefix, String tenant, Map<String, String> tenantDatabases, Map<String, String> result) {
		for (Map.Entry<String, String> tenantDatabaseEntry : tenantDatabases.entrySet()) {
			String tenantDatabase = tenantDatabaseEntry.getValue();
			String providerId = tenantDatabaseEntry.getKey();

			String tenantName = String.format(TENANT_NAME, tenantPrefix, tenant, tenantDatabase);

			// Several providers can list the same directory and so share one schema name; checking
			// the values creates that schema once while every provider still gets its entry, e.g.
			// providers a and b in directory platform cause one create.
			if (!result.containsValue(tenantName)) {
				this.createTenantInternal1(tenantName);
			}

			result.put(providerId, tenantName);
		}
	}

	/**
	 * Builds the returned JSON from names alone, without touching the database, so it lists every
	 * schema the call means to create.
	 */
	protected String createTenantSchema(String tenantPrefix, String tenant, Map<String, String> tenantDatabases) {
		Map<String, String> result = new HashMap<String, String>();

		for (Map.Entry<String, String> tenantDatabaseEntry : tenantDatabases.entrySet()) {
			String tenantDatabase = tenantDatabaseEntry.getValue();
			String providerId = tenantDatabaseEntry.getKey();

			String tenantName = String.format(TENANT_NAME, tenantPrefix, tenant, tenantDatabase);

			result.put(providerId, tenantName);
		}

		return JacksonUtil.toJsonString(result);
	}

	/**
	 * 创建租户
	 *
	 * @param tenantName 租户名称
	 */
	protected void createTenantInternal1(String tenantName) {
		// Hook for a subclass to create the named schema; the base throws, so an unsupported type
		// fails on its first schema and triggers the rollback.
		throw new TenantException("No supported!");
	}

	/**
	 * 执行脚本
	 *
	 * @param dbType            数据库类型
	 * @param tenantPrefix      租户空间前缀
	 * @param tenant            租户名称
	 * @param tenantDatabases   租户数据库与租户名称集合
	 * @param operatorParamters 操作额外参数
	 */
	protected void executeSqlScript(String dbType, String tenantPrefix, String tenant, Map<String, String> tenantDatabases, OperatorParamter... operatorParamters) {
		File[] databaseFiles = null;

		Collection<String> values = tenantDatabases.values();
		// The set runs each shared directory's scripts once; order across directories is not
		// defined, while within one directory all DDL precedes the DML.
		Set<String> valueSet = new HashSet<String>(values);

		for (String tenantDatabase : valueSet) {
			// Same format as createTenantInternal0, so scripts land in the schema created there.
			String tenantName = String.format(TENANT_NAME, tenantPrefix, tenant, tenantDatabase);

			logger.info("Database type {} execute tenant ddl sql starting!", this.getDbType());

			// A missing ddl or dml directory gives an empty array and is simply skipped.
			databaseFiles = this.listTenantDatabaseSqlFiles(TENANT_SQL_DDL_ROOT, dbType, tenantDatabase);

			for (File databaseFile : databaseFiles) {
				this.executeSqlScript(databaseFile, tenantName, operatorParamters);
			}

			logger.info("Database type {} execute tenant ddl sql finished!", this.getDbType());

			logger.info("Database type {} execute tenant dml sql starting!", this.getDbType());

			databaseFiles = this.listTenantDatabaseSqlFiles(TENANT_SQL_DML_ROOT, dbType, tenantDatabase);

			for (File databaseFile : databaseFiles) {
				this.executeSqlScript(databaseFile, tenantName, operatorParamters);
			}

			logger.info("Database type {} execute tenant dml sql finished!", this.getDbType());
		}
	}

	/**
	 * 删除租户
	 */
	@Override
	public void dropTenant(String tenant, OperatorParamter... operatorParamters) {
		logger.info("Database type {} drop tenant starting!", this.getDbType());
		this.dropTenantInternal(tenant, operatorParamters);
		logger.info("Database type {} drop tenant finished!", this.getDbType());
	}

	protected void dropTenantInternal(String tenant, OperatorParamter... operatorParamters) {
		// tenant is the JSON map returned by createTenant or built during rollback; its values are
		// the schema names to drop.
		Map<String, Object> tenantDatabases = JacksonUtil.toMap(tenant);

		// An empty map, such as a rollback before any schema was created, drops nothing.
		if (BeanUtils.isEmpty(tenantDatabases)) {
			logger.warn("Database type {} hasn't tenant sql!", this.getDbType());
			return;
		}

		this.dropTenantInternal0(tenantDatabases);
	}

	protected void dropTenantInternal0(Map<String, Object> tenantDatabases) {
		Collection<Object> values = tenantDatabases.values();
		// Deduplicated because several providers can map to the same schema.
		Set<Object> valueSet = new HashSet<Object>(values);

		StringBuilder errorBuilder = new StringBuilder();

		for (Object tenantDatabase : valueSet) {
			// Blank schema names are skipped rather than passed to the drop hook.
			if (BeanUtils.isEmpty(tenantDatabase)) {
				continue;
			}

			// Failures are collected so each remaining schema is still attempted; one
			// BaseException carrying all stack traces is thrown at the end.
			try {
				this.dropTenantInternal1(tenantDatabase.toString());
			} catch (Exception e) {
				errorBuilder.append(ExceptionUtil.stacktraceToString(e)).append("\n");
			}
		}

		if (errorBuilder.length() > 0) {
			throw new BaseException(errorBuilder.toString());
		}
	}

	/**
	 * 删除租户
	 *
	 * @param tenantName 租户名称
	 */
	protected void dropTenantInternal1(String tenantName) {
		// Subclass hook like createTenantInternal1; the base throws, which dropTenantInternal0
		// records as an error.
		throw new TenantException("No supported!");
	}

	/**
	 * 获取所有数据库配置(目录)
	 *
	 * @return 返回数据库表及其数据库提供商
	 */
	protected Map<String, String> listTenantDatabases() {
		Map<String, String> result = new HashMap<>();

		// e.g. dbType mysql gives tenant/sql/mysql; each subdirectory of it is one tenant data
		// directory.
		String tenantSqlRootDirPath = String.format(TENANT_SQL_ROOT, this.getDbType());

		// A path that cannot be resolved gives a null URL and an empty map, so nothing is created.
		URL url = URLUtil.getURL(tenantSqlRootDirPath);

		if (null == url) {
			return result;
		}

		logger.debug("Dir of tenant sql dir {}.", url.getFile());

		// The URL is turned into a file path, so the root must exist as a directory on the file
		// system; otherwise an empty map is returned.
		File tenantSqlRootDirFile = new File(URLUtil.getDecodedPath(url));

		if (!FileUtil.exist(tenantSqlRootDirFile) || !FileUtil.isDirectory(tenantSqlRootDirFile)) {
			return result;
		}

		File[] tenantSqlDirFiles = tenantSqlRootDirFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtil.isDirectory(file);
			}
		});

		if (BeanUtils.isEmpty(tenantSqlDirFiles)) {
			return result;
		}

		for (File tenantSqlDirFile : tenantSqlDirFiles) {
			StringBuilder fileMessage = new StringBuilder();

			// The filter also records every entry's path in fileMessage, used only in the error
			// below.
			File[] providerFiles = tenantSqlDirFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					logger.debug("Tenant provider file path => {}", file.getAbsolutePath());
					fileMessage.append(file.getAbsolutePath()).append(";");
					return FileUtil.isFile(file) && PROVIDER_FILE_NAME.equals(file.getName());
				}
			});

			// One directory without a provider file stops the whole listing with a
			// TenantException.
			if (BeanUtils.isEmpty(providerFiles)) {
				throw new TenantException(String.format("Don't have file '%s/*/%s', message is '%s'", tenantSqlRootDirPath, PROVIDER_FILE_NAME, fileMessage));
			}

			List<String> providers = FileUtil.readUtf8Lines(providerFiles[0]);

			// Every line, blank ones included, becomes a provider key; a provider listed in two
			// directories keeps whichever directory is read later.
			for (String providerId : providers) {
				result.put(providerId, tenantSqlDirFile.getName());
			}
		}

		return result;
	}

	/**
	 * 根据数据库类型获取租户SQL列表
	 *
	 * @param dbType        数据库类型
	 * @param tenantDataDir 租户数据
	 * @return SQL列表
	 */
	protected File[] listTenantDatabaseSqlFiles(String pathFormat, String dbType, String tenantDataDir) {
		// pathFormat is the ddl or dml template, e.g. mysql and platform give
		// tenant/sql/mysql/platform/ddl.
		String databaseSqlFilePath = String.format(pathFormat, dbType, tenantDataDir);

		URL url = URLUtil.getURL(databaseSqlFilePath);

		if (null == url) {
			return new File[0];
		}

		logger.debug("Dir of tenant database sql dir {}.", url.getFile());

		File databaseSqlDirFile = new File(URLUtil.getDecodedPath(url));

		if (!FileUtil.exist(databaseSqlDirFile) || !FileUtil.isDirectory(databaseSqlDirFile)) {
			return new File[0];
		}

		// Only regular files directly in the directory are returned; subdirectories are not
		// descended.
		File[] databaseSqlFiles = databaseSqlDirFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtil.isFile(file);
			}
		});

		// Sorted by File's pathname order, a character comparison, so 01_a.sql runs before
		// 10_b.sql but 2.sql runs after 10.sql; zero-padded numeric prefixes control the order.
		Arrays.sort(databaseSqlFiles);

		return databaseSqlFiles;
	}

	/**
	 * 执行租户SQL
	 *
	 * @param databaseFile SQL文件
	 * @param tenantName   租户名称
	 */
	protected void executeSqlScript(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		Connection connection = null;

		try {
			Resource resource = this.createSqlResource(databaseFile, tenantName, operatorParamters);

			// A null resource skips the file without opening a connection.
			if (resource != null) {
				// A fresh connection per script file; ScriptUtils splits the resource on
				// semicolons and runs each statement in turn.
				connection = this.jdbcTemplate.getDataSource().getConnection();
				ScriptUtils.executeSqlScript(connection, resource);
			}
		} catch (ScriptException | SQLException e) {
			throw new TenantException("执行SaaS SQL脚本发生错误", e);
		} finally {
			// Runs on every path, including when no connection was opened.
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
	}

	/**
	 * 创建SQL脚本资源
	 *
	 * @param databaseFile      脚本文件
	 * @param tenantName        租户名称
	 * @param operatorParamters 脚本参数
	 * @return SQL脚本资源
	 */
	protected Resource createSqlResource(File databaseFile, String tenantName, OperatorParamter... operatorParamters) {
		// Hook for a subclass to render a script for a schema; the base throws, so every script
		// execution fails here.
		throw new TenantException("No supported!");
	}
}
