package com.welderio.meetingrecorder

import android.content.Context
import com.welderio.meetingrecorder.feature.record.RecordViewModel

/**
 * Static holder to provide application context to [RecordViewModel].
 */
object RecordViewModelStaticHolder {
    /**
     * No backing field: reads and writes go straight to RecordViewModel.appContext.
     */
    var appContext: Context
        get() = RecordViewModel.appContext!!
        set(value) { RecordViewModel.appContext = value }
}
