// Stand-in for the SDK's region check.
package com.bytedance.ttgame.sdk.module.utils

import java.util.Locale

object I18nUtils {

    fun isAmerica() = Locale.getDefault().country == "US"
}
