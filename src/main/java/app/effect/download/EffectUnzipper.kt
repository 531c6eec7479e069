/*
 * Decrypts a downloaded effect package with AES256JNCryptor and the shared password, writes the
 * plain zip to the effect's temp.zip, and extracts its entries into the effect's own directory.
 * Entries whose canonical path falls outside that directory are skipped. Afterwards the encrypted
 * file and temp.zip are deleted, and the effect's name is removed from
 * EffectStorage.activeEffects. The incoming string is returned unchanged, so this fits as a map
 * step after a download emits its path.
 */
package app.effect.download

import com.brinelin.vidLight.model.VideoEffect
import io.reactivex.functions.Function
import org.cryptonode.jncryptor.AES256JNCryptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/** The password the effect packages are encrypted with (the content server stand-in reads it too). */
internal const val ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER"

class EffectUnzipper(private val zipFile: File, private val effect: VideoEffect) : Function<String, String> {

    /**
     * The whole encrypted file is read into memory. A decrypt failure throws before anything is
     * written, so both files and the activeEffects entry stay as they were.
     */
    override fun apply(path: String): String {
        val zipPath = zipFile.absolutePath
        val destPath = EffectStorage.getTempZipPath(effect.effectName)
        val cryptor = AES256JNCryptor()

        val encryptedFile = File(zipPath)
        val encryptedBytes = encryptedFile.readBytes()
        val passwordChars = ZIP_PASSWORD.toCharArray()
        val plainBytes = cryptor.decryptData(encryptedBytes, passwordChars)

        FileOutputStream(File(destPath)).also { fos ->
            fos.write(plainBytes)
            fos.flush()
        }.close()

        val effectName = effect.effectName
        val outputDir = "${EffectStorage.effectDir}/$effectName"
        // The trailing separator keeps sibling folders out. With outputRoot "/e/fire/", an entry
        // "../fireX/a" resolves to "/e/fireX/a", which fails the prefix check.
        val outputRoot = File(outputDir).canonicalPath + File.separator

        ZipInputStream(FileInputStream(destPath)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                val entryName = entry.name
                // Skip entries whose path would leave the effect directory
                if (!File("${outputDir}${File.separator}$entryName").canonicalPath.startsWith(outputRoot)) {
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    // Directory entry names end in a slash, so "img/" becomes "img". mkdirs also
                    // creates any missing parents.
                    val dirName = entryName.substring(0, entryName.length - 1)
                    val targetDir = File("${outputDir}${File.separator}$dirName")
                    targetDir.mkdirs()
                } else {
                    val file = File("${outputDir}${File.separator}$entryName")
                    // An existing file is overwritten, because FileOutputStream truncates it.
                    if (!file.exists()) {
                        file.parentFile.mkdirs()
                        file.createNewFile()
                    }
                    FileOutputStream(file).use { fos ->
                        val buffer = ByteArray(1024)
                        // read returns -1 at the end of the current entry, not at the end of the
                        // whole archive.
                        var bytesRead = zis.read(buffer)
                        while (bytesRead != -1) {
                            fos.write(buffer, 0, bytesRead)
                            fos.flush()
                            bytesRead = zis.read(buffer)
                        }
                    }
                }
                entry = zis.nextEntry
            }
        }

        zipFile.delete()
        File(EffectStorage.getTempZipPath(effect.effectName)).delete()
        EffectStorage.activeEffects.remove(effect.effectName)

        return path
    }
}
