package com.lc.ibps.saas.base.db.tenant;

import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.saas.base.db.tenant.impl.MySQLTenantOperator;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Example caller: {@code create TENANT [name=value ...]} prints the tenant's handle, and
 * {@code drop HANDLE} drops the schemas that the handle names. The database
 * comes from the system properties jdbc.url, jdbc.username and jdbc.password (by default the
 * local MariaDB, database test).
 *
 */
public class TenantExample {

	public static JdbcTemplate createJdbcTemplate() {
		return new JdbcTemplate(new DriverManagerDataSource(System.getProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/test"),
				System.getProperty("jdbc.username", "root"), System.getProperty("jdbc.password", "")));
	}

	/**
	 * Does the caller's part, as a Spring bean definition would: the database type and the
	 * JdbcTemplate.
	 */
	public static MySQLTenantOperator createOperator(JdbcTemplate jdbcTemplate) {
		MySQLTenantOperator operator = new MySQLTenantOperator();
		operator.setDbType("mysql");
		operator.setJdbcTemplate(jdbcTemplate);

		return operator;
	}

	public static void main(String[] args) {
		ITenantOperator operator = createOperator(createJdbcTemplate());

		if (args.length >= 2 && "create".equals(args[0])) {
			OperatorParamter[] operatorParamters = new OperatorParamter[args.length - 2];

			for (int i = 2; i < args.length; i++) {
				String[] nameValue = args[i].split("=", 2);
				operatorParamters[i - 2] = new OperatorParamter(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}

			System.out.println(operator.createTenant(args[1], operatorParamters));
		} else if (args.length == 2 && "drop".equals(args[0])) {
			operator.dropTenant(args[1]);
			System.out.println("Dropped.");
		} else {
			System.err.println("Usage: create TENANT [name=value ...] | drop HANDLE");
		}
	}
}
