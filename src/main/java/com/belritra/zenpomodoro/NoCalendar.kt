package com.belritra.zenpomodoro

/** 空のカレンダー。すべて CalendarFeed の既定の動作のまま。 */
object NoCalendar : CalendarFeed
