package com.elronix.crisis.extensions

import android.text.TextUtils
import android.util.Patterns

fun String.isNumber(): Boolean {
    // An optional minus, then digits, then an optional fraction: "-3.5" matches, but ".5" and
    // "1e3" do not.
    val regex = "-?\\d+(\\.\\d+)?".toRegex()
    return this.matches(regex)
}

fun String.isEmailValid(): Boolean {
    return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String.isPhoneValid(): Boolean {
    // Ten characters or fewer is rejected before the pattern check.
    return if ((this.trim() == "") || this.length <= 10) {
        false
    } else {
        Patterns.PHONE.matcher(this).matches()
    }
}

fun String?.toValidFilenameString(): String? {
    if (this != null) {
        // A dot is put back before the extension text at the end: "a b.pdf" becomes "a bpdf" and
        // then "a b.pdf".
        val ext = if (this.contains(".")) this.split(".")[this.split(".").size-1] else null
        var result = this.replace(Regex("[^A-Za-z0-9 :_-]"), "")
        ext?.let { if (result.endsWith(ext)) result = result.removeSuffix(ext) + ".$ext" }
        // Returns null when nothing usable is left.
        if (result.isBlank()) return null
        return result
    }
    return null
}
