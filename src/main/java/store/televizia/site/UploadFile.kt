/*
 * Pairs a form field name with the content Uri to upload for it.
 */
package store.televizia.site

import android.net.Uri

class UploadFile(val field: String, val uri: Uri)
