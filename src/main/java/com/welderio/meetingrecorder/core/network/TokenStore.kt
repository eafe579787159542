/*
 * Persists an auth token and its absolute expiry time in a Preferences DataStore named "auth", and
 * exposes them as a Flow of AuthState. save turns a lifetime given in seconds into an
 * epoch-millisecond deadline, clear removes both keys, and current reads one snapshot of the flow.
 */
package com.welderio.meetingrecorder.core.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.authDataStore by preferencesDataStore(name = "auth")

class TokenStore(private val context: Context) {
    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val EXPIRES_AT = longPreferencesKey("expires_at_epoch_ms")
    }

    // A missing expiry key maps to 0L, so a state with no saved deadline reports an expiry at the
    // epoch.
    val state: Flow<AuthState> = context.authDataStore.data.map { prefs ->
        AuthState(
            token = prefs[Keys.TOKEN],
            expiresAtEpochMs = prefs[Keys.EXPIRES_AT] ?: 0L,
        )
    }

    // Suspends until the DataStore emits its first value, returns that value and stops collecting.
    suspend fun current(): AuthState = state.first()

    suspend fun save(token: String, expiresInSeconds: Long) {
        context.authDataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            // For example, expiresInSeconds = 3600 stores now + 3,600,000 ms.
            prefs[Keys.EXPIRES_AT] = System.currentTimeMillis() + expiresInSeconds * 1000
        }
    }

    suspend fun clear() {
        context.authDataStore.edit { prefs ->
            prefs.remove(Keys.TOKEN)
            prefs.remove(Keys.EXPIRES_AT)
        }
    }
}
