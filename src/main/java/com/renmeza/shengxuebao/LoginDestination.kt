/*
 * Enumerates the two login destinations: the profile or phone binding.
 */
package com.renmeza.shengxuebao

enum class LoginDestination { Profile, BindPhone }
