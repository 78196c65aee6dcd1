/*
 * Names the three states a run can be in: idle, running or paused.
 */
package com.belritra.zenpomodoro

enum class RunState { Idle, Running, Paused }
