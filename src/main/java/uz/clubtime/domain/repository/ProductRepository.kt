/*
 * Reads and writes the bar tables through AppDatabase and records each write in the sync queue as
 * a JSON op. Reads are SQLDelight query flows that re-run on IO whenever their table is notified.
 * Every write runs its SQL first and queues the op afterwards. Multi-statement writes run inside a
 * transaction and notify listeners only after it commits. Only checkout asks ControlManager for
 * permission before writing.
 */
package uz.clubtime.domain.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.AppDatabase
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.feature.reports.BarReceipt
import uz.clubtime.presentation.feature.reports.BarReceiptLine

/** Bar products, categories and sales (tables `product`, `bar_category`, `sale`); each write appends a sync op. */
class ProductRepository(
    private val db: AppDatabase,
    private val control: ControlManager,
    private val syncQueue: SyncQueue,
) {
    /**
     * Sorted by name, ignoring case. rental is read back as an integer where 1 means true.
     */
    fun observeProducts(): Flow<List<Product>> =
        db.query("product", "SELECT id, name, categoryId, price, stock, rental FROM product ORDER BY name COLLATE NOCASE") {
            Product(it.getString(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!, it.getLong(4)!!, it.getLong(5) == 1L)
        }.asFlow().mapToList(Dispatchers.IO)

    fun observeCategories(): Flow<List<BarCategory>> =
        db.query("bar_category", "SELECT id, name FROM bar_category ORDER BY name COLLATE NOCASE") {
            BarCategory(it.getString(0)!!, it.getString(1)!!)
        }.asFlow().mapToList(Dispatchers.IO)

    /**
     * INSERT OR REPLACE makes this both create and full update, keyed by id.
     */
    fun saveProduct(p: Product) {
        db.execute("product", "INSERT OR REPLACE INTO product(id, name, categoryId, price, stock, rental) VALUES (?, ?, ?, ?, ?, ?)",
            p.id, p.name, p.categoryId, p.price, p.stock, p.rental)
        // The op carries every field of the product, not only what changed.
        op("product.save", "id" to p.id, "name" to p.name, "categoryId" to p.categoryId, "price" to p.price,
            "stock" to p.stock, "rental" to p.rental)
    }

    fun deleteProduct(id: String) {
        db.execute("product", "DELETE FROM product WHERE id = ?", id)
        op("product.delete", "id" to id)
    }

    /**
     * The delta is added in SQL, so concurrent changes to the row add up instead of overwriting
     * each other. A negative delta lowers stock, with no floor at zero.
     */
    fun changeStock(id: String, delta: Long) {
        db.execute("product", "UPDATE product SET stock = stock + ? WHERE id = ?", delta, id)
        op("product.stock", "id" to id, "delta" to delta)
    }

    fun saveCategory(c: BarCategory) {
        db.execute("bar_category", "INSERT OR REPLACE INTO bar_category(id, name) VALUES (?, ?)", c.id, c.name)
        op("category.save", "id" to c.id, "name" to c.name)
    }

    /** Its products stay, without a category. */
    fun deleteCategory(id: String) {
        // Products are unlinked and the category row is deleted in one transaction, so neither
        // change commits without the other.
        db.transaction {
            db.execute("product", "UPDATE product SET categoryId = NULL WHERE categoryId = ?", id)
            db.execute("bar_category", "DELETE FROM bar_category WHERE id = ?", id)
        }
        // Both tables are notified because products lost their category as well.
        db.sqlDriver.notifyListeners("bar_category", "product") // re-read after the commit, as checkout does
        op("category.delete", "id" to id)
    }

    /** Sells [cart] as one receipt: one `sale` row per line, stock decremented (rentals come back, so theirs stays).
     *  Returns false when the cart is empty or this device may not write. */
    fun checkout(cart: List<Pair<Product, Int>>, payMethod: PayMethod): Boolean {
        // Returns before any write, so an empty cart or a refused write leaves no sale rows, no
        // stock change and no op.
        if (cart.isEmpty() || !control.guardWrite()) return false
        // One receiptId ties all lines of the sale together, while each row still gets its own id.
        val receiptId = newId()
        // Every line shares this single epoch-ms timestamp, which keeps a receipt's rows together
        // in observeReceiptLinesBetween.
        val at = Clock.System.now().toEpochMilliseconds()
        db.transaction {
            cart.forEach { (p, qty) ->
                db.execute("sale", "INSERT INTO sale(id, receiptId, productId, productName, categoryId, qty, price, amount, " +
                    "payMethod, rental, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    newId(), receiptId, p.id, p.name, p.categoryId, qty, p.price, p.price * qty, payMethod.name, p.rental, at)
                // Example: 2 of a product priced 5000 stores amount 10000 and, unless the product
                // is rental, lowers its stock by 2.
                if (!p.rental) db.execute("product", "UPDATE product SET stock = stock - ? WHERE id = ?", qty, p.id)
            }
        }
        // Observers re-read after the commit, not mid-transaction.
        db.sqlDriver.notifyListeners("sale", "product")
        // One op per receipt, with its lines nested as a JSON array, queued after the commit.
        op("sale", "receiptId" to receiptId, "payMethod" to payMethod.name, "at" to at, "lines" to JsonArray(cart.map { (p, qty) ->
            json("productId" to p.id, "name" to p.name, "qty" to qty, "price" to p.price, "rental" to p.rental)
        }))
        return true
    }

    /** Receipts made of at most [rowLimit] sale rows in [from, to), newest first. */
    fun observeReceiptLinesBetween(from: Instant, to: Instant, rowLimit: Long): Flow<List<BarReceipt>> =
        db.query("sale", "SELECT receiptId, at, payMethod, productName, qty, amount FROM sale WHERE at >= ? AND at < ? " +
            "ORDER BY at DESC, receiptId, rowid LIMIT ?", from.toEpochMilliseconds(), to.toEpochMilliseconds(), rowLimit) {
            // Each row becomes a one-line receipt, and the map below merges rows that share a
            // receiptId. Example: rows (A, cola), (A, chips), (B, tea) become receipt A with two
            // lines and receipt B with one. groupBy keeps first-appearance order, so newest-first
            // order survives. Because the limit counts rows, the oldest receipt may come back with
            // only some of its lines.
            BarReceipt(it.getString(0)!!, Instant.fromEpochMilliseconds(it.getLong(1)!!), PayMethod.valueOf(it.getString(2)!!),
                listOf(BarReceiptLine(it.getString(3)!!, it.getLong(4)!!, it.getLong(5)!!)))
        }.asFlow().mapToList(Dispatchers.IO).map { rows ->
            rows.groupBy { it.receiptId }.values.map { r -> BarReceipt(r[0].receiptId, r[0].at, r[0].payMethod, r.flatMap { it.lines }) }
        }

    /**
     * Serializes the fields with json and appends the result to the queue under kind.
     */
    private fun op(kind: String, vararg fields: Pair<String, Any?>) = syncQueue.add(kind, json(*fields).toString())

    /**
     * JsonElements pass through unchanged, and numbers and booleans become typed primitives. Any
     * other value is cast to String?, so null gives JSON null and any other type throws
     * ClassCastException.
     */
    private fun json(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v as String?)
        }
    })
}
