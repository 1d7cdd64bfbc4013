package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/** [cart] maps product id to quantity. */
data class BarState(
    val products: List<Product> = emptyList(),
    val categories: List<BarCategory> = emptyList(),
    val cart: Map<String, Int> = emptyMap(),
    val payMethod: PayMethod = PayMethod.CASH,
)

sealed interface BarEvent {
    data class AddToCart(val product: Product) : BarEvent
    data class RemoveFromCart(val productId: String) : BarEvent
    data class SetPayMethod(val method: PayMethod) : BarEvent
    data object Checkout : BarEvent
    data class SaveProduct(val product: Product) : BarEvent
    data class DeleteProduct(val id: String) : BarEvent
    data class ChangeStock(val id: String, val delta: Long) : BarEvent
    data class SaveCategory(val category: BarCategory) : BarEvent
    data class DeleteCategory(val id: String) : BarEvent
}

/** One view model for the sale, stock, products, product and categories screens. */
class BarViewModel(private val repo: ProductRepository) : MviViewModel<BarState, BarEvent>(BarState()) {
    init {
        repo.observeProducts().collectWhileObserved { setState { copy(products = it) } }
        repo.observeCategories().collectWhileObserved { setState { copy(categories = it) } }
    }

    override fun onEvent(event: BarEvent) {
        when (event) {
            is BarEvent.AddToCart -> {
                val p = event.product
                val qty = (current.cart[p.id] ?: 0) + 1
                if (!p.rental && qty > p.stock) notify(UserMessage.OUT_OF_STOCK)
                else setState { copy(cart = cart + (p.id to qty)) }
            }
            is BarEvent.RemoveFromCart -> setState {
                val qty = (cart[event.productId] ?: 0) - 1
                copy(cart = if (qty > 0) cart + (event.productId to qty) else cart - event.productId)
            }
            is BarEvent.SetPayMethod -> setState { copy(payMethod = event.method) }
            BarEvent.Checkout -> {
                val s = current
                val lines = s.cart.mapNotNull { (id, qty) -> s.products.firstOrNull { it.id == id }?.let { it to qty } }
                if (repo.checkout(lines, s.payMethod)) {
                    setState { copy(cart = emptyMap()) }
                    notify(UserMessage.SALE_DONE)
                }
            }
            is BarEvent.SaveProduct -> if (event.product.name.isNotBlank()) repo.saveProduct(event.product)
            is BarEvent.DeleteProduct -> {
                repo.deleteProduct(event.id)
                setState { copy(cart = cart - event.id) }
            }
            is BarEvent.ChangeStock -> repo.changeStock(event.id, event.delta)
            is BarEvent.SaveCategory -> if (event.category.name.isNotBlank()) repo.saveCategory(event.category)
            is BarEvent.DeleteCategory -> repo.deleteCategory(event.id)
        }
    }
}
