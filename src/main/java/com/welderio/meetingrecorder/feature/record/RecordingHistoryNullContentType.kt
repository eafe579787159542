package com.welderio.meetingrecorder.feature.record

// Default content type for history list items: every item yields null.
object RecordingHistoryNullContentType : (Any?) -> Any? {
                /**
                 * Returning null for every item puts all items in one shared content type.
                 */
                override operator fun invoke(item: Any?): Any? = null
            }
