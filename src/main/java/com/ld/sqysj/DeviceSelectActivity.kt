package com.ld.sqysj

/**
 * Picks the devices that activation codes renew: the transfer screen's picker, which answers
 * RESULT_OK with "selected_devices", the devices in the order picked.
 */
class DeviceSelectActivity : DeviceTransferSelectActivity() {
    override val emptySelectionMessage = "请选择要续费的设备"
}
