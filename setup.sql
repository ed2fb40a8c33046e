-- The database and user of config.yml (README: setting up MariaDB).
CREATE DATABASE IF NOT EXISTS kb;
CREATE USER IF NOT EXISTS 'kb'@'localhost' IDENTIFIED BY 'kb';
CREATE USER IF NOT EXISTS 'kb'@'127.0.0.1' IDENTIFIED BY 'kb';
GRANT ALL PRIVILEGES ON kb.* TO 'kb'@'localhost';
GRANT ALL PRIVILEGES ON kb.* TO 'kb'@'127.0.0.1';
