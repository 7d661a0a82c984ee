package com.allelor.engine

/**
 * 规则校验失败。携带机器码（如 "E_REGEX_INVALID"），由 [RuleValidator] 在
 * 命中 Fail 条时抛出。
 */
class ValidationException(val errorCode: String) : Exception(errorCode)
