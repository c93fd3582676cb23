// Stand-in for the carrier one-click sign-in SDK (see AlicomFusionBusiness): the event that its callbacks carry.
package com.alicom.fusion.auth.error

class AlicomFusionEvent(val errorCode: String?, val innerCode: String? = null)
