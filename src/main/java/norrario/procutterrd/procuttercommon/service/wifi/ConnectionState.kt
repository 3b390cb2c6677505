/*
 * Connection states that are recorded and sent to the service handler.
 */
package norrario.procutterrd.procuttercommon.service.wifi

enum class ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
