package com.belritra.zenpomodoro

/**
 * An immutable calendar entry holding a numeric id, a display name and an owning account label.
 */
data class CalendarBook(val id: Long, val name: String, val account: String)
