// Stand-in for the SDK framework's config.
package com.bytedance.ttgame.core

class SdkConfig(var appId: String = "", var packageName: String = "")
