// Stand-in for the SDK framework's flavor check.
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor() = System.getProperty("app.flavor") == "i18n"
