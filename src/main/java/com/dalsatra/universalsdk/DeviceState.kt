package com.dalsatra.universalsdk

/**
 * The operational state of a device. Commands run only while it is [IDLE].
 */
enum class DeviceState {
    DISCONNECTED,
    BUSY_CONNECTING,
    BUSY_DISCOVERING,
    BUSY_SUBSCRIBING,
    BUSY_DATA_TRANSFER,
    BUSY_RUNNING_COMMAND,
    IDLE,
}
