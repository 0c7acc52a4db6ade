@file:JvmName("StartLogoKt")

package com.branotra.smartcontrollerapp

import android.os.Bundle

/**
 * Use this factory method to create a new instance of
 * this fragment.
 */
fun StartLogo.createInstance(): StartLogo{
    // Ignores the receiver and returns a new StartLogo with empty arguments.
    val fg = StartLogo()
    val args = Bundle()
    fg.arguments = args
    return fg
}
