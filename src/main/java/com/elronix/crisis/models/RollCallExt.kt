/*
 * Summarises a roll call's responses by counting the users whose status matches a colour, and
 * formats its name with a drill marker. Users without a "status" key are skipped by every count,
 * and a null users map gives zero.
 */
package com.elronix.crisis.models

fun RollCall.getTotalStatusGreenCount(): Int {

    var count = 0

    users?.let { map ->
        for (user in map) {
            if (!user.value.containsKey("status")) continue

            if (user.value["status"] == "green")
                count++
        }
    }

    return count
}

fun RollCall.getTotalStatusYellowCount(): Int {

    var count = 0

    users?.let { map ->
        for (user in map) {
            if (!user.value.containsKey("status")) continue

            if (user.value["status"] == "yellow")
                count++
        }
    }

    return count
}


fun RollCall.getTotalStatusRedCount(): Int {

    var count = 0

    users?.let { map ->
        for (user in map) {
            if (!user.value.containsKey("status")) continue

            if (user.value["status"] == "red")
                count++
        }
    }

    return count
}

fun RollCall.getTotalStatusBlackCount(): Int {

    var count = 0

    users?.let { map ->
        for (user in map) {
            if (!user.value.containsKey("status")) continue

            // Blank statuses also count as black, so "" or "  " land here. A "status" key holding
            // null becomes "null" and is counted by no colour.
            if (user.value["status"] == "black" || user.value["status"].toString().isBlank())
                count++
        }
    }

    return count
}

/**
 * A null name prints as "null". For example, name "Fire" with isDrill true gives "Fire (Drill)".
 */
fun RollCall.getDisplayName(): String {
    return if (isDrill)
        "$name (Drill)"
    else
        "$name"
}

/**
 * The getter gets a different JVM name so it does not clash with getDisplayName on the JVM.
 */
@get:JvmName("displayNameProperty") val RollCall.displayName: String get() = getDisplayName()
