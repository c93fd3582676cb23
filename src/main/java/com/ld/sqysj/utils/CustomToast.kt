package com.ld.sqysj.utils

import android.content.Context
import android.widget.Toast

object CustomToast {
    fun showShort(context: Context, message: String?) = show(context, message, Toast.LENGTH_SHORT)

    fun showLong(context: Context, message: String?) = show(context, message, Toast.LENGTH_LONG)

    private fun show(context: Context, message: String?, duration: Int) =
        Toast.makeText(context.applicationContext, message, duration).show()
}
