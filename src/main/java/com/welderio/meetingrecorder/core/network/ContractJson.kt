package com.welderio.meetingrecorder.core.network

import kotlinx.serialization.json.Json

/** 接口契约使用的 Json：忽略未知字段，缺省值不必出现在响应中。 */
val contractJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}
