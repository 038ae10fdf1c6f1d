/*
 * Firestore fills these by name; a missing field stays null.
 */
package com.elronix.crisis.models

/**
 * A document of the "companies" collection; only the fields the app reads.
 */
class Company {
    var logo: String? = null
    var vaccineTracking: Boolean? = null
}
