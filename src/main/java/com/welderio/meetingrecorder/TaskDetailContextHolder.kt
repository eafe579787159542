package com.welderio.meetingrecorder

import android.content.Context
import com.welderio.meetingrecorder.feature.tasks.TaskDetailViewModel

/**
 * Static holder to provide application context to [TaskDetailViewModel].
 */
object TaskDetailContextHolder {
    /**
     * No backing field: reads and writes go straight to TaskDetailViewModel.context.
     */
    var context: Context
        get() = TaskDetailViewModel.context!!
        set(value) { TaskDetailViewModel.context = value }
}
