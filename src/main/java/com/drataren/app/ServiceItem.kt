package com.drataren.app

/** A service numbers can be bought for, by its code and display name. */
data class ServiceItem(val code: String, val name: String)
