package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.veltanor.car.core.BannerAd

/** Banner row content; picking a center clears the service and city filters and focuses it. */
internal class CentersBannerItem(private val items: List<BannerAd>, private val vm: AppViewModel) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val ad = items[index]
    // The callback receives the banner's center id; both filters are reset to null before that
    // center is focused.
    BannerRow(vm, ad) { centerId ->
      vm.setCentersService(null)
      vm.chooseCity(null)
      vm.setFocusCenterId(centerId)
    }
  }
}
