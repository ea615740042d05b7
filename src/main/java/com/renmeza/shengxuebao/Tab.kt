/*
 * Five tab values: four named tabs plus None.
 */
package com.renmeza.shengxuebao

internal enum class Tab { Home, Quiz, Catalog, Mine, None }
