/*
 * Outcome passed to the connect callbacks: success, rejected credentials or error.
 */
package norrario.procutterrd.procuttercommon.service.wifi

enum class ConnectionResult {
    SUCCESS,
    WRONG_CREDENTIALS,
    ERROR
}
