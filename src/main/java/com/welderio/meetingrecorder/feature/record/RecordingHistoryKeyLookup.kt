package com.welderio.meetingrecorder.feature.record

// Maps a list index to the key of the item at that position.
class RecordingHistoryKeyLookup(
                private val key: (Any?) -> Any,
                private val items: List<*>
            ) : (Int) -> Any? {
                /**
                 * An index outside items throws, and key must never return null.
                 */
                override operator fun invoke(index: Int): Any? = key(items[index])
            }
