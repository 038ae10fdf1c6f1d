package com.elronix.crisis.models.internal

// FileType has some extra types that don't necessarily correlate with a particular extension type
enum class FileType {
    IMAGE,
    VIDEO,
    TEXT,
    PRESENTATION,
    SPREADSHEET,
    PDF,
    FOLDER,
    UNKNOWN
}
