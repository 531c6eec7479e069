/*
 * Copies the given URI into the app's temp directory under fileName and emits the copy's path. If
 * the copy is missing or unreadable, it signals an error.
 */
package app.callbacks

import android.net.Uri
import app.media.AppConfig
import app.media.UriCopier
import com.blankj.utilcode.util.FileUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

/** Emits the path of the file copied from the URI input */
class ImageUriToPathSource(private val uri:Uri,private val fileName:String):ObservableOnSubscribe<String>{
    override fun subscribe(emitter:ObservableEmitter<String>){
        // The whole temp directory is emptied before the copy, so any file left there by an
        // earlier operation is gone after this runs.
        FileUtils.deleteAllInDir(AppConfig.tempDir())
        val dest=AppConfig.tempFilePath(fileName)
        val copied=UriCopier.copyToFile(uri,dest)
        // A path counts only if it is non-null and names an existing, readable file that is not a
        // directory. Any other result reaches subscribers as an IllegalArgumentException with no
        // message.
        if(copied != null && File(copied).let{f->f.exists()&&f.canRead()&&!f.isDirectory}){
            emitter.onNext(copied)
        } else{
            val ex=IllegalArgumentException()
            emitter.onError(ex)
        }
    }
}
