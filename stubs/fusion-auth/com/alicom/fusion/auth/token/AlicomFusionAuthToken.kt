// Stand-in for the carrier one-click sign-in SDK (see AlicomFusionBusiness): the auth token that the app's backend hands out.
package com.alicom.fusion.auth.token

class AlicomFusionAuthToken {
    internal var token = ""

    fun setAuthToken(token: String) {
        this.token = token
    }
}
