/*
 * An exception that carries an integer status alongside its message.
 */
package com.solletec.companion.net

class ApiException(val status: Int, message: String) : Exception(message)
