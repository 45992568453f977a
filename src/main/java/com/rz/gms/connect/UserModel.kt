/*
 * Connect writes both flags; @Volatile makes each write visible to threads that poll them.
 */
package com.rz.gms.connect

/**
 * The login state shared by a client and its channels.
 */
class UserModel {
    @Volatile
    var isLogin = false

    /**
     * True from a drop of a logged-in connection until it is connected again.
     */
    @Volatile
    var isLoginDisconnect = false
}
