package com.elronix.crisis.models.internal

import com.google.firebase.storage.StorageReference

class LibraryItem(
    var storageReference: StorageReference, isFolder: Boolean? = false
) {
    /**
     * Derived once from the name at construction; reassigning storageReference later does not
     * update it.
     */
    var fileType: FileType = getFileType(storageReference.name)

    init {
        // Folders override the type derived from the name
        if (isFolder == true) {
            fileType = FileType.FOLDER
        }
    }

    companion object {
        fun getFileType(fileName: String): FileType {
            // Gather Image file types
            if (isImage(fileName)) {
                return FileType.IMAGE
            }

            // Gather video file types
            if (isVideo(fileName)) {
                return FileType.VIDEO
            }

            // Gather text file types
            if (isTextDocument(fileName)) {
                return FileType.TEXT
            }

            // Gather slide file types
            if (isPresentation(fileName)) {
                return FileType.PRESENTATION
            }

            // Gather spreadsheet file types
            if (isSpreadsheet(fileName)) {
                return FileType.SPREADSHEET
            }

            // Gather PDF file types
            if (fileName.contains(".pdf", true)) {
                return FileType.PDF
            }

            // If we didn't match an extension, return an unknown type.
            return FileType.UNKNOWN
        }

        private fun isImage(name: String): Boolean {
            return name.contains(".jpeg", true) || name.contains(
                ".jpg",
                true
            ) || name.contains(".png", true) || name.contains(".bmp", true) || name.contains(
                ".webp", true
            ) || name.contains(".heic", true) || name.contains(".heif", true) || name.contains(
                ".gif",
                true
            )
        }

        private fun isVideo(name: String): Boolean {
            return name.contains(".mp4", true) || name.contains(".webm", true) || name.contains(
                ".mkv",
                true
            ) || name.contains(".3gp", true) || name.contains(".mpeg4", true) || name.contains(
                ".ts",
                true
            ) || name.contains(".mov", true)
        }

        private fun isTextDocument(name: String): Boolean {
            return name.contains(".doc", true) || name.contains(".docx", true) || name.contains(
                ".xml",
                true
            ) || name.contains(".rtf", true) || name.contains(".txt", true) || name.contains(
                ".html",
                true
            ) || name.contains(".wpd", true) || name.contains(".odt", true) || name.contains(
                ".pages",
                true
            )
        }

        private fun isPresentation(name: String): Boolean {
            // ".ppt" also matches "deck.pptx", so the longer extensions in this list only matter
            // for readability.
            return name.contains(".ppt", true) || name.contains(".pptx", true) || name.contains(
                ".pps",
                true
            ) || name.contains(".pot", true) || name.contains(".pptm", true) || name.contains(
                ".potx",
                true
            ) || name.contains(".potm", true) || name.contains(".odp", true) || name.contains(
                ".keynote",
                true
            )
        }

        private fun isSpreadsheet(name: String): Boolean {
            // ".xls" would also catch "book.xlsx"; listing the longer forms changes no result.
            return name.contains(".xlsx", true) || name.contains(".xlsm", true) || name.contains(
                ".xltx",
                true
            ) || name.contains(".xltm", true) || name.contains(".xls", true) || name.contains(
                ".dif",
                true
            ) || name.contains(".csv", true) || name.contains(".ods", true) || name.contains(
                ".ots",
                true
            ) || name.contains(".uos", true)
        }
    }
}
