package com.allelor.capture.store

/** 一次维护运行的结果摘要。 */
data class MaintenanceResult(val deletedRecords: Int, val deletedQueueRows: Int, val remainingRecords: Int)
