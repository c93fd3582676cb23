// Stand-in for the carrier one-click sign-in SDK (see AlicomFusionBusiness): the upstream-SMS view, which the stand-in never shows.
package com.alicom.fusion.auth.upsms

class AlicomFusionUpSMSView
