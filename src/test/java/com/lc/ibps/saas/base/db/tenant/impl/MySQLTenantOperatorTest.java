/*
 * Integration tests that run MySQLTenantOperator against the database TenantExample connects to.
 * They check the JSON handle from createTenant and the rows its scripts insert. They also check
 * that a failed script removes the schema unless db.tenant.schema.auto-delete is false, that the
 * db type's script folders decide the outcome, and that dropTenant carries on past a schema it
 * cannot drop. Tests drop what they create before they end.
 */
package com.lc.ibps.saas.base.db.tenant.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.model.OperatorParamter;
import com.lc.ibps.saas.base.db.tenant.TenantExample;
import com.lc.ibps.saas.base.db.tenant.exception.TenantException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the tenant jobs against the local MariaDB, with the scripts in src/test/resources.
 *
 */
class MySQLTenantOperatorTest {

	/**
	 * Fills the ${table} placeholder, which names the table the scripts fill and the assertions
	 * query.
	 */
	private static final OperatorParamter TABLE = new OperatorParamter("table", "customer");

	private final JdbcTemplate jdbcTemplate = TenantExample.createJdbcTemplate();

	private final MySQLTenantOperator operator = TenantExample.createOperator(jdbcTemplate);

	private boolean schemaExists(String schema) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?", Integer.class, schema) > 0;
	}

	@Test
	void createTenantMakesOneSchemaForBothProvidersAndRunsItsScripts() {
		String handle = operator.createTenant("created", TABLE);

		try {
			// Both provider keys are expected to map to this one schema, whose name holds the
			// identify "created".
			String schema = "ibps_saas_default_created_base";
			assertEquals(Map.of("platform", schema, "business", schema), JacksonUtil.toMap(handle));
			// dml/a.sql to d.sql each add their letter, in name order.
			assertEquals(List.of("a", "b", "c", "d"), jdbcTemplate.queryForList("SELECT name FROM " + schema + ".customer ORDER BY id", String.class));

			// Creating it again fails on the schema that is there, and leaves it.
			assertThrows(TenantException.class, () -> operator.createTenant("created", TABLE));
			assertTrue(schemaExists(schema));
		} finally {
			// Runs even when an assertion fails, so a later run does not collide with a leftover
			// schema.
			operator.dropTenant(handle);
		}
	}

	@Test
	void failingScriptDropsTheSchemaUnlessAutoDeleteIsFalse() {
		String schema = "ibps_saas_default_failing_base";

		// Without the table parameter the ddl script is not valid SQL.
		assertThrows(TenantException.class, () -> operator.createTenant("failing"));
		assertFalse(schemaExists(schema));

		// Set as a JVM system property and cleared in finally, so later tests see the default,
		// which drops the failed schema.
		System.setProperty("db.tenant.schema.auto-delete", "false");
		try {
			assertThrows(TenantException.class, () -> operator.createTenant("failing"));
			assertTrue(schemaExists(schema));
		} finally {
			System.clearProperty("db.tenant.schema.auto-delete");
			// The handle is built by hand because createTenant threw and returned none.
			operator.dropTenant(JacksonUtil.toJsonString(Map.of("platform", schema)));
		}
	}

	@Test
	void scriptFoldersDecideWhetherThereIsATenant() {
		// The type "none" is expected to give a null handle rather than an error.
		operator.setDbType("none");
		assertNull(operator.createTenant("none"));

		// tenant/sql/noprovider/base has no provider file.
		operator.setDbType("noprovider");
		assertThrows(TenantException.class, () -> operator.createTenant("none"));
	}

	@Test
	void dropTenantDropsTheSchemasOfTheHandle() {
		String handle = operator.createTenant("dropped", TABLE);

		operator.dropTenant(handle);
		assertFalse(schemaExists("ibps_saas_default_dropped_base"));

		// Dropping again, or an empty handle, is harmless.
		operator.dropTenant(handle);
		operator.dropTenant("{}");
	}

	@Test
	void failedDropDoesNotStopTheOthers() {
		Map<String, Object> schemas = new HashMap<>(JacksonUtil.toMap(operator.createTenant("partly", TABLE)));
		// This value is not a valid schema name, so its drop fails while the real schema beside it
		// is still dropped.
		schemas.put("broken", "not a name!");

		// The test expects an exception and also, on the next line, that the valid schema is gone.
		assertThrows(BaseException.class, () -> operator.dropTenant(JacksonUtil.toJsonString(schemas)));
		assertFalse(schemaExists("ibps_saas_default_partly_base"));
	}
}
