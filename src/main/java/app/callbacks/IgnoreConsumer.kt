package app.callbacks

import io.reactivex.functions.Consumer

/** Consumer that ignores emitted integers */
object IgnoreConsumer:Consumer<Any>{
    override fun accept(o:Any){
        // Values other than Int throw ClassCastException here.
        val key=o as Int
    }
}
