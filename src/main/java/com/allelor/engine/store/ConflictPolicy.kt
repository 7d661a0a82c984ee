/*
 * Chooses how ImportService treats an imported rule whose id already exists.
 */
package com.allelor.engine.store

enum class ConflictPolicy { OVERWRITE, SKIP, KEEP_BOTH }
