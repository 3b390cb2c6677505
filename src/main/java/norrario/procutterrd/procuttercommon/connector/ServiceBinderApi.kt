/*
 * Binder contract that hands out the service's connector once it is bound.
 */
package norrario.procutterrd.procuttercommon.connector

interface ServiceBinderApi<T : ServiceApiConnector?> {
    fun getApi(): T
}
