/*
 * Home screen states, listed in the order HomeLogic.status checks them.
 */
package app.veltanor.car.core

internal enum class HomeStatus { NO_PROVIDER, AUTH_EXPIRED, DEVICE_OFFLINE, STALE, OK_NO_ALERTS,
    OK_WITH_ALERTS }
