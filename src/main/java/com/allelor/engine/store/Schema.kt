/*
 * Holds the SQL that creates the store's tables and indexes at one schema version, plus one ALTER
 * statement that adds meta_json to ml_feedback. Every CREATE uses IF NOT EXISTS, so running ALL
 * again on an existing database does not fail, but it also leaves existing tables unchanged. ALL
 * runs DDL before INDEXES because each index needs its table to exist.
 */
package com.allelor.engine.store

/**
 * 单一数据库版本：建表语句与索引。
 */
internal object Schema {
    /**
     * The notification_records schema_version column defaults to the same value, 1.
     */
    const val VERSION = 1

    /**
     * notification_records uses AUTOINCREMENT, so its ids are not reused after deletion. Only
     * ml_feedback declares a foreign key. Its ON DELETE CASCADE takes effect in SQLite only when
     * foreign key support is on for the connection, and action_queue rows are never removed with
     * their record. The JSON list columns default to '[]' and restore_state defaults to 'NONE',
     * the same values RecordColumns writes.
     */
    val DDL: List<String> = listOf(
        // meta
        """CREATE TABLE IF NOT EXISTS meta (
  key TEXT PRIMARY KEY,
  value TEXT NOT NULL
)""",

        // rules
        """CREATE TABLE IF NOT EXISTS rules (
  id              INTEGER PRIMARY KEY,
  description     TEXT    NOT NULL,
  disable         INTEGER NOT NULL DEFAULT 0,
  priority        INTEGER NOT NULL DEFAULT 500,
  lastModifyTime  INTEGER NOT NULL,
  versionCode     INTEGER NOT NULL,
  json            TEXT    NOT NULL
)""",

        // excluded_apps：排除应用列表
        """CREATE TABLE IF NOT EXISTS excluded_apps (
  package_name TEXT    NOT NULL,
  user_id      INTEGER NOT NULL DEFAULT 0,
  created_at   INTEGER NOT NULL,
  PRIMARY KEY (package_name, user_id)
)""",

        // settings：应用设置持久化（键值）
        """CREATE TABLE IF NOT EXISTS settings (
  key TEXT PRIMARY KEY,
  value TEXT NOT NULL
)""",

        // notification_records
        """CREATE TABLE IF NOT EXISTS notification_records (
  id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  app_pkg            TEXT    NOT NULL,
  app_user           INTEGER NOT NULL DEFAULT 0,
  original_pkg       TEXT,
  original_user      INTEGER,
  key                TEXT    NOT NULL,
  channel            TEXT,
  title              TEXT,
  text               TEXT,
  sub_text           TEXT,
  big_text           TEXT,
  short_style        TEXT,
  text_truncated     INTEGER NOT NULL DEFAULT 0,
  post_time          INTEGER NOT NULL,
  update_timestamp   INTEGER NOT NULL,
  dismiss_time       INTEGER,
  type               INTEGER NOT NULL,
  dismiss_reason     INTEGER NOT NULL DEFAULT 0,
  update_times       INTEGER NOT NULL DEFAULT 0,
  filter_rule_ids    TEXT    NOT NULL DEFAULT '[]',
  is_ongoing         INTEGER NOT NULL DEFAULT 0,
  extra_json         TEXT,
  ranking_json       TEXT,
  ml_json            TEXT,
  executed_json      TEXT    NOT NULL DEFAULT '[]',
  suppressed_json    TEXT    NOT NULL DEFAULT '[]',
  throttled_json     TEXT    NOT NULL DEFAULT '[]',
  restore_state      TEXT    NOT NULL DEFAULT 'NONE',
  qa_decision        TEXT    NOT NULL,
  eval_ms            INTEGER NOT NULL,
  eval_latency_us    INTEGER,
  engine_version     TEXT    NOT NULL,
  schema_version     INTEGER NOT NULL DEFAULT 1
)""",

        // action_queue
        """CREATE TABLE IF NOT EXISTS action_queue (
  id            INTEGER PRIMARY KEY AUTOINCREMENT,
  record_id     INTEGER NOT NULL,
  notification_key TEXT NOT NULL,
  action_type   INTEGER NOT NULL,
  action_json   TEXT    NOT NULL,
  execute_at    INTEGER NOT NULL,
  state         TEXT    NOT NULL,
  attempts      INTEGER NOT NULL DEFAULT 0,
  created_at    INTEGER NOT NULL
)""",

        // ml_feedback：随对应记录级联删除
        """CREATE TABLE IF NOT EXISTS ml_feedback (
  id               INTEGER PRIMARY KEY AUTOINCREMENT,
  record_id        INTEGER NOT NULL,
  notification_key TEXT    NOT NULL,
  label            INTEGER NOT NULL,
  package_name     TEXT    NOT NULL,
  text_sha256      TEXT    NOT NULL,
  score            REAL    NOT NULL DEFAULT -1,
  model_version    INTEGER NOT NULL DEFAULT 0,
  created_at       INTEGER NOT NULL,
  meta_json        TEXT,
  FOREIGN KEY(record_id) REFERENCES notification_records(id) ON DELETE CASCADE
)""",
    )

    /**
     * Orders rules by disable, then by priority descending. Orders records by newest eval_ms
     * overall, per package or per decision. Orders queued actions by state, then execute_at, for
     * due lookups. idx_feedback_record is unique, so each record can have at most one feedback
     * row.
     */
    val INDEXES: List<String> = listOf(
        "CREATE INDEX IF NOT EXISTS idx_rules_enabled ON rules(disable, priority DESC)",
        "CREATE INDEX IF NOT EXISTS idx_rec_eval ON notification_records(eval_ms DESC)",
        "CREATE INDEX IF NOT EXISTS idx_rec_pkg ON notification_records(app_pkg, eval_ms DESC)",
        "CREATE INDEX IF NOT EXISTS idx_rec_pkg_post ON notification_records(app_pkg, post_time DESC)",
        "CREATE INDEX IF NOT EXISTS idx_rec_decision ON notification_records(qa_decision, eval_ms DESC)",
        "CREATE INDEX IF NOT EXISTS idx_queue_due ON action_queue(state, execute_at)",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_feedback_record ON ml_feedback(record_id)",
        "CREATE INDEX IF NOT EXISTS idx_feedback_label ON ml_feedback(label, created_at DESC)",
    )

    /**
     * Tables come first, then indexes.
     */
    val ALL: List<String> = DDL + INDEXES

    /** ml_feedback 的 meta_json 列 */
    const val FEEDBACK_META_COLUMN = "meta_json"
    /**
     * SQLite rejects this if the column already exists, so callers must check for
     * FEEDBACK_META_COLUMN before running it.
     */
    const val ADD_FEEDBACK_META_COLUMN = "ALTER TABLE ml_feedback ADD COLUMN meta_json TEXT"
}
