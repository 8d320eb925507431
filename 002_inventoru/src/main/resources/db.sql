-- Tables of the inventoru plug-in.

CREATE TABLE IF NOT EXISTS inventoru_item_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0,
  use_parent_props TINYINT(1) NOT NULL DEFAULT 0,
  data TEXT NOT NULL,
  config TEXT NOT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_store_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0,
  use_parent_props TINYINT(1) NOT NULL DEFAULT 0,
  data TEXT NOT NULL,
  config TEXT NOT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_equip_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0,
  use_parent_props TINYINT(1) NOT NULL DEFAULT 0,
  data TEXT NOT NULL,
  config TEXT NOT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_manufacturer_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0,
  use_parent_props TINYINT(1) NOT NULL DEFAULT 0,
  data TEXT NOT NULL,
  config TEXT NOT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_model_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0,
  use_parent_props TINYINT(1) NOT NULL DEFAULT 0,
  data TEXT NOT NULL,
  config TEXT NOT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_device_type (
  id INT NOT NULL AUTO_INCREMENT,
  manufacturer_id INT NOT NULL DEFAULT 0,
  model VARCHAR(255) NULL,
  device_class VARCHAR(64) NULL,
  part_number VARCHAR(128) NULL,
  u_height INT NOT NULL DEFAULT 0,
  notes TEXT NULL,
  vendor_attrs TEXT NULL,
  component_template TEXT NULL,
  model_type_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
