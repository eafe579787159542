/*
 * Renders the body of a three-section tab layout from state the caller owns: tab picks the
 * section, and showHistory and showLedger each swap a section between its main screen and a
 * sub-screen. Screens change this state only through callbacks, such as the record screen jumping
 * to tab 1 or the history screen going back to recording. ViewModels come from the Compose
 * viewModel helper, whose factories each pass the shared container.
 */
package com.welderio.meetingrecorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel

import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.feature.profile.PointsLedgerScreen
import com.welderio.meetingrecorder.feature.profile.PointsLedgerViewModel
import com.welderio.meetingrecorder.feature.profile.ProfileScreen
import com.welderio.meetingrecorder.feature.profile.ProfileViewModel
import com.welderio.meetingrecorder.feature.record.RecordScreen
import com.welderio.meetingrecorder.feature.record.RecordViewModel
import com.welderio.meetingrecorder.feature.record.RecordingHistoryScreen
import com.welderio.meetingrecorder.feature.record.RecordingHistoryViewModel
import com.welderio.meetingrecorder.feature.tasks.TaskListScreen
import com.welderio.meetingrecorder.feature.tasks.TaskListViewModel

@Composable
internal fun MainTabsContent(
    container: AppContainer,
    showHistory: MutableState<Boolean>,
    onOpenTask: (String) -> Unit,
    tab: MutableIntState,
    showLedger: MutableState<Boolean>,
    onOpenMembership: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Only 0 and 1 are matched exactly, so any other value, including a negative one, shows the
    // profile section.
    when (tab.intValue) {
        0 -> {
            val recordVm: RecordViewModel = viewModel { RecordViewModel(container) }
            // Both the record and history ViewModels are requested before the branch, so either
            // screen can reach the other's instance, for example to load a picked history entry
            // into recordVm.
            val historyVm: RecordingHistoryViewModel = viewModel { RecordingHistoryViewModel(container) }
            if (showHistory.value) {
                // Choosing an entry loads its archived recording by id into the record ViewModel,
                // then clears showHistory so the record screen shows it.
                RecordingHistoryScreen(
                    container = container,
                    viewModel = historyVm,
                    onSubmitEntry = {
                        recordVm.loadArchived(it.id)
                        showHistory.value = false
                    },
                    onOpenTask = onOpenTask,
                    onBack = { showHistory.value = false },
                )
            } else {
                RecordScreen(
                    container = container,
                    viewModel = recordVm,
                    onGoTasks = { tab.intValue = 1 },
                    historyViewModel = historyVm,
                    onViewAllHistory = { showHistory.value = true },
                    onOpenTask = onOpenTask,
                )
            }
        }
        1 -> {
            val taskVm: TaskListViewModel = viewModel { TaskListViewModel(container) }
            TaskListScreen(container = container, viewModel = taskVm, onOpenTask = onOpenTask)
        }
        else -> {
            if (showLedger.value) {
                // The ledger ViewModel is requested only while the ledger is visible, so its
                // factory first runs once showLedger becomes true.
                val ledgerVm: PointsLedgerViewModel = viewModel { PointsLedgerViewModel(container) }
                PointsLedgerScreen(viewModel = ledgerVm, onBack = { showLedger.value = false })
            } else {
                val profileVm: ProfileViewModel = viewModel { ProfileViewModel(container) }
                ProfileScreen(
                    container = container,
                    viewModel = profileVm,
                    onOpenLedger = { showLedger.value = true },
                    onOpenMembership = onOpenMembership,
                    onLoggedOut = onLoggedOut,
                )
            }
        }
    }
}
