/*
 * Contract for a bound service's API: a message handler and a client socket.
 */
package norrario.procutterrd.procuttercommon.connector

import android.os.Handler

import java.net.Socket

interface ServiceApiConnector {
    fun serviceHandler(): Handler?
    fun client(): Socket?
}
