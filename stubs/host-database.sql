-- A sample of the host's database, which the queries in services.json read (MySQL syntax).
CREATE TABLE customers (
    id INT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    active BOOLEAN NOT NULL,
    credit_limit DECIMAL(10,2),
    joined DATE NOT NULL
);

CREATE TABLE orders (
    id BIGINT PRIMARY KEY,
    customer_id INT NOT NULL,
    ordered_at DATETIME NOT NULL,
    total DOUBLE NOT NULL,
    discount FLOAT
);

INSERT INTO customers VALUES
    (1, 'Acme Tools', TRUE, 5000.00, '2024-01-15'),
    (2, 'Birch Supply', FALSE, NULL, '2024-03-02'),
    (3, 'Cobalt Works', TRUE, 1250.50, '2025-07-30');

INSERT INTO orders VALUES
    (1001, 1, '2026-11-02 09:15:00', 420.75, 0.05),
    (1002, 1, '2026-11-03 14:40:00', 99.99, NULL),
    (1003, 2, '2026-11-10 08:05:30', 1820.00, 0.1),
    (1004, 3, '2026-11-21 17:45:00', 15.5, 0),
    (1005, 3, '2026-12-01 11:00:00', 310.25, 0.02);
