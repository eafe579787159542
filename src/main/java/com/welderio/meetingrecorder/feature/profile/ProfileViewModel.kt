/*
 * Holds the profile screen's state (signed-in user, membership, nickname draft, saving flag and
 * messages) and exposes it as a read-only StateFlow. Network calls go through container.call, and
 * failures are turned into display text by displayOf. An init collector reloads on points-changed
 * events. Editing runs startEdit, then onDraftNickname, then saveNickname or cancelEdit, and a
 * successful save replaces me and leaves edit mode.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welderio.meetingrecorder.core.models.UpdateMeRequest
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(ProfileUiState())
    /**
     * Callers only read state; every change goes through _state.update with a copy, so updates
     * from concurrent coroutines are applied atomically.
     */
    val state: StateFlow<ProfileUiState> = _state

    init {
        // Reload whenever points change elsewhere in the app.
        viewModelScope.launch { container.pointsChangedEvents.collect { reload() } }
    }

    fun reload() {
        // Profile and membership load concurrently, and either may finish first. A failed profile
        // load keeps the previous me and only sets errorText.
        viewModelScope.launch {
            when (val r = container.call { container.api.me() }) {
                is ApiResult.Ok -> _state.update { it.copy(me = r.data, errorText = null) }
                is ApiResult.Err -> _state.update { it.copy(errorText = displayOf(r.failure)) }
            }
        }
        viewModelScope.launch {
            // A failed membership request is ignored; membership keeps its previous value.
            val m = container.call { container.api.membership() }
            if (m is ApiResult.Ok) _state.update { it.copy(membership = m.data) }
        }
    }

    fun startEdit() {
        // Seeds the draft from the current nickname, or an empty string when me or its user is
        // null.
        _state.update { it.copy(editing = true, draftNickname = _state.value.me?.user?.nickname.orEmpty(), errorText = null) }
    }

    fun onDraftNickname(v: String) {
        // Cap input at 50 characters.
        _state.update { it.copy(draftNickname = v.take(50)) }
    }

    fun cancelEdit() {
        _state.update { it.copy(editing = false, errorText = null) }
    }

    fun saveNickname() {
        // The draft is trimmed before validation, so "  Ann  " is saved as "Ann". startEdit copies
        // the server nickname without the 50-character cap, so the length check can still fire.
        val v = _state.value.draftNickname.trim()
        if (v.isEmpty()) {
            _state.update { it.copy(errorText = "昵称不能为空") }
            return
        }
        if (v.length > 50) {
            _state.update { it.copy(errorText = "昵称最长 50 字") }
            return
        }
        // saving is set inside the coroutine. On failure, editing stays true, so the draft
        // survives for a retry.
        viewModelScope.launch {
            _state.update { it.copy(saving = true) }
            when (val r = container.call { container.api.updateMe(UpdateMeRequest(v)) }) {
                is ApiResult.Ok -> _state.update {
                    it.copy(me = r.data, editing = false, saving = false, infoText = "昵称已更新", errorText = null)
                }
                is ApiResult.Err -> _state.update {
                    it.copy(saving = false, errorText = displayOf(r.failure))
                }
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The token is cleared before onDone runs. Both happen in viewModelScope, so onDone is
            // skipped if the ViewModel is cleared first.
            container.tokenStore.clear()
            onDone()
        }
    }

    /**
     * Clears both message fields at once, whichever one is showing.
     */
    fun clearMessages() = _state.update { it.copy(errorText = null, infoText = null) }

    /**
     * Any failure that is neither an ApiFailure nor a NetworkFailure, including null, gets the
     * generic fallback text.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }
}
