INSERT INTO ${tenantName}.${table} (id, name) VALUES (1, 'first');
INSERT INTO ${tenantName}.${table} (id, name) VALUES (2, 'second');
