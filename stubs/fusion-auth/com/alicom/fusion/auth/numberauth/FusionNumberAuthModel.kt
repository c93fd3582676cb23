// Stand-in for the carrier one-click sign-in SDK (see AlicomFusionBusiness): the look of the
// number sign-in page, which the app sets through the builder.
package com.alicom.fusion.auth.numberauth

import android.graphics.drawable.Drawable

class FusionNumberAuthModel {
    val builder = Builder()
    internal var switchLogin: SwitchLogin? = null

    fun setSwitchLoginBack(back: SwitchLogin) {
        switchLogin = back
    }

    fun interface SwitchLogin {
        fun switchLogin()
    }

    /** The stand-in's page shows the texts, the privacy links and their state; it takes the rest and ignores it. */
    class Builder {
        internal var navText = ""
        internal var switchText = ""
        internal var loginText = ""
        internal val privacy = mutableListOf<Pair<String, String>>()
        internal var privacyAccepted = false
        internal var packageName = ""

        fun setNavText(text: String) = apply { navText = text }
        fun setSwitchAccText(text: String) = apply { switchText = text }
        fun setLogBtnText(text: String) = apply { loginText = text }
        fun setAppPrivacyOne(name: String, url: String) = apply { privacy += name to url }
        fun setAppPrivacyTwo(name: String, url: String) = apply { privacy += name to url }
        fun setAppPrivacyThree(name: String, url: String) = apply { privacy += name to url }
        fun setPrivacyState(accepted: Boolean) = apply { privacyAccepted = accepted }
        fun setPackageName(name: String) = apply { packageName = name }

        fun setNavColor(color: Int) = this
        fun setNavTextColor(color: Int) = this
        fun setStatusBarColor(color: Int) = this
        fun setStatusBarUIFlag(flag: Int) = this
        fun setPageBackgroundDrawable(drawable: Drawable) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setNumberColor(color: Int) = this
        fun setNumberSizeDp(size: Int) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setSloganHidden(hidden: Boolean) = this
        fun setSloganTextColor(color: Int) = this
        fun setSloganTextSizeDp(size: Int) = this
        fun setSloganOffsetY(offset: Int) = this
        fun setSwitchAccTextColor(color: Int) = this
        fun setSwitchOffsetY(offset: Int) = this
        fun setLogBtnTextColor(color: Int) = this
        fun setLogBtnTextSizeDp(size: Int) = this
        fun setLogBtnBackgroundDrawable(drawable: Drawable) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnMarginLeftAndRight(margin: Int) = this
        fun setLogBtnOffsetY_B(offset: Int) = this
        fun setPrivacyOffsetY_B(offset: Int) = this
        fun setPrivacyMargin(margin: Int) = this
        fun setPrivacyTextSizeDp(size: Int) = this
        fun setAppPrivacyColor(text: Int, link: Int) = this
    }
}
