/*
 * Declares the session, login, snapshot, action, ticket and capture calls the app makes against
 * the field service. Every call except logout returns the reply as a JSON object.
 */
package ca.daldalio.tmc

import java.io.File

import org.json.JSONObject

interface FieldGateway {
  fun session(): JSONObject
  fun login(login: String, password: String): JSONObject
  fun logout()
  fun snapshot(): JSONObject
  fun action(path: String, payload: JSONObject = JSONObject()): JSONObject
  fun ticket(projectId: String, taskId: String): JSONObject
  fun capture(capture: JSONObject, file: File?): JSONObject
}
