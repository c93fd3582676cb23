/*
 * Compares two AppInfo entries by name with the supplied Collator, so sorting follows that
 * collator's rules.
 */
package com.ld.sqysj

import com.ld.sqysj.CloudDiskActivity.AppInfo

import java.text.Collator

internal class AppInfoNameOrder internal constructor(private val collator: Collator) :
    Function2<AppInfo, AppInfo, Int> {
    override fun invoke(first: AppInfo, second: AppInfo): Int {
        return collator.compare(first.name, second.name)
    }
}
