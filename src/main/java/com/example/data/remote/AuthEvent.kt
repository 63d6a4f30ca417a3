package com.example.data.remote

/** Auth events classification */
sealed interface AuthEvent {
    /**
     * One shared instance. The sealed parent keeps a when over AuthEvent exhaustive.
     */
    object SessionExpired : AuthEvent
}
