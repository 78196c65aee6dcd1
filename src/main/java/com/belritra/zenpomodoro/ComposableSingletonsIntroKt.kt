package com.belritra.zenpomodoro

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/**
 * page must be a valid index into Intro.pages, or indexing throws.
 */
@Composable fun PagerScope.IntroPage(page: Int) { IntroPageBody(Intro.pages[page]) }
