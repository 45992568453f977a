/*
 * Holds optional API and log server addresses; either may be null.
 */
package com.rz.gms.connect.bean

data class EnvConfig(var apiServer: String? = null,var logServer:String? = null)
