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

CREATE TABLE IF NOT EXISTS inventoru_item (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  characteristic TEXT NULL,
  unit VARCHAR(32) NULL,
  item_type_id INT NOT NULL DEFAULT 0,
  created_at DATETIME NULL,
  updated_at DATETIME NULL,
  created_by INT NOT NULL DEFAULT 0,
  deleted_at DATETIME NULL DEFAULT NULL,
  deleted_by INT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_store (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  user_id INT NOT NULL DEFAULT 0,
  store_type_id INT NOT NULL DEFAULT 0,
  status_id INT NOT NULL DEFAULT 0,
  edit_group_id INT NOT NULL DEFAULT 0,
  created_at DATETIME NULL,
  created_by INT NOT NULL DEFAULT 0,
  deleted_at DATETIME NULL DEFAULT NULL,
  deleted_by INT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_store_status (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  color VARCHAR(32) NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_store_access (
  id INT NOT NULL AUTO_INCREMENT,
  store_id INT NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  group_id INT NOT NULL DEFAULT 0,
  date_from DATE NOT NULL,
  date_to DATE NULL DEFAULT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uq_store_access (store_id, user_id, group_id, date_from)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_balance (
  store_id INT NOT NULL,
  item_id INT NOT NULL,
  quantity DECIMAL(15,3) NOT NULL DEFAULT 0,
  reserved DECIMAL(15,3) NOT NULL DEFAULT 0,
  PRIMARY KEY (store_id, item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_movement (
  id BIGINT NOT NULL AUTO_INCREMENT,
  type VARCHAR(16) NOT NULL,
  item_id INT NOT NULL DEFAULT 0,
  store_id INT NOT NULL DEFAULT 0,
  quantity DECIMAL(15,3) NOT NULL DEFAULT 0,
  process_id INT NOT NULL DEFAULT 0,
  user_id INT NOT NULL DEFAULT 0,
  dt DATETIME NOT NULL,
  serial_number VARCHAR(255) NULL DEFAULT '',
  comment TEXT NULL,
  ext_ref VARCHAR(64) NULL DEFAULT '',
  ref_movement_id BIGINT NULL DEFAULT NULL,
  related_store_id INT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_device (
  id INT NOT NULL AUTO_INCREMENT,
  equip_type_id INT NOT NULL DEFAULT 0,
  item_id INT NOT NULL DEFAULT 0,
  store_id INT NOT NULL DEFAULT 0,
  device_type_id INT NOT NULL DEFAULT 0,
  name VARCHAR(255) NULL,
  serial_number VARCHAR(255) NULL,
  mac_address VARCHAR(64) NULL,
  asset_tag VARCHAR(64) NULL,
  sw_version VARCHAR(64) NULL,
  ip VARCHAR(64) NULL,
  login VARCHAR(255) NULL,
  password VARCHAR(255) NULL,
  snmp_community VARCHAR(255) NULL,
  parent_device_id INT NULL DEFAULT NULL,
  slot_position VARCHAR(64) NULL,
  uplink_port VARCHAR(64) NULL,
  replaces_device_id INT NULL DEFAULT NULL,
  decommission_reason TEXT NULL,
  vendor_attrs TEXT NULL,
  zabbix_host_id VARCHAR(64) NULL,
  status VARCHAR(32) NULL,
  created_at DATETIME NULL,
  updated_at DATETIME NULL DEFAULT NULL,
  created_by INT NOT NULL DEFAULT 0,
  updated_by INT NOT NULL DEFAULT 0,
  deleted_at DATETIME NULL DEFAULT NULL,
  deleted_by INT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_manufacturer (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  slug VARCHAR(255) NULL DEFAULT NULL,
  country VARCHAR(128) NULL,
  manufacturer_type_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  UNIQUE KEY uq_manufacturer_slug (slug)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_item_barcode (
  barcode VARCHAR(255) NOT NULL,
  item_id INT NOT NULL,
  PRIMARY KEY (barcode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_min_level (
  store_id INT NOT NULL,
  item_id INT NOT NULL,
  min_quantity DECIMAL(15,3) NOT NULL,
  PRIMARY KEY (store_id, item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_change_log (
  id INT NOT NULL AUTO_INCREMENT,
  object_type VARCHAR(32) NOT NULL,
  object_id INT NOT NULL,
  action VARCHAR(16) NOT NULL,
  pre_change TEXT NULL,
  post_change TEXT NULL,
  changed_by INT NOT NULL DEFAULT 0,
  changed_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  change_reason TEXT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_queue (
  id INT NOT NULL AUTO_INCREMENT,
  entity VARCHAR(16) NOT NULL DEFAULT 'store',
  title VARCHAR(255) NULL,
  config TEXT NULL,
  last_modify_user_id INT NOT NULL DEFAULT 0,
  last_modify_dt DATETIME NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_queue_user (
  queue_id INT NOT NULL,
  user_id INT NOT NULL,
  PRIMARY KEY (queue_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_queue_group (
  queue_id INT NOT NULL,
  group_id INT NOT NULL,
  PRIMARY KEY (queue_id, group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_connector (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NULL,
  api_url VARCHAR(1024) NULL,
  username VARCHAR(255) NULL,
  password VARCHAR(255) NULL,
  enabled TINYINT(1) NOT NULL DEFAULT 0,
  item_ext_id_param_id INT NOT NULL DEFAULT 0,
  store_ext_id_param_id INT NOT NULL DEFAULT 0,
  protocol VARCHAR(16) NULL,
  config TEXT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_engineer_warehouse (
  id INT NOT NULL AUTO_INCREMENT,
  instance_id INT NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  warehouse_id VARCHAR(255) NULL,
  warehouse_name VARCHAR(255) NULL,
  location_name VARCHAR(255) NULL,
  store_id INT NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_export_queue (
  id INT NOT NULL AUTO_INCREMENT,
  process_id INT NOT NULL,
  instance_id INT NOT NULL,
  warehouse_id VARCHAR(255) NULL,
  store_id INT NOT NULL,
  status VARCHAR(16) NOT NULL DEFAULT 'pending',
  attempts INT NOT NULL DEFAULT 0,
  last_error TEXT NULL DEFAULT NULL,
  created_at DATETIME NULL,
  updated_at DATETIME NULL DEFAULT NULL,
  confirmed_by INT NULL DEFAULT NULL,
  confirmed_at DATETIME NULL DEFAULT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uq_export_queue (process_id, instance_id, store_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_export_log (
  id BIGINT NOT NULL AUTO_INCREMENT,
  instance_id INT NOT NULL DEFAULT 0,
  process_id INT NOT NULL DEFAULT 0,
  queue_id INT NOT NULL DEFAULT 0,
  started_at DATETIME NULL,
  finished_at DATETIME NULL DEFAULT NULL,
  items_count INT NOT NULL DEFAULT 0,
  status VARCHAR(16) NULL,
  error_text TEXT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_import_log (
  id BIGINT NOT NULL AUTO_INCREMENT,
  instance_id INT NOT NULL DEFAULT 0,
  ew_id INT NOT NULL DEFAULT 0,
  started_at DATETIME NULL,
  finished_at DATETIME NULL DEFAULT NULL,
  items_synced INT NOT NULL DEFAULT 0,
  status VARCHAR(16) NULL,
  error_text TEXT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventoru_sync1c_import_pending (
  id INT NOT NULL AUTO_INCREMENT,
  instance_id INT NOT NULL,
  ew_id INT NOT NULL,
  store_id INT NOT NULL,
  item_id INT NOT NULL,
  serial VARCHAR(255) NOT NULL DEFAULT '',
  action VARCHAR(16) NOT NULL DEFAULT '',
  quantity DECIMAL(15,3) NOT NULL DEFAULT 0,
  status VARCHAR(16) NOT NULL DEFAULT 'pending',
  imported_at DATETIME NULL,
  applied_at DATETIME NULL DEFAULT NULL,
  applied_by INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  UNIQUE KEY uq_import_pending (ew_id, item_id, serial)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
