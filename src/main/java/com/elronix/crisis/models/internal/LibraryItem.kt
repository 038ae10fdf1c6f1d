/*
 * Wraps a Firebase Storage reference and sorts it into a FileType by the end of its name. The type
 * is worked out once, when the object is built. The name goes through getFileType, and then the
 * init block replaces that result with FOLDER if isFolder is true. Setting a new storageReference
 * later leaves fileType as it was.
 */
package com.elronix.crisis.models.internal

import com.google.firebase.storage.StorageReference

class LibraryItem(
    var storageReference: StorageReference, isFolder: Boolean? = false
) {
    /**
     * This runs before init, so a folder named "photos.png" is first typed IMAGE here and then
     * becomes FOLDER.
     */
    var fileType: FileType = getFileType(storageReference.name)

    init {
        // Folders override the type derived from the name
        if (isFolder == true) {
            fileType = FileType.FOLDER
        }
    }

    companion object {
        /**
         * The checks run in a fixed order and the first match wins. Every test ignores case, so
         * "Report.PDF" gives PDF. A name with no extension, such as "notes", or "backup.zip" falls
         * through to UNKNOWN. Only the end of the name is compared, so "photo.jpg.txt" gives TEXT.
         */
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
            if (fileName.endsWith(".pdf", true)) {
                return FileType.PDF
            }

            // If we didn't match an extension, return an unknown type.
            return FileType.UNKNOWN
        }

        /**
         * Returns true if the name ends with any listed image extension, ignoring case, so
         * "IMG_1.HEIC" matches ".heic".
         */
        private fun isImage(name: String): Boolean {
            return name.endsWith(".jpeg", true) || name.endsWith(
                ".jpg",
                true
            ) || name.endsWith(".png", true) || name.endsWith(".bmp", true) || name.endsWith(
                ".webp", true
            ) || name.endsWith(".heic", true) || name.endsWith(".heif", true) || name.endsWith(
                ".gif",
                true
            )
        }

        private fun isVideo(name: String): Boolean {
            // Only the suffix is compared, so any name ending in ".ts" or ".mov" is typed VIDEO.
            return name.endsWith(".mp4", true) || name.endsWith(".webm", true) || name.endsWith(
                ".mkv",
                true
            ) || name.endsWith(".3gp", true) || name.endsWith(".mpeg4", true) || name.endsWith(
                ".ts",
                true
            ) || name.endsWith(".mov", true)
        }

        private fun isTextDocument(name: String): Boolean {
            // ".xml" and ".html" also count as TEXT here, and ".doc" and ".docx" are both listed
            // because each suffix must match exactly.
            return name.endsWith(".doc", true) || name.endsWith(".docx", true) || name.endsWith(
                ".xml",
                true
            ) || name.endsWith(".rtf", true) || name.endsWith(".txt", true) || name.endsWith(
                ".html",
                true
            ) || name.endsWith(".wpd", true) || name.endsWith(".odt", true) || name.endsWith(
                ".pages",
                true
            )
        }

        private fun isPresentation(name: String): Boolean {
            // Names are matched on how they end, so "deck.pptx" needs ".pptx" listed besides
            // ".ppt".
            return name.endsWith(".ppt", true) || name.endsWith(".pptx", true) || name.endsWith(
                ".pps",
                true
            ) || name.endsWith(".pot", true) || name.endsWith(".pptm", true) || name.endsWith(
                ".potx",
                true
            ) || name.endsWith(".potm", true) || name.endsWith(".odp", true) || name.endsWith(
                ".keynote",
                true
            )
        }

        private fun isSpreadsheet(name: String): Boolean {
            // Names are matched on how they end, so "book.xlsx" needs ".xlsx" listed besides ".xls".
            return name.endsWith(".xlsx", true) || name.endsWith(".xlsm", true) || name.endsWith(
                ".xltx",
                true
            ) || name.endsWith(".xltm", true) || name.endsWith(".xls", true) || name.endsWith(
                ".dif",
                true
            ) || name.endsWith(".csv", true) || name.endsWith(".ods", true) || name.endsWith(
                ".ots",
                true
            ) || name.endsWith(".uos", true)
        }
    }
}
