INSERT INTO ${tenantName}.${table} (name) VALUES ('d');
