/*
 * Runs SQL for the engine store on the platform SQLite engine, through one helper that opens a
 * single writable database file. The open factory builds the helper, and the first database access
 * makes the helper create, configure and check the schema. Statements, inserts and queries bind
 * positional arguments with typed binders, and query rows come back as column-name maps.
 * Transactions commit only when their block returns.
 */
package com.allelor.capture.store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import android.database.sqlite.SQLiteStatement
import com.allelor.engine.store.Schema
import java.io.File

/** A [SqlSession] backed by the SDK SQLite engine. */
class AndroidSqliteSession private constructor(
  private val helper: SQLiteOpenHelper,
) : SqlSession {
  companion object {
    /**
     * Creates the parent folder first, because SQLite will not create missing folders; the helper
     * keeps the application context.
     */
    fun open(context: Context, file: File = EngineStore.databaseFile(context)): AndroidSqliteSession {
      file.parentFile?.mkdirs()
      return AndroidSqliteSession(EngineDatabaseHelper(context.applicationContext, file))
    }
  }

  private val lock = Any()
  /**
   * Each access takes the lock and asks the helper for the writable database, so opening and
   * schema checks happen once, under the lock.
   */
  private val database get() = synchronized(lock) { helper.writableDatabase }

  override fun exec(sql: String) = database.execSQL(sql)

  /**
   * Returns the number of rows changed by an UPDATE or DELETE.
   */
  override fun execute(sql: String, args: List<Any?>): Int =
    database.compileStatement(sql).use { statement ->
      statement.bindAll(args)
      statement.executeUpdateDelete()
    }

  /**
   * Arguments are bound in the cursor factory rather than as selection strings, so numbers and
   * blobs keep their SQL types.
   */
  override fun query(sql: String, args: List<Any?>): List<SqlRow> =
    database.rawQueryWithFactory(
      SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
        query.bindAll(args)
        SQLiteCursor(driver, editTable, query)
      },
      sql, null, null,
    ).use { cursor ->
      buildList(cursor.count) {
        while (cursor.moveToNext()) add(cursor.rowOf())
      }
    }

  override fun insert(sql: String, args: List<Any?>): Long =
    database.compileStatement(sql).use { statement ->
      statement.bindAll(args)
      statement.executeInsert()
    }

  /**
   * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back.
   */
  override fun <T> transaction(block: () -> T): T {
    val db = database
    db.beginTransaction()
    return try {
      block().also { db.setTransactionSuccessful() }
    } finally {
      db.endTransaction()
    }
  }

  override fun close() {
    synchronized(lock) {
      // Errors raised by close are discarded.
      runCatching { helper.close() }
    }
  }

  /**
   * Integers come back as Long and floats as Double, whatever the declared column type.
   */
  private fun Cursor.rowOf(): SqlRow = SqlRow(buildMap<String, Any?>(columnCount) {
    for (index in 0 until columnCount) {
      put(
        getColumnName(index),
        when (getType(index)) {
          Cursor.FIELD_TYPE_NULL -> null
          Cursor.FIELD_TYPE_INTEGER -> getLong(index)
          Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
          Cursor.FIELD_TYPE_BLOB -> getBlob(index)
          else -> getString(index)
        },
      )
    }
  })

  /**
   * SQLite positions start at 1. Int and Boolean values are bound as Long, with true as 1 and
   * false as 0. Unknown types are bound by toString.
   */
  private fun SQLiteProgram.bindAll(args: List<Any?>) = args.forEachIndexed { i, value ->
    val position = i + 1
    when (value) {
      null -> bindNull(position)
      is Long -> bindLong(position, value)
      is Int -> bindLong(position, value.toLong())
      is Boolean -> bindLong(position, if (value) 1L else 0L)
      is Float -> bindDouble(position, value.toDouble())
      is Double -> bindDouble(position, value)
      is ByteArray -> bindBlob(position, value)
      else -> bindString(position, value.toString())
    }
  }

  /**
   * Version stays 1, and the upgrade and downgrade hooks only re-run the schema check.
   */
  private class EngineDatabaseHelper(context: Context, file: File)
    : SQLiteOpenHelper(context, file.absolutePath, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = ensureSchema(db)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
      ensureSchema(db)

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
      ensureSchema(db)

    override fun onConfigure(db: SQLiteDatabase) {
      super.onConfigure(db)
      // Foreign key enforcement is set per connection, so it goes in onConfigure before any
      // statement runs.
      db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onOpen(db: SQLiteDatabase) {
      super.onOpen(db)
      // The schema check runs on every open, so each Schema.ALL statement must tolerate running
      // again on an existing database.
      ensureSchema(db)
    }

    private fun ensureSchema(db: SQLiteDatabase) {
      Schema.ALL.forEach(db::execSQL)
      ensureFeedbackMetaColumn(db)
      // The meta version rows are overwritten on every open.
      db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES('schema_version', '1')")
      db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES('engine_version', '1.0.0')")
    }

    private fun ensureFeedbackMetaColumn(db: SQLiteDatabase) {
      val exists = db.rawQuery("PRAGMA table_info(ml_feedback)", null).use { cursor ->
        val name = cursor.getColumnIndex("name")
        var found = false
        // If table_info returns no name column, the loop never runs and found stays false.
        while (name >= 0 && cursor.moveToNext()) if (cursor.getString(name) == "meta_json") found = true
        found
      }
      // This step comes after Schema.ALL, so ml_feedback exists and older files gain meta_json
      // once.
      if (!exists) db.execSQL("ALTER TABLE ml_feedback ADD COLUMN meta_json TEXT")
    }
  }
}
