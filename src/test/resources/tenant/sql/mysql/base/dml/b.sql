INSERT INTO ${tenantName}.${table} (name) VALUES ('b');
