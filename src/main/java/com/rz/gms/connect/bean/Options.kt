/*
 * Carries an optional EnvConfig, so environment settings may be absent entirely.
 */
package com.rz.gms.connect.bean

data class Options(var envConfig: EnvConfig? = null)
