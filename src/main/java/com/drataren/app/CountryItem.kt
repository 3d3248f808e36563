package com.drataren.app

/** A country numbers can be bought in, by its id and display name. */
data class CountryItem(val id: Int, val name: String)
