// Stand-in for the device's media store, which Robolectric doesn't have: a ContentProvider for
// the authority "media" that keeps each inserted row and stores its file under the app's external
// files folder at RELATIVE_PATH/DISPLAY_NAME. Set it up with
// Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY).
package com.lanvetro.driverapp.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class StandInMediaStore : ContentProvider() {
  val rows = linkedMapOf<Uri, ContentValues>()

  fun fileOf(uri: Uri): File {
    val row = rows[uri] ?: throw IllegalArgumentException("No row $uri")
    val relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
    return File(context!!.getExternalFilesDir(null), "$relativePath/${row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
  }

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentUris.withAppendedId(uri, rows.size + 1L)
    rows[row] = ContentValues(values)
    return row
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = fileOf(uri).apply { parentFile!!.mkdirs() }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val row = rows[uri] ?: return 0
    row.putAll(values)
    return 1
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

  override fun getType(uri: Uri): String? = null
}
