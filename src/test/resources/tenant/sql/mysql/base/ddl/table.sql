CREATE TABLE ${tenantName}.${table} (
	id INT PRIMARY KEY,
	name VARCHAR(64) NOT NULL
);
