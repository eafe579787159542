/*
 * Builds the app-wide container at startup, gives the application context to two static holders,
 * then runs background work on an IO coroutine: refresh config, recover cached .m4a recordings
 * into the archive store, and migrate legacy files.
 */
package com.welderio.meetingrecorder

import android.app.Application
import com.welderio.meetingrecorder.core.network.AppContainer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MeetingRecorderApp : Application() {

    lateinit var container: AppContainer
        private set

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the coroutine below reads container.
        container = AppContainer.init(this)
        RecordViewModelStaticHolder.appContext = this
        TaskDetailContextHolder.context = this
        // Load server config in the background on app start
        appScope.launch {
            container.refreshConfig()
            // Recover orphan source files into the archive store.
            runCatching {
                val cacheDirFile = File(cacheDir, "recordings")
                // listFiles returns null when the directory is missing, which becomes an empty
                // list.
                val orphanFiles = cacheDirFile.listFiles { file ->
                    file.isFile && file.name.endsWith(".m4a")
                }?.toList().orEmpty()
                container.archiveStore.recoverOrphans(orphanFiles)
            }
            // Migrate legacy files.
            runCatching {
                // Wrapped separately so a failed recovery doesn't skip migration.
                container.archiveStore.migrateLegacyFiles()
            }
        }
    }
}
