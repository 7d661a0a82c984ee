/*
 * Fixed package name, engine version and schema version constants.
 */
package com.allelor.engine

object EngineInfo {
    const val PACKAGE_NAME = "com.allelor"
    const val VERSION = "1.0.0"
    const val SCHEMA_VERSION = 1
}
