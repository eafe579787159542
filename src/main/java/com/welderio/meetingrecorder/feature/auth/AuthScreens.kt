/*
 * Renders the login and registration forms as Compose screens driven entirely by view-model state.
 * Each screen collects its view model's state flow, draws every field from that snapshot and sends
 * each edit, button press and captcha refresh back to the view model as a method reference, so the
 * composables keep no form state of their own. Navigation leaves only through the callbacks: the
 * login screen waits for its success flag, consumes it and then navigates, while the register
 * screen navigates as soon as its flag is true. CaptchaBox is a stateless tile used by the login
 * form that chooses between a spinner, the captcha image and retry text.
 */
package com.welderio.meetingrecorder.feature.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.PrimaryActionButton
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.design.SecondaryActionButton
import com.welderio.meetingrecorder.core.network.AppContainer

/**
 * Shows the phone field plus either a password field or an SMS-code row, chosen by state.mode,
 * followed by the image captcha, the error banner and the submit button that both modes share.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onLoginSuccess: () -> Unit,
    onGoRegister: () -> Unit,
    viewModel: AuthViewModel,
) {
    // Every new state emitted by the view model recomposes the whole form from that one snapshot,
    // so the fields always show the view model's values rather than local copies.
    val state by viewModel.state.collectAsState()
    // Keyed on the flag, so the block reruns only when loginSuccess changes value; a run that sees
    // false does nothing. consumeSuccess is called before onLoginSuccess, so the view model hears
    // about the handled event before the screen navigates away.
    LaunchedEffect(state.loginSuccess) {
        if (state.loginSuccess) {
            viewModel.consumeSuccess()
            onLoginSuccess()
        }
    }
    ScreenScaffold {
        // Vertical scrolling keeps the lower fields and buttons reachable when the form is taller
        // than the space left on screen.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
        ) {
            Text("登录", style = MaterialTheme.typography.titleLarge)
            FormGap()
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Index and count are passed to itemShape so the first and last segments get the
                // rounded outer corners; only the entry equal to state.mode is drawn as selected.
                LoginMode.entries.forEachIndexed { index, mode ->
                    SegmentedButton(
                        selected = state.mode == mode,
                        onClick = { viewModel.onModeChange(mode) },
                        shape = SegmentedButtonDefaults.itemShape(
                            index = index,
                            count = LoginMode.entries.size,
                        ),
                    ) {
                        // Any mode other than PASSWORD gets the SMS-code label.
                        Text(
                            if (mode == LoginMode.PASSWORD) "密码登录" else "验证码登录",
                        )
                    }
                }
            }
            FormGap()
            OutlinedTextField(
                value = state.phone,
                onValueChange = viewModel::onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            // Only one of the two credential inputs is composed at a time; switching modes hides
            // the other field, but its text stays in state because both values are read from
            // there.
            if (state.mode == LoginMode.PASSWORD) {
                FormGap()
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            } else {
                FormGap()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.smsCode,
                        onValueChange = viewModel::onSmsCodeChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("短信验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The button is enabled only when the countdown is exactly zero; while it is
                    // positive the label shows the seconds left, e.g. 42 gives "重新发送(42s)".
                    TextButton(
                        onClick = viewModel::onSendSms,
                        enabled = state.smsCountdownSeconds == 0,
                    ) {
                        Text(
                            if (state.smsCountdownSeconds > 0) {
                                "重新发送(${state.smsCountdownSeconds}s)"
                            } else {
                                "获取验证码"
                            },
                        )
                    }
                }
                // The send hint is composed only in SMS mode, because it sits inside this branch,
                // and only while it is non-null.
                state.smsSendHint?.let { hint ->
                    FormGap()
                    Components.InfoBanner(message = hint)
                }
            }
            FormGap()
            // 图形验证码
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.captchaInput,
                    onValueChange = viewModel::onCaptchaChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("图形验证码") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.width(8.dp))
                CaptchaBox(
                    bitmap = state.captchaImage,
                    loading = state.captchaLoading,
                    loadFailed = state.captchaLoadFailed,
                    onRefresh = viewModel::refreshCaptcha,
                )
            }
            // The error banner appears only while errorText is non-null; a null value leaves no
            // gap, since FormGap is inside the let.
            state.errorText?.let { err ->
                FormGap()
                Components.ErrorBanner(message = err)
            }
            FormGap()
            // Submission goes through the view model's onSubmit, and the submitting flag is passed
            // in as the button's loading state.
            PrimaryActionButton(
                text = "登录",
                loading = state.submitting,
                onClick = viewModel::onSubmit,
            )
            FormGap()
            TextButton(
                onClick = onGoRegister,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("去注册")
            }
        }
    }
}

/**
 * 图形验证码展示区：
 * - 加载中：转圈；有图：显示图片；无图：提示"点此重试"；
 * - 非加载中时点击整块即刷新。
 */
@Composable
fun CaptchaBox(
    bitmap: Bitmap?,
    loading: Boolean,
    loadFailed: Boolean,
    onRefresh: () -> Unit,
) {
    // A fixed 132 by 56 dp tile; clicks are disabled while loading, so a refresh cannot be started
    // while another one is still in progress.
    Column(
        modifier = Modifier
            .size(width = 132.dp, height = 56.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .clickable(enabled = !loading, onClick = onRefresh),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branch order matters: loading wins over an existing bitmap, so a previous image is
        // replaced by the spinner during a refresh, and the retry text appears only when not
        // loading and no bitmap is present.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            // asImageBitmap adapts the Android Bitmap so Compose can draw it, and the image fills
            // the tile with a 2 dp inset.
            bitmap != null -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "图形验证码，点击刷新",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp),
            )
            else -> Text(
                text = "点此重试",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Registration form with phone, SMS code, password and nickname fields; all input goes to the view
 * model, and a separate button returns to the login screen through onBack.
 */
@Composable
fun RegisterScreen(
    container: AppContainer,
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit,
    viewModel: RegisterViewModel,
) {
    val state by viewModel.state.collectAsState()
    // Unlike the login screen, no consume call is made; the callback runs whenever the effect
    // starts or restarts with success already true.
    LaunchedEffect(state.success) {
        if (state.success) onRegisterSuccess()
    }
    ScreenScaffold {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text("注册新用户", style = MaterialTheme.typography.titleLarge)
            FormGap()
            OutlinedTextField(
                value = state.phone,
                onValueChange = viewModel::onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            FormGap()
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.code,
                    onValueChange = viewModel::onCodeChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Follows the same countdown rule as the login screen: the button is clickable
                // only at zero, and it shows the remaining seconds while the countdown is
                // positive.
                TextButton(
                    onClick = viewModel::onSendCode,
                    enabled = state.countdownSeconds == 0,
                ) {
                    Text(
                        if (state.countdownSeconds > 0) {
                            "重新发送(${state.countdownSeconds}s)"
                        } else {
                            "获取验证码"
                        },
                    )
                }
            }
            // The send hint sits directly under the code row and takes up no space while it is
            // null.
            state.smsSendHint?.let { hint ->
                FormGap()
                Components.InfoBanner(message = hint)
            }
            FormGap()
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            FormGap()
            OutlinedTextField(
                value = state.nickname,
                onValueChange = viewModel::onNicknameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称") },
                singleLine = true,
            )
            state.errorText?.let { err ->
                FormGap()
                Components.ErrorBanner(message = err)
            }
            FormGap()
            // Label reads "register and log in"; the submitting flag drives the button's loading
            // state while the request runs.
            PrimaryActionButton(
                text = "注册并登录",
                loading = state.submitting,
                onClick = viewModel::onSubmit,
            )
            FormGap()
            // Going back is left to the caller's onBack callback; this screen clears no state
            // itself.
            SecondaryActionButton(text = "返回登录", onClick = onBack)
        }
    }
}
