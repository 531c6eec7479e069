package app.callbacks

import android.net.Uri
import app.media.AppConfig
import app.media.UriCopier
import com.blankj.utilcode.util.FileUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

/** Emits the path of the file copied from the URI input */
class UriToFileSource(private val uri:Uri,private val fileName:String):ObservableOnSubscribe<String>{
    /**
     * Empties the temp directory, copies the URI there as fileName, and emits the path. If the
     * copy is not a readable regular file, it signals an IllegalArgumentException.
     */
    override fun subscribe(emitter:ObservableEmitter<String>){
        FileUtils.deleteAllInDir(AppConfig.tempDir())
        val dest=AppConfig.tempFilePath(fileName)
        val copied=UriCopier.copyToFile(uri,dest)
        // Null from the copier or a path that fails the file checks both lead to onError, with no
        // message.
        if(copied != null && File(copied).let{f->f.exists()&&f.canRead()&&!f.isDirectory}){
            emitter.onNext(copied)
        } else{
            val ex=IllegalArgumentException()
            emitter.onError(ex)
        }
    }
}
