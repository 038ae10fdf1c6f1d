/*
 * Declares three callbacks, named for showing loading, hiding loading and refreshing UI.
 */
package com.elronix.crisis.listeners

interface BaseAdapterListener {
    fun onShowLoading()

    fun onHideLoading()

    fun onRefreshUI()
}
