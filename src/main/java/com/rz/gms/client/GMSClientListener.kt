/*
 * Connect.changeState calls this for every state change, before it writes the statistics log.
 */
package com.rz.gms.client

interface GMSClientListener {
    /**
     * state is one of Connect.CONNECTION_STATE_*, reason one of Connect.CONNECTION_CHANGE_REASON_*.
     */
    fun onConnectionStateChanged(state: Int, reason: Int)
}
