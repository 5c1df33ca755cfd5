/*
 * Receives incoming files into a chosen document tree, the shared Downloads collection or an app
 * folder. It keeps the received-file list and the pending-part markers in SharedPreferences. In
 * key mode it instead holds a device signing key and an AES key in AndroidKeyStore, plus an
 * encrypted pairing list. The four untyped fields change meaning by constructor, so each method
 * works only on an instance built for its mode and casts the fields to match. A transfer calls
 * clearPoll to open a target and get a token, then buildMutations for each Base64 chunk, then
 * postFinal or abort. While a target is open its URI stays marked partial, so the next
 * download-mode construction deletes any leftovers.
 */
package app.downloads

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64

import androidx.core.content.FileProvider

import common.toReceived

import app.transfer.DocumentRenameTask
import app.transfer.Incoming
import app.transfer.LocalFinishTask
import app.transfer.PendingClearTask
import app.transfer.Received
import app.transfer.Target

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray

/**
 * Выбор папки (дерево SAF) сохраняется между запусками; если не выбрана —
 * сохраняем в общие Загрузки. Список принятых файлов ведётся внутри
 * приложения, но запись файла — через системные процедуры.
 *
 * В режиме 2 вместо этого хранит ключ устройства в AndroidKeyStore и
 * зашифрованный список пар; с [PairArrayMap] даёт доступ к его парам.
 */
@Suppress("UNCHECKED_CAST")
class DownloadStore {

    /** Context (загрузки) или KeyStore (ключи). */
    @JvmField
    var provider: Any? = null

    /** ContentResolver (загрузки) или AtomicFile со списком пар (ключи). */
    @JvmField
    var storage: Any? = null

    /** SharedPreferences (загрузки) или алиас ключа подписи (ключи). */
    @JvmField
    var config: Any? = null

    /**
     * Принятые, но ещё не финализированные .part-файлы по токену (загрузки),
     * алиас ключа шифрования (ключи) или обёрнутый [PairArrayMap].
     */
    @JvmField
    val state: Any?

    constructor(map: PairArrayMap) {
        // Only state is set here; provider, storage and config stay null, so only the pair-access
        // methods work on such an instance.
        state = map
    }

    /**
     * Mode 2 builds the key store; every other value builds the download store.
     */
    constructor(context: Context, mode: Int) {
        when (mode) {
            2 -> {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                provider = keyStore
                // The encrypted pairing list lives in the no-backup directory; AtomicFile lets
                // savePairings replace it in one step.
                storage = AtomicFile(File(context.noBackupFilesDir, "pairings.aes"))
                config = "yabradrop-identity-p256"
                // Both strings are aliases of entries inside AndroidKeyStore: the signing key pair
                // and the AES key.
                state = "yabradrop-pairings-aes"
            }
            else -> {
                // provider and storage must be assigned before the cleanup loop below, because
                // deleteUri casts both.
                provider = context
                storage = context.contentResolver
                val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                config = prefs
                state = LinkedHashMap<String, Incoming>()
                // Недописанные с прошлого запуска файлы удаляются.
                for (value in prefs.getStringSet(KEY_PARTIAL, emptySet()) ?: emptySet()) {
                    // A failure on one leftover URI is swallowed, so the rest are still tried and
                    // construction never fails on cleanup.
                    try {
                        deleteUri(Uri.parse(value))
                    } catch (ignored: Throwable) {
                    }
                }
                (config as SharedPreferences).edit().remove(KEY_PARTIAL).apply()
            }
        }
    }

    // ---- Доступ к парам ------------------------------------------------------

    /** Заполняет [array] ключами (column = 0) или значениями (column = 1). */
    fun fillArray(array: Array<Any?>, column: Int): Array<Any?> {
        // Follows the Collection.toArray(T[]) contract: the caller's array is reused if it is
        // large enough, otherwise a new one of the same component type is allocated.
        var result = array
        val size = (state as PairArrayMap).size
        if (result.size < size) {
            result = java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
        }
        for (index in 0 until size) {
            result[index] = getAt(index, column)
        }
        // When the supplied array is longer than the map, a null after the last element marks the
        // end, as toArray does.
        if (result.size > size) {
            result[size] = null
        }
        return result
    }

    /**
     * Pairs are stored flat, key then value, so pair index 3 with column 1 reads array[7].
     */
    fun getAt(index: Int, column: Int): Any? =
        (state as PairArrayMap).array[(index shl 1) + column]

    fun removeAt(index: Int) {
        (state as PairArrayMap).removeAt(index)
    }

    // ---- Выбор папки --------------------------------------------------------

    fun getFolderUri(): Uri? =
        (config as SharedPreferences).getString(KEY_FOLDER, null)?.let(Uri::parse)

    // ---- Запись входящего файла --------------------------------------------

    /**
     * Начинает приём файла: открывает выходной поток в выбранной папке (или в
     * общих Загрузках по умолчанию). Возвращает токен для [buildMutations]/[postFinal]/[abort];
     * бросает IllegalArgumentException, если размер недопустим или файл не помещается.
     */
    @Synchronized
    fun clearPoll(name: String, mime: String, size: Long): String {
        // Throws IllegalArgumentException for sizes outside 0 to 600,000,000 bytes, or when free
        // space minus the bytes still owed to open transfers is too small.
        require(size in 0L..600_000_000L && hasFreeSpace(size))

        // The random token keys the in-progress map and also names the temporary .part file, so
        // concurrent transfers never collide.
        val token = UUID.randomUUID().toString()
        // Forbidden path and control characters become underscores; trimming spaces and dots turns
        // a name like "..." blank, so it falls back to the fixed default.
        val safeName = name.replace(FILENAME_FORBIDDEN, "_").trim(' ', '.')
        val displayName = safeName.ifBlank { "Файл" }

        // Расширение до 16 символов сохраняется при обрезке длинного имени.
        val extension = displayName.substringAfterLast('.', "")
            .takeIf { it.isNotBlank() && it.length <= 16 }
        // Final names are at most 100 characters; with extension "pdf", a long base is cut to 96
        // characters, so base, dot and extension make exactly 100.
        val finalName = when {
            displayName.length <= 100 -> displayName
            // Without a usable extension (none, or one longer than 16 characters) the name is
            // simply cut to 100 characters.
            extension == null -> displayName.take(100)
            else -> {
                val base = displayName.lastIndexOf('.').let {
                    when { it == -1 -> displayName; else -> displayName.substring(0, it) }
                }
                base.take(99 - extension.length) + "." + extension
            }
        }
        val effectiveMime = when {
            // A name ending in .apk always gets the package-archive type, whatever type the sender
            // claimed.
            displayName.endsWith(".apk", ignoreCase = true) -> "application/vnd.android.package-archive"
            // Any other claimed type is kept only if it is at most 127 characters and shaped
            // type/subtype; otherwise octet-stream is used.
            mime.length <= 127 && MIME_REGEX.matches(mime) -> mime
            else -> null
        } ?: "application/octet-stream"

        // Destination order: the chosen SAF tree first, else MediaStore Downloads on Android 10
        // and later, else a .part file in getDownloadDir.
        val tree = getFolderUri()
        val target = when {
            tree != null -> createTreeDocument(tree, finalName, effectiveMime, token)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> createMediaStoreFile(finalName, effectiveMime)
            else -> createLocalFile(finalName, token)
        }
        try {
            // Marking partial comes before registering the token, so a crash from here on still
            // leaves the URI for the next constructor to delete; setPartial throws if its commit
            // fails.
            setPartial(target.uri, true)
            (state as LinkedHashMap<String, Incoming>)[token] = Incoming(
                target = Target(target.uri, BufferedOutputStream(target.stream, 64000), target.name, target.finish),
                size = size,
                mime = effectiveMime,
                tree = tree,
            )
            return token
        } catch (e: Exception) {
            // On any failure after the target exists, its stream is closed and its file deleted
            // before rethrowing, so no orphan remains.
            try {
                target.stream.close()
            } catch (ignored: Throwable) {
            }
            try {
                deleteUri(target.uri)
            } catch (ignored: Throwable) {
            }
            throw e
        }
    }

    /** Записывает очередную порцию файла (Base64) по [token]. */
    @Synchronized
    fun buildMutations(token: String, base64: String): Boolean {
        // Unknown or already finished tokens return false instead of throwing.
        val entry = (state as LinkedHashMap<String, Incoming>)[token] ?: return false
        // 85336 Base64 characters decode to at most 64002 bytes, which bounds each chunk.
        require(base64.length <= 85336)
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        // Writing past the announced size throws IllegalStateException before any byte is written,
        // so written never exceeds size.
        check(entry.written + bytes.size <= entry.size)
        entry.target.stream.write(bytes)
        entry.written += bytes.size.toLong()
        return true
    }

    /** Сохраняет список пар, зашифрованный ключом из AndroidKeyStore: IV, затем шифротекст. */
    @Synchronized
    fun savePairings(text: String) {
        // Rejects text over 64000 characters or with more than 64 entries; JSONArray also throws
        // JSONException if the text is not a JSON array.
        require(text.length <= 64000 && JSONArray(text).length() <= 64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher supplies a fresh one on every save; it is read back below
        // and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        // The layout is the 12-byte GCM IV followed by the ciphertext with its 16-byte tag;
        // loadPairings splits it at offset 12.
        val data = iv + encrypted
        val file = storage as AtomicFile
        // AtomicFile writes to a side file; finishWrite swaps it in and failWrite discards it, so
        // a failed save leaves the previous list intact.
        val stream = file.startWrite()
        try {
            stream.write(data)
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    /** Завершает приём: закрывает поток, регистрирует файл в списке и возвращает его. */
    @Synchronized
    fun postFinal(token: String): Received {
        // Throws IllegalStateException for an unknown token, and again below if fewer bytes than
        // announced were written.
        val entry = checkNotNull((state as LinkedHashMap<String, Incoming>)[token])
        check(entry.written == entry.size)
        // Closing the 64000-byte buffer flushes its tail before finish() turns the temporary
        // target into the final file and returns its URI.
        entry.target.stream.close()
        val uri = entry.target.finish()
        // The provider's display name is preferred because the stored name may differ from the
        // requested one; the requested name is the fallback.
        val name = doQuery(uri) ?: entry.target.name
        val file = Received(uri, name, entry.mime, entry.size, entry.tree)
        try {
            // The new file goes first, so the stored list is newest first.
            val current = trustAuth
            val files = ArrayList<Received>(1 + current.size)
            files.add(file)
            files.addAll(current)
            saveFiles(files)
        } catch (e: Exception) {
            // Список не сохранился — удаляем принятый файл, чтобы он не остался без записи.
            try { deleteUri(uri) } catch (ignored: Throwable) {}
            // Rethrowing skips the lines below, so the token stays in the map and the partial mark
            // stays set.
            throw e
        }

        (state as LinkedHashMap<String, Incoming>).remove(token)
        // The partial mark is keyed by the original target URI recorded in clearPoll, not by the
        // URI returned from finish().
        setPartial(entry.target.uri, false)
        return file
    }

    /** Отменяет приём и удаляет уже записанную часть. */
    @Synchronized
    fun abort(token: String) {
        // An unknown token is ignored, so calling abort twice, or after postFinal, does nothing.
        val entry = (state as LinkedHashMap<String, Incoming>).remove(token) ?: return
        // Close and delete failures are swallowed, so the mark below is always cleared.
        try { entry.target.stream.close() } catch (ignored: Throwable) {}
        try { deleteUri(entry.target.uri) } catch (ignored: Throwable) {}
        setPartial(entry.target.uri, false)
    }

    fun deleteUri(uri: Uri): Boolean {
        // For file URIs, a file that is already gone counts as deleted.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(checkNotNull(uri.path))
            return !file.exists() || file.delete()
        }
        // SAF document URIs need DocumentsContract.deleteDocument; other content URIs, such as
        // MediaStore rows, go through ContentResolver.delete and succeed only if a row was
        // removed.
        val isDocument = DocumentsContract.isDocumentUri(provider as Context, uri)
        val resolver = storage as ContentResolver
        if (isDocument) {
            return DocumentsContract.deleteDocument(resolver, uri)
        }
        return resolver.delete(uri, null, null) > 0
    }

    fun doQuery(uri: Uri): String? {
        // File URIs have no provider to ask, so the last path segment serves as the name.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment
        return try {
            (storage as ContentResolver).query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Throwable) {
            // Any query failure or empty cursor yields null.
            null
        }
    }

    // ---- Запись файла -------------------------------------------------------

    fun createTreeDocument(tree: Uri, name: String, mime: String, token: String): Target {
        // The temporary document is created directly in the tree's root, with the hidden name
        // ".token.part" and the final MIME type.
        val treeRootId = DocumentsContract.getTreeDocumentId(tree)
        val treeRootUri = DocumentsContract.buildDocumentUriUsingTree(tree, treeRootId)
        val docUri = checkNotNull(
            DocumentsContract.createDocument(storage as ContentResolver, treeRootUri, mime, ".$token.part")
        )
        // The finish task gets the tree, its root id, this store, the final name and the temporary
        // URI; openStream deletes the document if no stream opens.
        return openStream(docUri, name, DocumentRenameTask(tree, treeRootId, this, name, docUri))
    }

    /** Uri для передачи файла другим приложениям: file:// заменяется на content:// через FileProvider. */
    fun shareUri(file: Received): Uri {
        val uri = file.uri
        if (uri.scheme != ContentResolver.SCHEME_FILE) return uri
        val context = provider as Context
        // The authority must match a FileProvider declared for the package; FileProvider throws
        // IllegalArgumentException for a path outside its configured roots.
        val authority = context.packageName + ".files"
        val path = checkNotNull(uri.path)
        return FileProvider.getUriForFile(context, authority, File(path))
    }

    fun createLocalFile(displayName: String, token: String): Target {
        val dir = getDownloadDir()
        // mkdirs in getDownloadDir can fail without reporting it, so the directory is checked here
        // and IllegalStateException is thrown if it is missing.
        check(dir.isDirectory)
        // The part file is named after the token; the directory and display name go to the finish
        // task.
        val part = File(dir, ".$token.part")
        val uri = Uri.fromFile(part)
        val stream = FileOutputStream(part)
        return Target(uri, stream, displayName, LocalFinishTask(dir, this, displayName, part))
    }

    /** Есть ли место под [size] байт с учётом ещё не дописанных файлов. */
    @Synchronized
    fun hasFreeSpace(size: Long): Boolean {
        // Uses the same range as clearPoll, so negative or oversized requests fail before any disk
        // query.
        if (size !in 0L..600_000_000L) return false
        val tree = getFolderUri()
        @Suppress("DEPRECATION")
        val dir = when {
            // Without a tree, the download directory is measured before Android 10; from Android
            // 10 on, the primary external storage root stands in.
            tree == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> getDownloadDir()
            tree == null -> Environment.getExternalStorageDirectory()
            // A tree on the external storage provider is measured only when its document id is on
            // the primary volume; other volumes and providers give no directory.
            tree.authority == "com.android.externalstorage.documents" ->
                if (DocumentsContract.getTreeDocumentId(tree).startsWith("primary:")) {
                    Environment.getExternalStorageDirectory()
                } else {
                    null
                }
            else -> null
        }
        // A missing directory or a StatFs failure gives null, and null lets the check pass.
        val available = dir?.let { runCatching { StatFs(it.absolutePath).availableBytes }.getOrNull() }
        // Bytes still owed by open transfers are reserved: with 500 MB free and a 300 MB transfer
        // at 100 MB written, 200 MB is reserved, so a new file of up to 300 MB fits.
        val reserved = (state as LinkedHashMap<String, Incoming>).values.sumOf { it.size - it.written }
        return available == null || available - reserved >= size
    }

    fun getDownloadDir(): File {
        val context = provider as Context
        // Public Downloads is used only before Android 10, and only with the legacy write
        // permission granted.
        val hasLegacyWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val base = if (hasLegacyWrite) {
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            // Otherwise the app-specific external Downloads directory is used, or internal storage
            // when external storage is unavailable.
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        }
        return File(base, "RaltavoDrop").apply { if (!isDirectory) mkdirs() }
    }

    // ---- Список принятых файлов --------------------------------------------

    val trustAuth: ArrayList<Received>
        /**
         * Each read parses the stored JSON anew and returns a fresh list, so callers may change
         * it; an absent key reads as an empty list.
         */
        @Synchronized get() {
            val array = JSONArray((config as SharedPreferences).getString(KEY_FILES, "[]"))
            val length = array.length()
            val files = ArrayList<Received>(length)
            for (index in 0 until length) {
                // getJSONObject throws JSONException if an element is not an object.
                val item = array.getJSONObject(index)
                files.add(item.toReceived())
            }
            return files
        }

    /** Файл в общих «Загрузках» через MediaStore, пока помеченный как IS_PENDING. */
    fun createMediaStoreFile(name: String, mime: String): Target {
        // IS_PENDING set to 1 hides the new item from other apps while it is written;
        // PendingClearTask gets the URI as the finish step.
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // MediaStore may alter the display name on a clash, which is why postFinal queries the
            // name back.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RaltavoDrop")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = checkNotNull(
            (storage as ContentResolver).insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        )
        return openStream(uri, name, PendingClearTask(this, uri))
    }

    fun openStream(uri: Uri, name: String, finish: () -> Uri): Target {
        try {
            // Mode "w" opens for writing; a null stream becomes IllegalStateException.
            val stream = checkNotNull((storage as ContentResolver).openOutputStream(uri, "w"))
            return Target(uri, stream, name, finish)
        } catch (e: Exception) {
            // If opening fails, the just-created entry is deleted before rethrowing, so no empty
            // file or row is left.
            try { deleteUri(uri) } catch (ignored: Throwable) {}
            throw e
        }
    }

    // ---- Ключи --------------------------------------------------------------

    /** Открытый ключ устройства (P-256) как несжатая точка 04 || X || Y в Base64. */
    @Synchronized
    fun identityPublicKey(): String {
        val keyStore = provider as KeyStore
        val alias = config as String
        if (!keyStore.containsAlias(alias)) {
            // Generating through the keystore type keeps the private key inside AndroidKeyStore,
            // limited to signing and verifying with SHA-256; it is created once and then reused.
            val generator = KeyPairGenerator.getInstance("EC", keyStore.type)
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests("SHA-256")
                    .build()
            )
            generator.generateKeyPair()
        }
        // The public key is read from the keystore certificate for the alias.
        val point = (keyStore.getCertificate(alias).publicKey as ECPublicKey).w
        // Each coordinate is padded to 32 bytes, so the encoding is always 65 bytes, which is 88
        // Base64 characters.
        val prefix = byteArrayOf(4) + toFixed32(point.affineX)
        return Base64.encodeToString(prefix + toFixed32(point.affineY), Base64.NO_WRAP)
    }

    /** Читает и расшифровывает список пар; без файла — пустой список. */
    @Synchronized
    fun loadPairings(): String {
        val file = storage as AtomicFile
        // No file yet means no pairings, returned as an empty JSON array.
        if (!file.baseFile.exists()) return "[]"
        val data = file.readFully()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 29 bytes is the least that holds a 12-byte IV, a 16-byte tag and one byte of ciphertext;
        // anything shorter, or longer than 100,000 bytes, throws IllegalStateException.
        check(data.size in 29..100_000)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, data, 0, 12))
        // doFinal verifies the tag and throws if the data was changed or the key differs.
        val plain = cipher.doFinal(data, 12, data.size - 12)
        return String(plain, Charsets.UTF_8)
    }

    /**
     * Отмечает запись как незавершённую или снимает отметку; отмеченные
     * удаляются при следующем создании хранилища.
     */
    fun setPartial(uri: Uri, value: Boolean) {
        val prefs = config as SharedPreferences
        // The returned set is copied before editing, because Android forbids modifying the set
        // that getStringSet hands back.
        val current = (prefs.getStringSet(KEY_PARTIAL, emptySet()) ?: emptySet()).toMutableSet()
        val key = uri.toString()
        if (value) current.add(key) else current.remove(key)
        // commit writes synchronously, and a failed write throws, so callers never continue on an
        // unrecorded mark.
        check(prefs.edit().putStringSet(KEY_PARTIAL, current).commit())
    }

    /**
     * Удаляет присланный файл вместе с записью. Запись выкидывается из списка
     * только после того, как файл реально удалён; если файла нет в списке или
     * удалить не вышло — возвращает false, список не меняется.
     */
    @Synchronized
    fun addFile(file: Received): Boolean {
        // A file that is not in the list returns false without touching storage.
        trustAuth.firstOrNull { it.uri == file.uri } ?: return false
        // Deletion comes first; if it fails, the list is left as it is.
        if (!deleteUri(file.uri)) return false
        // The list is read again and every entry with this URI is dropped.
        saveFiles(trustAuth.filterNotTo(ArrayList()) { it.uri == file.uri })
        return true
    }

    /** Сохраняет список принятых файлов. */
    fun saveFiles(files: ArrayList<Received>) {
        val array = JSONArray()
        files.forEach { array.put(it.toJson()) }
        // The whole list is rewritten with a synchronous commit; a failure throws
        // IllegalStateException, which lets postFinal roll back.
        check((config as SharedPreferences).edit().putString(KEY_FILES, array.toString()).commit())
    }

    /** Подписывает [data] ключом устройства; подпись DER переводится в r || s по 32 байта, Base64. */
    @Synchronized
    fun sign(data: ByteArray): String {
        // Accepts 1 to 8192 bytes, which the keystore hashes with SHA-256.
        require(data.size in 1..8192)
        // identityPublicKey must have created the key first; otherwise casting the missing entry
        // throws.
        val entry = (provider as KeyStore).getEntry(config as String, null) as KeyStore.PrivateKeyEntry
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        signature.update(data)
        val der = signature.sign()
        // Expects a DER SEQUENCE (tag 48) whose one-byte length covers the rest of the array, so a
        // 71-byte signature carries 69 at index 1.
        check(der.size in 8..72 && der[0].toInt() == 48 && der[1].toInt() == der.size - 2)
        var position = 2

        // Читает очередное INTEGER из последовательности DER.
        fun readInteger(): ByteArray {
            // Each element must be an INTEGER (tag 2) with a one-byte length.
            check(der[position++].toInt() == 2)
            val length = der[position++].toInt()
            // Up to 33 bytes allows for the leading zero that DER adds when the top bit of a
            // 32-byte value is set.
            check(length in 1..33 && position + length <= der.size)
            val value = der.copyOfRange(position, position + length)
            position += length
            // Signum 1 reads the bytes as unsigned, and toFixed32 pads or drops the sign byte to
            // reach exactly 32.
            return toFixed32(BigInteger(1, value))
        }

        // r is read before s, giving a 64-byte raw signature of 88 Base64 characters.
        return Base64.encodeToString(readInteger() + readInteger(), Base64.NO_WRAP)
    }

    /** Ключ AES-256 для списка пар; создаётся при первом обращении. */
    fun secretKey(): SecretKey {
        val keyStore = provider as KeyStore
        val alias = state as String
        // An existing key under the alias in state is reused, so pairings saved earlier stay
        // readable.
        val existing = keyStore.getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        // The AES-256 key is restricted to GCM without padding, which matches the cipher in
        // savePairings and loadPairings.
        val generator = KeyGenerator.getInstance("AES", keyStore.type)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        /**
         * Keys in the download preferences: the folder URI, the received-file JSON list and the
         * set of partial URIs.
         */
        private const val KEY_FOLDER: String = "folder"
        private const val KEY_FILES: String = "files"
        private const val KEY_PARTIAL: String = "partial"
        /**
         * Matches backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
         * and control characters 0 to 31.
         */
        private val FILENAME_FORBIDDEN = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")
        /**
         * One or more word characters, dots, pluses or hyphens on each side of a single slash.
         */
        private val MIME_REGEX = Regex("[\\w.+-]+/[\\w.+-]+")

        /** Добавляет к имени « (2)», « (3)»… перед расширением, пока [exists] подтверждает занятость. */
        @JvmStatic
        fun uniqueFileName(name: String, exists: (String) -> Boolean): String {
            if (!exists(name)) return name
            // A dot at index 0 is not treated as an extension, so ".bashrc" becomes ".bashrc (2)";
            // without a dot, the suffix goes at the end.
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            val base = name.substring(0, dot)
            val extension = name.substring(dot)
            var counter = 2
            // With "photo.jpg" and "photo (2).jpg" taken, the loop stops at 3 and the result is
            // "photo (3).jpg".
            while (exists("$base ($counter)$extension")) counter++
            return "$base ($counter)$extension"
        }

        /** Беззнаковое число ровно в 32 байта, выровненное вправо. */
        @JvmStatic
        fun toFixed32(value: BigInteger): ByteArray {
            // toByteArray uses two's complement, so a value with its top bit set gets an extra
            // leading zero byte.
            val bytes = value.toByteArray()
            val count = minOf(bytes.size, 32)
            val result = ByteArray(32)
            // Only the last 32 bytes are copied, right-aligned: 255 gives [0, -1], which lands in
            // the final two bytes with zeros before them.
            System.arraycopy(bytes, bytes.size - count, result, 32 - count, count)
            return result
        }

        /**
         * Equality follows the Set contract: equal size plus one-way containment.
         */
        @JvmStatic
        fun setEquals(set: Set<*>, other: Any?): Boolean {
            if (set === other) return true
            if (other is Set<*>) {
                return try {
                    set.size == other.size && set.containsAll(other)
                } catch (e: NullPointerException) {
                    // A collection that rejects nulls or foreign element types throws from
                    // containsAll, and that counts as unequal.
                    false
                } catch (e: ClassCastException) {
                    false
                }
            }
            return false
        }
    }
}
