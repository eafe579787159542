/*
 * Binds the login screen to navigation: it gets an AuthViewModel built from the shared container
 * and passes LoginScreen two remembered callbacks, one that swaps login for the main tabs and one
 * that opens registration.
 */
package com.welderio.meetingrecorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.feature.auth.AuthViewModel
import com.welderio.meetingrecorder.feature.auth.LoginScreen

@Composable
internal fun LoginRoute(
    navController: NavHostController,
    container: AppContainer,
) {
    val viewModel: AuthViewModel = viewModel {
        AuthViewModel(container)
    }

    LoginScreen(
        container = container,
        onLoginSuccess = remember(navController) {
            {
                navController.navigate("main") {
                    // Popping login inclusively leaves main at the bottom of the stack, so Back
                    // from the tabs cannot return to the login form.
                    popUpTo("login") {
                        inclusive = true
                    }
                }
            }
        },
        onGoRegister = remember(navController) {
            { navController.navigate("register") }
        },
        viewModel = viewModel,
    )
}
