/*
 * Abstract holder that subclasses use for a database type and its JdbcTemplate. Both are set
 * through setters after construction and stay null until the caller sets them.
 */
package com.lc.ibps.base.db.table.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库类型基类:数据库类型与其JdbcTemplate,由调用方设置。
 *
 */
public abstract class BaseDbType {

	/**
	 * getClass() names the logger after the concrete subclass.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 数据库类型, e.g. "mysql"; also the folder under tenant/sql/.
	 */
	protected String dbType;

	protected JdbcTemplate jdbcTemplate;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
