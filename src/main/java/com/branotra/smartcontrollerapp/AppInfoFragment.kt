/*
 * Shows the app information screen. createInstance builds the fragment with empty arguments and a
 * fixed key, onCreateView inflates its own layout, and onViewCreated sets the title through the
 * base class.
 */
package com.branotra.smartcontrollerapp

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class AppInfoFragment : GeneralInfo_Fragment() {

    companion object {
        const val  LogTAG = "AppInfoFragment"

        fun createInstance() : AppInfoFragment {

            val fg = AppInfoFragment()
            val args : Bundle = Bundle()
            fg.setArguments(args)
            // The key is set on the instance field, not in args, so the bundle stays empty.
            fg.Fragment_Key = "GI_APPINFO"
            return fg
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(LogTAG, "onCreateView, Bundle="+savedInstanceState)
        // The base class's result is discarded, and the view comes only from this fragment's
        // layout.
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val v = inflater.inflate(R.layout.fragment_appinfo,container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(LogTAG,"onViewCreated, Bundle="+savedInstanceState)
        super.onViewCreated(view, savedInstanceState)
        // This runs after the base onViewCreated, so the title is set once the base setup is done.
        super.changeTitle(R.string.app_info_title)

        val typeface = ApplicationClass.typeface_common
    }
}
