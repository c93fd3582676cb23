/*
 * Immutable four-field value record; data class supplies equals, hashCode, copy and toString.
 */
package com.ld.sqysj.manager

data class UpdateInfo(val version_num:String,val download_link:String,val force_update:Boolean,val up_date_content:String)
