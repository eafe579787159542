/*
 * Drives the login screen through one StateFlow of AuthUiState, which input handlers and
 * viewModelScope coroutines update. Network calls go to container.api through container.call. A
 * captcha loads at construction, and its CaptchaData is kept so that onSubmit can pair its id with
 * the normalized input. onSendSms starts a resend countdown when it succeeds. onSubmit validates
 * by mode, and on success it saves the token, refreshes config and raises loginSuccess. Failures
 * from both paths go through handleFailure, which may clear the captcha input and reload the
 * image.
 */
package com.welderio.meetingrecorder.feature.auth

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.models.CaptchaAnswer
import com.welderio.meetingrecorder.core.models.CaptchaData
import com.welderio.meetingrecorder.core.models.PasswordLoginRequest
import com.welderio.meetingrecorder.core.models.SmsLoginRequest
import com.welderio.meetingrecorder.core.models.SmsSendRequest
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import com.welderio.meetingrecorder.core.policy.CaptchaPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Scene tag that loginSmsSendRequest attaches to every SMS send from this screen.
 */
fun loginSmsScene(): String = "login"

fun loginSmsSendRequest(phone: String): SmsSendRequest {
    return SmsSendRequest(phone, loginSmsScene())
}

/**
 * Passes phone and code through unchanged; onSubmit checks their lengths before calling this.
 */
fun loginSmsSubmitRequest(
    phone: String,
    code: String,
    captcha: CaptchaAnswer,
): SmsLoginRequest {
    return SmsLoginRequest(phone, code, captcha)
}

/**
 * 登录页 ViewModel：图形验证码 / 密码登录 / 短信登录 / 重发倒计时 / 提交。
 */
class AuthViewModel(internal val container: AppContainer) : ViewModel() {

    /**
     * Private and mutable; the UI only sees the read-only state view below.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state

    /**
     * Last captcha that loaded successfully; its captchaId is sent with each login and stays null
     * until the first load succeeds.
     */
    private var captchaData: CaptchaData? = null
    /**
     * Held so that startCountdown can cancel the previous ticker and keep only one loop
     * decrementing.
     */
    private var countdownJob: Job? = null

    init {
        loadCaptcha()
    }

    /**
     * Only the mode and error change, so typed phone, password and codes survive a switch.
     */
    fun onModeChange(mode: LoginMode) = _state.update {
        it.copy(mode = mode, errorText = null)
    }

    /**
     * Keeps at most 11 digits, e.g. "138 0013 8000 99" becomes "13800138000".
     */
    fun onPhoneChange(v: String) = _state.update { it.copy(phone = v.filter(Char::isDigit).take(11)) }
    fun onPasswordChange(v: String) = _state.update { it.copy(password = v) }
    fun onSmsCodeChange(v: String) = _state.update { it.copy(smsCode = v.filter(Char::isDigit).take(6)) }
    /**
     * Any 4 characters are kept; CaptchaPolicy.normalizeInput is applied only at submit.
     */
    fun onCaptchaChange(v: String) = _state.update { it.copy(captchaInput = v.take(4)) }

    // —— 图形验证码 ——
    fun loadCaptcha() {
        // Set synchronously before the coroutine starts, so refreshCaptcha sees the load in
        // progress at once and ignores repeated taps.
        _state.update { it.copy(captchaLoading = true, captchaLoadFailed = false) }
        viewModelScope.launch {
            when (val result = container.call { container.api.captcha() }) {
                is ApiResult.Ok -> {
                    captchaData = result.data
                    // captchaData is already replaced, but a failed decode still marks the load as
                    // failed and shows no image.
                    val bitmap = decodePng(result.data.image)
                    _state.update {
                        it.copy(
                            captchaImage = bitmap, captchaLoading = false,
                            captchaLoadFailed = bitmap == null,
                        )
                    }
                }
                is ApiResult.Err -> _state.update {
                    it.copy(captchaLoading = false, captchaLoadFailed = true, captchaImage = null)
                }
            }
        }
    }

    /** 刷新验证码图（加载中时忽略） */
    fun refreshCaptcha() {
        if (!_state.value.captchaLoading) loadCaptcha()
    }

    // —— 短信 ——
    fun onSendSms() {
        val s = _state.value
        // A running countdown blocks resend without any error text.
        if (s.smsCountdownSeconds > 0) return
        if (s.phone.length != 11) {
            _state.update { it.copy(errorText = "请输入正确的 11 位手机号") }
            return
        }
        viewModelScope.launch {
            when (val result = container.call {
                // Uses the snapshot s, so edits made after the tap do not change this request.
                container.api.smsSend(loginSmsSendRequest(s.phone))
            }) {
                is ApiResult.Ok -> {
                    startCountdown(result.data.canResendAfterSeconds)
                    // When the response carries mockCode, the hint shows that code; otherwise it
                    // shows a generic sent message.
                    val msg = result.data.mockCode?.let { "验证码已发送（本地环境验证码：$it）" } ?: "验证码已发送，请查收短信"
                    _state.update { it.copy(errorText = null, smsSendHint = msg) }
                }
                is ApiResult.Err -> handleFailure(result.failure, refreshCaptcha = false)
            }
        }
    }

    // —— 提交 ——
    fun onSubmit() {
        val s = _state.value
        // Stops a second submit while one is in flight; submitting is set below before the
        // coroutine starts.
        if (s.submitting) return
        // The id is empty when no captcha has loaded, and the blank check below catches that.
        val captcha = CaptchaAnswer(
            id = captchaData?.captchaId.orEmpty(),
            code = CaptchaPolicy.normalizeInput(s.captchaInput),
        )
        if (captcha.id.isBlank()) {
            _state.update { it.copy(errorText = "图形验证码尚未加载，请点击刷新") }
            return
        }
        if (captcha.code.isBlank()) {
            _state.update { it.copy(errorText = "请输入图形验证码") }
            return
        }
        _state.update { it.copy(submitting = true, errorText = null) }
        viewModelScope.launch {
            // Mode-specific checks run inside the coroutine, so each early exit goes through fail
            // to reset submitting.
            val result = when (s.mode) {
                LoginMode.PASSWORD -> {
                    if (s.phone.length != 11) return@launch fail("请输入正确的 11 位手机号")
                    if (s.password.isBlank()) return@launch fail("请输入密码")
                    container.call {
                        container.api.loginPassword(
                            PasswordLoginRequest(s.phone, s.password, captcha),
                        )
                    }
                }
                LoginMode.SMS -> {
                    if (s.phone.length != 11) return@launch fail("请输入正确的 11 位手机号")
                    if (s.smsCode.length != 6) return@launch fail("请输入 6 位短信验证码")
                    container.call {
                        container.api.loginSms(loginSmsSubmitRequest(s.phone, s.smsCode, captcha))
                    }
                }
            }
            when (result) {
                is ApiResult.Ok -> {
                    // 先保存 token，再拉取配置
                    container.tokenStore.save(result.data.token, result.data.expiresInSeconds)
                    container.refreshConfig()
                    // loginSuccess stays true until consumeSuccess clears it, so the UI can react
                    // once.
                    _state.update { it.copy(submitting = false, loginSuccess = true) }
                }
                is ApiResult.Err -> handleFailure(result.failure, refreshCaptcha = true)
            }
        }
    }

    fun consumeSuccess() = _state.update { it.copy(loginSuccess = false) }
    fun clearError() = _state.update { it.copy(errorText = null) }

    /**
     * Resets submitting together with the message; without this, the flag set in onSubmit would
     * block every later submit.
     */
    private fun fail(msg: String) = _state.update { it.copy(submitting = false, errorText = msg) }

    /**
     * 统一失败处理：按 CaptchaPolicy 决策是否清空验证码输入并刷新验证码图。
     */
    private fun handleFailure(failure: Any?, refreshCaptcha: Boolean) {
        // Only ApiFailure supplies a code; network and unknown failures pass null to
        // CaptchaPolicy.decide.
        val (code, display) = when (failure) {
            is ApiFailure -> failure.code to failure.displayText
            is NetworkFailure -> null to failure.displayText
            else -> null to "未知错误"
        }
        // SMS send passes false and never clears. A submit clears only when the policy returns
        // REFRESH_AND_CLEAR for the code.
        val clear = refreshCaptcha && CaptchaPolicy.decide(code) == CaptchaPolicy.Action.REFRESH_AND_CLEAR
        _state.update {
            it.copy(
                submitting = false,
                errorText = display,
                // 需要刷新时清空输入框，避免复用旧答案
                captchaInput = if (clear) {
                    ""
                } else {
                    it.captchaInput
                },
            )
        }
        // Called after the state update, so the emptied input and the new loading flag come in
        // that order.
        if (clear) loadCaptcha()
    }

    private fun startCountdown(seconds: Int) {
        // Cancelling first means a resend restarts the count instead of running two loops that
        // would each subtract per second.
        countdownJob?.cancel()
        // The minimum of 1 makes onSendSms refuse resends for at least one tick, even if the server
        // allows 0. For example, 60 gives 60 one-second ticks down to 0, and then the loop exits.
        _state.update { it.copy(smsCountdownSeconds = seconds.coerceAtLeast(1)) }
        countdownJob = viewModelScope.launch {
            while (_state.value.smsCountdownSeconds > 0) {
                delay(1000)
                // The floor of 0 keeps the value non-negative even if another update lowered it.
                _state.update { it.copy(smsCountdownSeconds = (it.smsCountdownSeconds - 1).coerceAtLeast(0)) }
            }
        }
    }

    private fun decodePng(base64NoPrefix: String): Bitmap? = try {
        // This expects raw base64 with no data-URI prefix. Bad base64 throws and is caught here,
        // while bytes that are not an image make decodeByteArray return null. Both give a null
        // bitmap, which loadCaptcha shows as captchaLoadFailed.
        val bytes = Base64.decode(base64NoPrefix, Base64.NO_PADDING or Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
}
