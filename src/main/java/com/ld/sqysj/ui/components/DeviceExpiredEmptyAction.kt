/*
 * A stateless singleton whose invoke body is empty, for use as a do-nothing callback.
 */
package com.ld.sqysj.ui.components

/**
 * 空函数对象
 */
internal object DeviceExpiredEmptyAction : () -> Unit {
    override fun invoke() {}
}
