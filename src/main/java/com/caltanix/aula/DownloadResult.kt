/*
 * Carries a downloaded file together with its MIME type and display name.
 */
package com.caltanix.aula

import java.io.File

data class DownloadResult(val file: File, val mimeType: String, val fileName: String)
