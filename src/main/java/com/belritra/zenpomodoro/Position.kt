package com.belritra.zenpomodoro

// 並びの中での各項目の位置づけ。
enum class Position { Done, Current, Upcoming, Plain }
