package com.welderio.meetingrecorder.feature.record

// Maps a list index to the content type of the item at that position.
class RecordingHistoryContentTypeLookup(
                private val contentType: (Any?) -> Any?,
                private val items: List<*>
            ) : (Int) -> Any? {
                /**
                 * An index outside items throws; unlike the key lookup, the content type may be
                 * null.
                 */
                override operator fun invoke(index: Int): Any? = contentType(items[index])
            }
