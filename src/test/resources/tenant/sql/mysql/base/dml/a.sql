INSERT INTO ${tenantName}.${table} (name) VALUES ('a');
