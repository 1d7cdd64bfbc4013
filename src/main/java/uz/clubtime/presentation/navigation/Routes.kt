/*
 * Declares every navigation destination as a NavKey marked for kotlinx.serialization. Screens
 * without input are data objects; screens that need input are data classes whose fields carry it,
 * and optional fields default to null or zero. BottomTab ties each of the five phone tabs to the
 * route at the root of its stack.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * A data object is one instance with value equality and a readable toString, so two pushes of the
 * same route compare equal.
 */
@Serializable data object DashboardRoute : NavKey
@Serializable data object StationsRoute : NavKey
@Serializable data object BarRoute : NavKey
@Serializable data object ReportsRoute : NavKey
@Serializable data object SettingsRoute : NavKey
@Serializable data object BarProductsRoute : NavKey
@Serializable data object BarCategoriesRoute : NavKey
@Serializable data object BarReportRoute : NavKey
@Serializable data object StationReportRoute : NavKey
@Serializable data object ReportHistoryRoute : NavKey
@Serializable data object ShiftsRoute : NavKey
@Serializable data object ExpensesRoute : NavKey
@Serializable data object ReservationHistoryRoute : NavKey
@Serializable data object NotificationsRoute : NavKey
@Serializable data object HelpRoute : NavKey
@Serializable data object ContactRoute : NavKey
@Serializable data object DevicesRoute : NavKey
@Serializable data object TuyaRoute : NavKey
@Serializable data object TuyaDevicesRoute : NavKey
@Serializable data object SyncRoute : NavKey
@Serializable data object RejectedOpsRoute : NavKey
@Serializable data object AddCardRoute : NavKey
@Serializable data object MyCardsRoute : NavKey
@Serializable data object PaymentHistoryRoute : NavKey
@Serializable data object CardPreviewRoute : NavKey
@Serializable data object StationTypesRoute : NavKey
@Serializable data object NewStationTypeRoute : NavKey

/**
 * stationId may be left out here, while StationReservationsRoute below requires one.
 */
@Serializable data class ReservationsRoute(val stationId: String? = null) : NavKey
@Serializable data class StationReservationsRoute(val stationId: String) : NavKey
/**
 * All three fields are optional, so ReservationEditRoute() with no arguments is a valid key; being
 * a data class, two keys with equal fields are equal.
 */
@Serializable data class ReservationEditRoute(
    val seriesId: String? = null,
    val seedActivation: String? = null,
    val replayGid: Long? = null,
) : NavKey
/** [sort] "LOW" lists the lowest stock first. */
@Serializable data class BarStockRoute(val sort: String? = null) : NavKey
@Serializable data class BarProductRoute(val productId: String) : NavKey
/**
 * step defaults to 0, so TuyaSetupRoute() opens at step 0.
 */
@Serializable data class TuyaSetupRoute(val step: Int = 0) : NavKey
@Serializable data class PaywallRoute(val promo: String? = null) : NavKey
@Serializable data class AutopayCardsRoute(val planCode: String, val promo: String? = null) : NavKey
/**
 * promoCode is nullable but has no default, so every caller must pass it, even when it is null;
 * discount and finalAmount are whole amounts held as Long.
 */
@Serializable data class PayMethodRoute(
    val planCode: String,
    val promoCode: String?,
    val discount: Long,
    val finalAmount: Long,
) : NavKey
/**
 * Like PayMethodRoute but also carries the plan's name, length, lifetime flag and base amount, all
 * required; only promoCode may be null, and it has no default either.
 */
@Serializable data class PayProcessRoute(
    val planCode: String,
    val planName: String,
    val lifetime: Boolean,
    val days: Int,
    val baseAmount: Long,
    val promoCode: String?,
    val discount: Long,
    val finalAmount: Long,
) : NavKey
@Serializable data class ManualSessionRoute(val stationId: String) : NavKey
@Serializable data class StationTypeRoute(val prefix: String) : NavKey
@Serializable data class EditStationTypeRoute(val prefix: String) : NavKey
@Serializable data class StationFokusRoute(val stationId: String) : NavKey

/** The five tabs, each with its root route. */
enum class BottomTab(val route: NavKey) {
    /**
     * Each entry points at a data object, so a tab's root key is the same instance everywhere it
     * is used.
     */
    DASHBOARD(DashboardRoute),
    STATIONS(StationsRoute),
    BAR(BarRoute),
    REPORTS(ReportsRoute),
    SETTINGS(SettingsRoute),
}
