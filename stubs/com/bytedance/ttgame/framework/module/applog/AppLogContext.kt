// Stand-in for the SDK framework's app log; the host sets the device id.
package com.bytedance.ttgame.framework.module.applog

class AppLogContext private constructor() {

    @Volatile
    var serverDeviceId = ""

    companion object {
        private val instance = AppLogContext()

        fun getInstance() = instance
    }
}
