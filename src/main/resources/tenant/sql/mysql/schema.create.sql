CREATE SCHEMA ${tenantName};
