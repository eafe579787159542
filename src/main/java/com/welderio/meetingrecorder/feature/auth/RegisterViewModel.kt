/*
 * Drives a phone-number sign-up screen by keeping one immutable RegisterUiState in a
 * MutableStateFlow that the UI observes and updates through the change handlers. Each input
 * handler cleans its field as it arrives, so the send and submit actions only need length checks.
 * Sending a code starts a countdown coroutine that blocks further sends until it reaches zero.
 * Submitting validates locally, calls the register endpoint through container.call and, on
 * success, saves the token before refreshing config. Failures from either call become errorText
 * taken from ApiFailure or NetworkFailure.
 */
package com.welderio.meetingrecorder.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.models.RegisterRequest
import com.welderio.meetingrecorder.core.models.SmsSendRequest
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 注册流程：
 *   1. 发送短信验证码（purpose=register）
 *   2. 提交 phone/code/password/nickname
 * 注册成功后保存 token 与有效期，然后刷新用户配置。
 */
class RegisterViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state
    /**
     * Holds the only countdown loop that may be running, so startCountdown can find it and cancel
     * it.
     */
    private var countdownJob: Job? = null

    /**
     * Non-digits are removed before truncation, so "138-0013-8000" keeps all 11 digits.
     */
    fun onPhoneChange(v: String) { _state.update { it.copy(phone = v.filter(Char::isDigit).take(11)) } }
    fun onCodeChange(v: String) { _state.update { it.copy(code = v.filter(Char::isDigit).take(6)) } }
    fun onPasswordChange(v: String) { _state.update { it.copy(password = v) } }
    /**
     * Nickname is capped at 50 characters; a blank one is sent as null on submit.
     */
    fun onNicknameChange(v: String) { _state.update { it.copy(nickname = v.take(50)) } }
    fun clearError() { _state.update { it.copy(errorText = null) } }

    fun onSendCode() {
        val s = _state.value
        // While a countdown is running, a tap is ignored without setting any error.
        if (s.countdownSeconds > 0) return
        if (s.phone.length != 11) {
            _state.update { it.copy(errorText = "请输入正确的 11 位手机号") }
            return
        }
        viewModelScope.launch {
            // Uses the snapshot s taken before launch, so editing the phone field while the
            // request runs does not change the number sent.
            val r = container.call { container.api.smsSend(SmsSendRequest(s.phone, "register")) }
            when (r) {
                is ApiResult.Ok -> {
                    startCountdown(r.data.canResendAfterSeconds)
                    // A non-null mockCode is put into the hint text, which replaces the plain sent
                    // message.
                    val mockCode = r.data.mockCode
                    val msg = if (mockCode == null) "验证码已发送，请查收短信"
                              else "验证码已发送（本地环境验证码：$mockCode）"
                    _state.update { it.copy(smsSendHint = msg, errorText = null) }
                }
                is ApiResult.Err -> _state.update {
                    // A failure that is neither ApiFailure nor NetworkFailure falls back to the
                    // generic send-failed text.
                    it.copy(errorText = (r.failure as? ApiFailure)?.displayText
                        ?: (r.failure as? NetworkFailure)?.displayText ?: "发送失败")
                }
            }
        }
    }

    fun onSubmit() {
        val s = _state.value
        // submitting is set before the coroutine launches, so a second tap arrives here and is
        // dropped instead of sending a duplicate register request.
        if (s.submitting) return
        if (s.phone.length != 11)         { fail("请输入正确的 11 位手机号"); return }
        if (s.code.length != 6)           { fail("请输入 6 位短信验证码"); return }
        if (!isValidPassword(s.password)) { fail("密码需 8-32 位且包含字母和数字"); return }
        _state.update { it.copy(submitting = true, errorText = null) }
        viewModelScope.launch {
            val r = container.call {
                container.api.register(
                    RegisterRequest(s.phone, s.code, s.password, s.nickname.takeIf { it.isNotBlank() }))
            }
            when (r) {
                is ApiResult.Ok -> {
                    // `success` is set only after the token is saved and the config refresh
                    // returns.
                    container.tokenStore.save(r.data.token, r.data.expiresInSeconds)
                    // 注册成功后立即刷新用户配置
                    container.refreshConfig()
                    _state.update { it.copy(submitting = false, success = true) }
                }
                is ApiResult.Err -> _state.update {
                    // Whatever the failure type, submitting is cleared here so the user can retry.
                    it.copy(submitting = false,
                            errorText = when (val f = r.failure) {
                                is ApiFailure -> f.displayText
                                is NetworkFailure -> f.displayText
                                else -> "未知错误"
                            })
                }
            }
        }
    }

    private fun fail(text: String) {
        _state.update { it.copy(errorText = text) }
    }

    private fun startCountdown(seconds: Int) {
        // A value of zero or below still gives a one-second countdown, e.g. 0 becomes 1, so the
        // resend button is always locked at least briefly.
        // Cancelling the old job stops two loops from each taking a second off the same counter.
        countdownJob?.cancel()
        _state.update { it.copy(countdownSeconds = seconds.coerceAtLeast(1)) }
        countdownJob = viewModelScope.launch {
            // The loop reads the shared state on every tick and stops once the counter reaches 0.
            while (_state.value.countdownSeconds > 0) {
                delay(1_000)
                _state.update { it.copy(countdownSeconds = (it.countdownSeconds - 1).coerceAtLeast(0)) }
            }
        }
    }

    /** 8-32 位 + 字母 + 数字。 */
    private fun isValidPassword(p: String): Boolean {
        // Length is counted in Chars, so "abc12345" (8) passes while "abcdefgh" fails for lack of
        // a digit.
        if (p.length !in 8..32) return false
        var hasDigit = false; var hasLetter = false
        // isLetter also accepts non-Latin letters, so Chinese characters satisfy the letter rule.
        for (c in p) { if (c.isDigit()) hasDigit = true; if (c.isLetter()) hasLetter = true }
        return hasDigit && hasLetter
    }
}
