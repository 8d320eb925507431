-- Stand-in for the host: its tables, with only the columns the plug-ins and the stand-in use.
CREATE TABLE IF NOT EXISTS `user` (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  login VARCHAR(255) NOT NULL DEFAULT '',
  pswd VARCHAR(255) NOT NULL DEFAULT '',
  status TINYINT NOT NULL DEFAULT 0,
  personalization TEXT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY login (login)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_group (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_group_link (
  user_id INT NOT NULL,
  group_id INT NOT NULL,
  PRIMARY KEY (user_id, group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- permission "path:method" of a user with its options as key=value lines
CREATE TABLE IF NOT EXISTS user_permission (
  user_id INT NOT NULL,
  action VARCHAR(255) NOT NULL,
  config TEXT NOT NULL,
  PRIMARY KEY (user_id, action)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS process (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  type_id INT NOT NULL DEFAULT 0,
  status_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS process_link (
  process_id INT NOT NULL,
  object_type VARCHAR(100) NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  object_title VARCHAR(255) NOT NULL DEFAULT '',
  KEY process_id (process_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS file_data (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  dt DATETIME NULL,
  secret VARCHAR(64) NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- parameter definitions: object type, value type (text, blob, date, datetime, money, list, listcount, address)
CREATE TABLE IF NOT EXISTS param_pref (
  id INT NOT NULL AUTO_INCREMENT,
  object VARCHAR(100) NOT NULL,
  type VARCHAR(50) NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_text (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value TEXT NOT NULL,
  PRIMARY KEY (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_blob (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value LONGTEXT NOT NULL,
  PRIMARY KEY (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_date (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value DATE NULL,
  PRIMARY KEY (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_datetime (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value DATETIME NULL,
  PRIMARY KEY (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_money (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value DECIMAL(15,2) NULL,
  PRIMARY KEY (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_list (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value INT NOT NULL,
  PRIMARY KEY (id, param_id, value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_listcount (
  id INT NOT NULL,
  param_id INT NOT NULL,
  value INT NOT NULL,
  PRIMARY KEY (id, param_id, value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS param_address (
  id INT NOT NULL,
  param_id INT NOT NULL,
  house_id INT NOT NULL DEFAULT 0,
  flat VARCHAR(10) NOT NULL DEFAULT '',
  KEY id_param (id, param_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS address_city (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS address_street (
  id INT NOT NULL AUTO_INCREMENT,
  city_id INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS address_quarter (
  id INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS address_house (
  id INT NOT NULL AUTO_INCREMENT,
  street_id INT NOT NULL DEFAULT 0,
  quarter_id INT NOT NULL DEFAULT 0,
  house INT NOT NULL DEFAULT 0,
  frac VARCHAR(30) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
