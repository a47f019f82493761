package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// TEMPORARY: not to be committed to main.
@Composable fun CentersScreen(model: AppViewModel) {}
@Composable fun CodeScreen(model: AppViewModel) {}
@Composable fun AssistantScreen(model: AppViewModel) {}
@Composable fun CapabilitiesScreen(model: AppViewModel) {}
@Composable fun ThemesScreen(model: AppViewModel) {}
@Composable fun SettingsScreen(model: AppViewModel, onLanguageChange: (String) -> Unit) {}
@Composable fun HandoffScreen(model: AppViewModel) {}
@Composable fun PairingScreen(model: AppViewModel) {}
@Composable fun InboxScreen(model: AppViewModel) {}
@Composable fun LicensesScreen(model: AppViewModel) {}
@Composable fun QrImage(text: String, modifier: Modifier = Modifier) {}
@Composable fun CenterRow(vm: AppViewModel, c: app.veltanor.car.core.RankedCenter, service: String?, highlighted: Boolean) {}
@Composable fun BannerRow(vm: AppViewModel, ad: app.veltanor.car.core.BannerAd, onCenter: (Int) -> Unit) {}
@Composable fun ThemeRow(vm: AppViewModel, t: app.veltanor.car.core.ThemeSpec, catalog: Boolean = false) {}
