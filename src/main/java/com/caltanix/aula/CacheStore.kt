/*
 * Caches string values per key in two places, a JSON file under the app's files directory and a
 * private SharedPreferences store, and keeps two offline queues in the same preferences. Reads
 * prefer the file and fall back to preferences, while writes and removals touch both. File errors
 * are swallowed, so the preferences side still updates. Pending lesson ids and pending operations
 * are string sets, each update reading the set, changing a copy and writing it back. Operations
 * are JSON strings tagged with a uuid, which removal matches by substring.
 */
package com.caltanix.aula

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class CacheStore(context: Context) {

    private val appContext = context.applicationContext

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(
            "caltanix_cache",
            Context.MODE_PRIVATE
        )

    /**
     * Created eagerly so the first write has a directory; clear deletes its parent, which is why
     * put calls mkdirs again.
     */
    private val jsonDir = File(
        appContext.filesDir,
        "offline/json"
    ).apply {

        mkdirs()
    }

    fun get(key: String): String? {

        // 1. Primeiro tenta arquivo JSON local.
        val file = jsonFile(key)

        // An empty file, an unreadable one or one holding only whitespace falls through to the
        // preferences copy.
        if (
            file.isFile &&
            file.length() > 0L
        ) {
            val text = runCatching {
                file.readText(Charsets.UTF_8)
            }.getOrNull()

            if (text != null && text.isNotBlank()) {
                return text
            }
        }

        // 2. Caso contrário, lê de SharedPreferences.
        return prefs.getString(key, null)
    }

    /**
     * Writes the file first and the preferences second, so after a failed file write get still
     * finds the value in preferences.
     */
    fun put(
        key: String,
        value: String
    ) {

        // 1. Salva imediatamente em JSON local.
        runCatching {
            jsonDir.mkdirs()

            val target = jsonFile(key)

            // Writing to a sibling temp file and then renaming means a partial write never
            // replaces the target.
            val temp = File(
                jsonDir,
                "${target.name}.tmp"
            )

            temp.writeText(
                value,
                Charsets.UTF_8
            )

            // The old target is deleted first because renameTo may fail when the destination
            // exists; if rename still fails, the temp file is copied over and removed.
            if (target.exists()) {
                target.delete()
            }

            if (!temp.renameTo(target)) {
                temp.copyTo(
                    target,
                    overwrite = true
                )

                temp.delete()
            }
        }

        // 2. Também grava em SharedPreferences.
        prefs.edit()
            .putString(key, value)
            .apply()
    }

    fun remove(key: String) {

        // 1. Remove de SharedPreferences.
        prefs.edit()
            .remove(key)
            .apply()

        // 2. Remove cópia em JSON.
        runCatching {
            jsonFile(key).delete()
        }
    }

    fun queueProgress(lessonId: Int) {

        // The set returned by getStringSet must not be modified, so a mutable copy is edited and
        // saved; the same pattern recurs below.
        val current = prefs.getStringSet(
            "pending_progress",
            emptySet()
        ).orEmpty().toMutableSet()

        // Being a set, queueing the same lesson twice keeps a single entry.
        current.add(lessonId.toString())

        prefs.edit()
            .putStringSet(
                "pending_progress",
                current
            )
            .apply()
    }

    fun pendingProgress(): Set<Int> {

        return prefs.getStringSet(
            "pending_progress",
            emptySet()
        ).orEmpty()

            .mapNotNull {
                // Entries that are not integers are dropped silently.
                it.toIntOrNull()
            }

            .toSet()
    }

    fun removePendingProgress(lessonId: Int) {

        val current = prefs.getStringSet(
            "pending_progress",
            emptySet()
        ).orEmpty().toMutableSet()

        current.remove(lessonId.toString())

        prefs.edit()
            .putStringSet(
                "pending_progress",
                current
            )
            .apply()
    }

    fun queueOperation(
        uuid: String,
        type: String,
        payloadJson: String
    ) {

        val current = prefs.getStringSet(
            "pending_operations",
            emptySet()
        ).orEmpty().toMutableSet()

        // The string is assembled by template with uuid and type inserted as they are, so
        // payloadJson must already be valid JSON for the entry to parse.
        current.add(
            """{"uuid":"$uuid","type":"$type","payload":$payloadJson}"""
        )

        prefs.edit()
            .putStringSet(
                "pending_operations",
                current
            )
            .apply()
    }

    fun queueRequest(
        path: String,
        body: JsonObject
    ) {

        val payload = JsonObject().apply {

            addProperty(
                "path",
                path
            )

            add(
                "body",
                body.deepCopy()
            )
        }

        // Each call gets a fresh random uuid, so identical requests still form distinct entries.
        queueOperation(
            uuid = UUID.randomUUID().toString(),
            type = "request",
            payloadJson = payload.toString()
        )
    }

    fun pendingOperations(): Set<String> {

        return prefs.getStringSet(
            "pending_operations",
            emptySet()
        ).orEmpty().toSet()
    }

    fun removeOperation(uuid: String) {

        val current = prefs.getStringSet(
            "pending_operations",
            emptySet()
        ).orEmpty().toMutableSet()

        // Every entry whose text contains the uuid field with this value is removed, not just the
        // first.
        val filtered = current.filterNot {

            it.contains(
                """"uuid":"$uuid""""
            )

        }.toSet()

        prefs.edit()
            .putStringSet(
                "pending_operations",
                filtered
            )
            .apply()
    }

    fun clear() {

        // 1. Limpa SharedPreferences.
        prefs.edit()
            .clear()
            .apply()

        // 2. Apaga o diretório offline, incluindo o JSON local.
        runCatching {
            // Deletes the whole offline tree, including jsonDir and any leftover temp files.
            File(
                appContext.filesDir,
                "offline"
            ).deleteRecursively()
        }
    }

    private fun jsonFile(key: String): File {

        // Hashing gives a fixed 64-character hex name for any key, so keys with slashes or odd
        // characters still map to one flat file, e.g. any key becomes a 64-character hex name plus
        // ".json".
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(
                key.toByteArray(
                    Charsets.UTF_8
                )
            )
            .joinToString("") {
                "%02x".format(it)
            }

        return File(
            jsonDir,
            "$digest.json"
        )
    }

}
