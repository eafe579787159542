/*
 * Selects whether onSubmit validates and sends a password or an SMS code.
 */
package com.welderio.meetingrecorder.feature.auth

enum class LoginMode {
    PASSWORD,
    SMS,
}
