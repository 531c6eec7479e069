/*
 * Gives fragments a fixed setup order. onCreate calls initViewModel, and onCreateView inflates
 * getLayoutId without attaching it to the container. onActivityCreated then calls initViews and
 * then bindListeners, and onDestroyView calls clearViews. Because of this order, subclasses can
 * use their view model in both view setup and listeners.
 */
package app.music.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    abstract fun bindListeners()

    abstract fun initViews()

    open fun initViewModel() {}

    open fun clearViews() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        bindListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
