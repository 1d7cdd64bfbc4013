package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

/** Stok bo'yicha o'sma ketma-ketlik: 0 (tugadi) < kam. */
internal class ProductStockComparator : Comparator<Product> {
    /**
     * Ascending by stock, so products with 0 stock sort first.
     */
    override fun compare(a: Product, b: Product): Int = a.stock.compareTo(b.stock)
}
