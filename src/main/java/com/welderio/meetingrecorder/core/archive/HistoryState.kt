/*
 * Lifecycle states of an archive entry's submission; PROCESSING drives refreshTargets.
 */
package com.welderio.meetingrecorder.core.archive

enum class HistoryState {
    UNSUBMITTED,
    PROCESSING,
    SUBMITTED,
}
