/*
 * Defines the report periods, the expense record, and an alias that exposes the shift table's
 * entity as a domain type.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Report periods; CUSTOM takes its own start and end dates. */
enum class ReportRange { TODAY, WEEK, MONTH, ALL, CUSTOM }

/**
 * Uses the same Long money units and PayMethod as sales and session logs.
 */
data class Expense(val id: String, val amount: Long, val payMethod: PayMethod, val note: String, val at: Instant)

/** A closed shift with its totals (times epoch ms), as the shifts table keeps it. */
typealias WorkShift = uz.clubtime.db.WorkShiftEntity
