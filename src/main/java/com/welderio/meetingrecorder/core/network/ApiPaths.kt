/*
 * Holds REST endpoint paths relative to a base address; paths containing {taskNo}, {kind} or
 * {orderNo} are templates that callers fill in. The two URL builders make absolute URLs by joining
 * a normalized base with a task path; fileDownloadUrl writes out the same shape as TASK_FILE with
 * its values already inserted. The builders need no call order and share no state.
 */
package com.welderio.meetingrecorder.core.network

/**
 * 客户端 REST 数据接口路径常量（相对基址）。
 */
object ApiPaths {

    /** 占位基础地址。 */
    const val BASE_URL_PLACEHOLDER = "https://app.example/"

    /** 图形验证码。 */
    const val CAPTCHA = "api/app/auth/captcha"

    /** 注册。 */
    const val REGISTER = "api/app/auth/register"

    /** 密码登录。 */
    const val LOGIN_PASSWORD = "api/app/auth/login/password"

    /** 短信验证码登录。 */
    const val LOGIN_SMS = "api/app/auth/login/sms"

    /** 发送短信验证码。 */
    const val SMS_SEND = "api/app/auth/sms/send"

    /** 重置登录密码。 */
    const val PASSWORD_RESET = "api/app/auth/password/reset"

    /** 当前用户。 */
    const val ME = "api/app/me"

    /** 会员信息。 */
    const val MEMBERSHIP = "api/app/membership"

    /** 积分流水。 */
    const val POINTS_LEDGER = "api/app/points/ledger"

    /** 客户端配置。 */
    const val CONFIG = "api/app/config"

    /** 任务列表 / 创建任务。 */
    const val TASKS = "api/app/tasks"

    /** 任务价格预估。 */
    const val TASK_ESTIMATE = "api/app/tasks/estimate"

    /** 确认任务。 */
    const val TASK_CONFIRM = "api/app/tasks/{taskNo}/confirm"

    /** 取消任务。 */
    const val TASK_CANCEL = "api/app/tasks/{taskNo}/cancel"

    /** 重新提交任务。 */
    const val TASK_RESUBMIT = "api/app/tasks/{taskNo}/resubmit"

    /** 任务详情。 */
    const val TASK_DETAIL = "api/app/tasks/{taskNo}"

    /** 单个结果文件下载。 */
    const val TASK_FILE = "api/app/tasks/{taskNo}/files/{kind}/download"

    /** 任务结构化结果。 */
    const val TASK_RESULT = "api/app/tasks/{taskNo}/result"

    /** 创建微信支付订单。 */
    const val WECHAT_PAY_CREATE_ORDER = "api/app/pay/wechat/orders"

    /** 查询支付订单状态。 */
    const val WECHAT_PAY_ORDER_STATUS = "api/app/pay/orders/{orderNo}"

    private fun normalizeBase(baseUrl: String): String = baseUrl.trimEnd('/')

    /**
     * 结果文件下载完整 URL（`{base}/api/app/tasks/{taskNo}/files/{kind}/download`）；
     * 有 accessToken 时以 query 参数 `access_token` 附加。
     */
    fun fileDownloadUrl(baseUrl: String, taskNo: String, kind: String, accessToken: String?): String {
        var url = "${normalizeBase(baseUrl)}/api/app/tasks/$taskNo/files/$kind/download"
        // Only null skips the query. An empty token still appends "?access_token=" with no value.
        // "?" is safe as the separator because the path has no query of its own.
        if (accessToken != null) url = "$url?access_token=$accessToken"
        return url
    }

    /** 任务结构化结果完整 URL。 */
    fun resultUrl(baseUrl: String, taskNo: String): String =
        "${normalizeBase(baseUrl)}/api/app/tasks/$taskNo/result"
}
