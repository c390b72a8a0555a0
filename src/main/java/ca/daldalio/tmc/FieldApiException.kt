/*
 * Carries an HTTP status and optional next path alongside an error message.
 */
package ca.daldalio.tmc

class FieldApiException(val status: Int, message: String, val nextPath: String = "") : Exception(message)
