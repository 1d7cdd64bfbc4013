package uz.clubtime.db

/** One row of the WorkShiftEntity table; times are epoch ms, amounts in som. */
data class WorkShiftEntity(
    val id: String,
    val startedAt: Long,
    val endedAt: Long,
    val gameTotal: Long,
    val barTotal: Long,
    val total: Long,
    val sessions: Long,
    val cash: Long,
    val card: Long,
    val transfer: Long,
    val expenseTotal: Long,
    val expenseCash: Long,
    val expenseCard: Long,
    val expenseTransfer: Long,
    val rentalTotal: Long,
)
