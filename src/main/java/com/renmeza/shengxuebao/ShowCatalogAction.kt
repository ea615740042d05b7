/*
 * Wraps receiver.showCatalog as a no-argument function value and calls it on each invoke.
 */
package com.renmeza.shengxuebao

class ShowCatalogAction(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() = receiver.showCatalog()
}
