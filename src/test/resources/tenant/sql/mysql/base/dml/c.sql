INSERT INTO ${tenantName}.${table} (name) VALUES ('c');
