/*
 * Reports whether the app was built debuggable by testing the FLAG_DEBUGGABLE bit in its
 * application flags.
 */
package com.syvario.copi

import android.content.pm.ApplicationInfo
import androidx.activity.ComponentActivity

object BuildConfigFlags {
    fun debuggable(activity: ComponentActivity): Boolean =
        (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
