/*
 * Binds the registration screen to navigation by giving RegisterScreen a view model built from the
 * shared container, a success callback that lands on the main tabs, and a back callback that pops
 * registration to show whatever lies beneath it.
 */
package com.welderio.meetingrecorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.feature.auth.RegisterScreen
import com.welderio.meetingrecorder.feature.auth.RegisterViewModel

@Composable
internal fun RegisterRoute(
    navController: NavHostController,
    container: AppContainer,
) {
    // The factory runs only when the current ViewModelStoreOwner holds no RegisterViewModel yet,
    // so the same instance survives recomposition.
    val viewModel: RegisterViewModel = viewModel {
        RegisterViewModel(container)
    }

    RegisterScreen(
        container = container,
        onRegisterSuccess = remember(navController) {
            {
                navController.navigate("main") {
                    // Login (below register) and everything above it are popped, as after a login,
                    // so Back on the main tabs leaves the app.
                    popUpTo("login") {
                        inclusive = true
                    }
                }
            }
        },
        onBack = remember(navController) {
            { navController.popBackStack() }
        },
        viewModel = viewModel,
    )
}
