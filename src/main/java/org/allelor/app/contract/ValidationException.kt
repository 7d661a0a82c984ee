/*
 * Carries a string error code, which is also the exception message.
 */
package org.allelor.app.contract

class ValidationException(val errorCode: String) : Exception(errorCode)
