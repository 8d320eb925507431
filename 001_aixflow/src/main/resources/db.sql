-- Tables of the aixflow plug-in.
CREATE TABLE IF NOT EXISTS aixflow_results (
  id INT NOT NULL AUTO_INCREMENT,
  filename VARCHAR(255) NULL,
  analysis_id VARCHAR(255) NOT NULL,
  status VARCHAR(32) NULL,
  progress INT NOT NULL DEFAULT 0,
  text LONGTEXT NULL,
  duration_sec VARCHAR(32) NULL,
  api_filename VARCHAR(255) NULL,
  sentiment_overall VARCHAR(64) NULL,
  keywords TEXT NULL,
  summary TEXT NULL,
  raw_response LONGTEXT NULL,
  diarization_status VARCHAR(32) NULL,
  diarization_result LONGTEXT NULL,
  diarization_raw_response LONGTEXT NULL,
  created DATETIME NULL,
  updated DATETIME NULL,
  PRIMARY KEY (id),
  UNIQUE KEY analysis_id (analysis_id),
  KEY filename (filename)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aixflow_file_data (
  id INT NOT NULL AUTO_INCREMENT,
  file_data_id INT NOT NULL,
  filename VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  KEY file_data_id (file_data_id),
  KEY filename (filename)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS file_aixflow_tasks (
  id INT NOT NULL AUTO_INCREMENT,
  file_id INT NOT NULL DEFAULT 0,
  task_id VARCHAR(255) NULL,
  analysis_id VARCHAR(255) NULL,
  status VARCHAR(32) NULL,
  retry_count INT NOT NULL DEFAULT 0,
  create_dt DATETIME NULL,
  update_dt DATETIME NULL,
  result LONGTEXT NULL,
  error_message TEXT NULL,
  PRIMARY KEY (id),
  KEY task_id (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
