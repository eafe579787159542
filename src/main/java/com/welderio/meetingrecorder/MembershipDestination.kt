package com.welderio.meetingrecorder

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.feature.membership.MembershipScreen
import com.welderio.meetingrecorder.feature.membership.MembershipViewModel

/**
 * Navigation destination content for the membership screen.
 */
internal fun MembershipDestination(
    container: AppContainer,
    controller: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val viewModel: MembershipViewModel = viewModel(
        initializer = { MembershipViewModel(container) }
    )
    MembershipScreen(
        viewModel = viewModel,
        onBack = { controller.popBackStack() }
    )
}
