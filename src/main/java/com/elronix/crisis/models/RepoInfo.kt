/*
 * A mutable holder for one nullable item name, null until set.
 */
package com.elronix.crisis.models

class RepoInfo {
    var itemName: String? = null
}
