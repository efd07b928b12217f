/*
 * Names the two pipe materials as a fixed symbol and as a localized full name from string
 * resources, and combines both for the UI.
 */
package com.zenritro.rofrost.models

import android.content.Context
import com.zenritro.rofrost.R

enum class PipeMaterial {
    Cu,
    Fe;

    fun Name(): String {
        when (this) {
            Cu -> return "Cu"
            Fe -> return "Fe"
        }
    }

    /**
     * For Cu this is the localized copper string followed by " (Cu)".
     */
    fun NameForUI(context: Context): String {
        return FullName(context) + " (" + Name() + ")"
    }

    fun FullName(context: Context): String {
        when (this) {
            Cu -> return context.getString(R.string.copper)
            Fe -> return context.getString(R.string.iron)
        }
    }
}
