/*
 * Maps server error code strings to user-facing Chinese messages through a single read-only lookup
 * table. Callers pass a code and get its message, or null when the code is not in the table, so
 * they must supply their own fallback text. The table is built once, when the object is first
 * accessed, and never changes afterwards.
 */
package com.welderio.meetingrecorder.core.network

object ErrorCodeTexts {
    /**
     * Keys are matched exactly and case-sensitively, so "token_expired" finds no entry; if a key
     * appeared twice in mapOf, only the last pair would be kept.
     */
    private val map: Map<String, String> = mapOf(
        // 认证鉴权
        "UNAUTHORIZED" to "未登录或登录已失效",
        "TOKEN_EXPIRED" to "登录已过期，请重新登录",
        "TOKEN_INVALID" to "登录状态无效，请重新登录",
        "FORBIDDEN" to "没有权限执行此操作",
        "ACCOUNT_DISABLED" to "账号已被禁用，请联系管理员",
        "NOT_FOUND" to "资源不存在",
        // 服务端/限流
        "INTERNAL_ERROR" to "服务内部错误，请稍后重试",
        "SERVICE_UNAVAILABLE" to "服务暂不可用，请稍后重试",
        "RATE_LIMITED" to "操作过于频繁，请稍后再试",
        "INVALID_PARAM" to "参数不正确",
        "MISSING_PARAM" to "缺少必要参数",
        // 验证码
        "CAPTCHA_REQUIRED" to "请输入图形验证码",
        "CAPTCHA_INVALID" to "验证码已失效，请重试",
        "CAPTCHA_MISMATCH" to "验证码错误",
        "CAPTCHA_EXPIRED" to "验证码已过期",
        "CAPTCHA_USED" to "验证码已被使用",
        "INVALID_PHONE" to "手机号格式不正确",
        // 短信
        "SMS_CODE_MISMATCH" to "短信验证码错误",
        "SMS_CODE_EXPIRED" to "短信验证码已过期",
        "SMS_CODE_USED" to "短信验证码已被使用",
        "SMS_CODE_SCENE_MISMATCH" to "验证码场景不匹配",
        "SMS_SEND_TOO_FREQUENT" to "发送太频繁，请稍后再试",
        "SMS_DAILY_LIMIT_EXCEEDED" to "今日发送次数已达上限",
        "SMS_PROVIDER_ERROR" to "短信通道异常，请稍后再试",
        // 登录/注册
        "PHONE_ALREADY_REGISTERED" to "该手机号已注册，请直接登录",
        "WEAK_PASSWORD" to "密码需 8-32 位且包含字母和数字",
        "INVALID_CREDENTIALS" to "手机号或密码错误",
        "LOGIN_TOO_MANY_ATTEMPTS" to "登录尝试过多，账号已临时锁定",
        // 录音上传 / 任务提交
        "UNSUPPORTED_AUDIO_FORMAT" to "不支持的音频格式",
        "AUDIO_TOO_LARGE" to "录音文件超过上限，请分段录制",
        "AUDIO_DURATION_TOO_LONG" to "录音时长超过上限（8 小时），请分段录制",
        "AUDIO_DURATION_TOO_SHORT" to "录音不足 1 分钟，无法提交",
        "EMPTY_AUDIO" to "录音文件为空，请重新录制",
        "INSUFFICIENT_POINTS" to "积分不足，无法提交任务",
        "IDEMPOTENCY_KEY_REUSED" to "提交内容与该请求不匹配，请重试",
        "TASK_NOT_FOUND" to "任务不存在",
        "NOT_TASK_OWNER" to "无权访问该任务",
        "TASK_STATE_CONFLICT" to "任务状态已变化，操作未生效",
        "TASK_FORBIDDEN" to "无权重新提交该任务",
        "CONFIRM_EXPIRED" to "确认已超时，请重新提交",
        // 任务结果 / PDF
        "TASK_RESULT_NOT_READY" to "任务尚未完成，暂无结果",
        "TASK_NOT_SUCCEEDED" to "任务未成功，无法获取结果",
        "PDF_NOT_AVAILABLE" to "PDF 尚未生成",
        "FILE_NOT_FOUND" to "结果文件缺失",
        "TASK_RESULT_EMPTY" to "结果内容为空",
        // 微信支付
        "WECHAT_PAY_NOT_CONFIGURED" to "微信支付暂未开放，敬请期待",
        "WECHAT_PAY_VERIFY_FAILED" to "支付回调校验失败",
        "PAY_ORDER_NOT_FOUND" to "支付订单不存在",
        "PAY_ORDER_FORBIDDEN" to "无权查看该支付订单",
        "WECHAT_PAY_CREATE_FAILED" to "发起支付失败，请稍后再试",
    )

    /**
     * Returns null for any unknown or empty code rather than a default message; for example
     * forCode("RATE_LIMITED") yields the rate-limit text, while forCode("SOMETHING_NEW") yields
     * null.
     */
    fun forCode(code: String): String? = map[code]
}
