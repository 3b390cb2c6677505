/*
 * Puts a CSV file into a public Norrario folder and reads the display name and size of a content
 * URI. On Android 10 and later the file is copied into Downloads/Norrario through MediaStore, and
 * the source file stays in place. On older versions the file is renamed into a Norrario folder at
 * the storage root, and a media scan broadcast is sent for it. Each query helper reads one column
 * from the first row of a cursor, then closes it.
 */
package norrario.procutterrd.procuttercommon.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileInputStream

class FileUtil {
    companion object {
        /**
         * Used as a subfolder of Downloads on Android 10 and later, and as a folder at the
         * external storage root before that.
         */
        private const val FOLDER_NAME = "Norrario"

        fun moveFileLocation(context: Context, originalPath: String, newName: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: copy the file into Downloads through MediaStore
                val resolver: ContentResolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                    // The file is placed under Downloads/Norrario with the name given as newName.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME)
                }

                // If insert returns null, the let block is skipped and nothing is copied or
                // reported.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                uri?.let {
                    try {
                        // use closes both streams, also when the copy fails.
                        FileInputStream(originalPath).use { input ->
                            resolver.openOutputStream(it).use { output ->
                                val buffer = ByteArray(1024)
                                var length: Int
                                // read returns the number of bytes it filled, or -1 at end of
                                // stream. also stores that number in length before the comparison,
                                // so the write takes only the bytes read in this pass, such as 300
                                // of the 1024 on the last pass.
                                while (input.read(buffer).also { bytesRead -> length = bytesRead } != -1) {
                                    output?.write(buffer, 0, length)
                                }
                            }
                        }
                    }
                    catch (e: Exception) {
                        // The entry made for the copy is removed again.
                        resolver.delete(it, null, null)
                        Toast.makeText(context, "Error: \n $e", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }
            }
            else {
                val folder = File("${Environment.getExternalStorageDirectory()}/$FOLDER_NAME")
                if (!folder.exists()) {
                    // If the folder cannot be made, the method returns before the rename, so the
                    // file stays at originalPath.
                    if (!folder.mkdirs()) {
                        Log.e("FileUtil", "Could not create directory.")
                        return
                    }
                }

                val location = File(originalPath)
                val destination = File(folder, newName)
                // renameTo returns false when the move fails, and the broadcast below is still
                // sent for the destination.
                if (location.renameTo(destination)) {
                    location.delete()
                }

                @Suppress("DEPRECATION")
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                // Uri.fromFile gives a file URI for the destination path, which the scanner reads.
                intent.data = Uri.fromFile(destination)
                context.applicationContext.sendBroadcast(intent)
            }
        }

        fun findFileName(context: Context, path: Uri): String {
            // query returns a null cursor when the URI cannot be queried, and the elvis operator
            // then yields an empty string.
            return context.contentResolver.query(path, null, null, null, null)?.let { cursor ->
                val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                val name: String = cursor.getString(nameIndex)
                cursor.close()
                name
            } ?: ""
        }

        fun findFileSize(context: Context, path: Uri): Int {
            // Works like findFileName, but reads the SIZE column as an Int and returns 0 when
            // there is no cursor.
            return context.contentResolver.query(path, null, null, null, null)?.let { cursor ->
                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                cursor.moveToFirst()
                val size = cursor.getInt(sizeIndex)
                cursor.close()
                size
            } ?: 0
        }
    }
}
