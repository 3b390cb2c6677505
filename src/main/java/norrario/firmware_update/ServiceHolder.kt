/*
 * Process-wide single holder for the app's shared wifi service.
 */
package norrario.firmware_update

import norrario.procutterrd.procuttercommon.service.wifi.WifiServiceHolder

object ServiceHolder {
    val wifiServiceHolder = WifiServiceHolder<ServiceApi>()
}
