// Stand-in for SafeDK (ad-SDK monitor, not served): there is nothing to monitor here.
package com.safedk.android.internal

import android.content.Context

object DexBridge {
    @JvmStatic
    fun appClassOnCreateBefore(context: Context) {}
}
