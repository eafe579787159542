/*
 * Shows the detail of one task named by the taskNo route argument, creating a TaskDetailViewModel
 * for that number and wiring the screen's back action to pop the stack.
 */
package com.welderio.meetingrecorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.feature.tasks.TaskDetailScreen
import com.welderio.meetingrecorder.feature.tasks.TaskDetailViewModel

@Composable
internal fun TaskDetailRoute(
    navController: NavHostController,
    container: AppContainer,
    backStackEntry: NavBackStackEntry,
) {
    // A missing bundle or argument yields an empty string rather than null, so the screen and view
    // model always receive a value.
    val taskNo = backStackEntry.arguments?.getString("taskNo").orEmpty()
    // Keyed per task so each task gets its own view model instance.
    val viewModel: TaskDetailViewModel = viewModel(key = "task_$taskNo") {
        TaskDetailViewModel(container, taskNo)
    }

    TaskDetailScreen(
        container = container,
        taskNo = taskNo,
        viewModel = viewModel,
        onBack = remember(navController) {
            { navController.popBackStack() }
        },
    )
}
