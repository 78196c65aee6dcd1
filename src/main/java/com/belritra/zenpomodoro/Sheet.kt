package com.belritra.zenpomodoro

// Which sheet (if any) is open.
internal enum class Sheet { None, Settings, Glossary, History, HowTo }
