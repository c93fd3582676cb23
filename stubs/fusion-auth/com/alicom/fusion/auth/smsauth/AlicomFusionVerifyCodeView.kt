// Stand-in for the carrier one-click sign-in SDK (see AlicomFusionBusiness): the SMS-code view, which the stand-in never shows.
package com.alicom.fusion.auth.smsauth

class AlicomFusionVerifyCodeView
