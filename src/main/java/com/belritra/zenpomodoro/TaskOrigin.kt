package com.belritra.zenpomodoro

import kotlinx.serialization.Serializable

/**
 * Where a task came from: its source, its id there and, optionally, its list.
 */
@Serializable
data class TaskOrigin(val source: String, val id: String, val listID: String? = null)
