-- The approval workflow's tables; the columns are CommonUtil.toSnakeCase of the entity fields
CREATE TABLE IF NOT EXISTS fz_workflow (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    definition VARCHAR(1000) NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS fz_workflow_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_table VARCHAR(100),
    task_id BIGINT,
    task_name VARCHAR(255),
    task_type VARCHAR(100),
    task_seq VARCHAR(64),
    fz_workflow_id BIGINT,
    fz_workflow_name VARCHAR(255),
    creater_id BIGINT,
    creater_name VARCHAR(100),
    gmt_create DATETIME,
    gmt_modify DATETIME,
    progress INT,
    status VARCHAR(20),
    fr_member_name VARCHAR(100)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS fz_workflow_data_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    task_seq VARCHAR(64),
    agree_or_not INT,
    comments VARCHAR(1000),
    gmt_create DATETIME,
    creater_id BIGINT,
    creater_name VARCHAR(100)
) DEFAULT CHARSET = utf8mb4;
