/*
 * Renders the exit button's white 16sp label, reading the shared countdown state so that the text
 * changes as the count changes.
 */
package com.ld.sqysj.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class DeviceExpiredButtonLabel(private val countdown: MutableState<Int>) {
    @Composable
    fun RowScope.Label() {
        // A positive count, such as 5, appends the seconds left; zero or below shows plain exit
        // text.
        Text(
            text = if (countdown.value > 0) "退出(${countdown.value}s后自动退出)" else "退出",
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
