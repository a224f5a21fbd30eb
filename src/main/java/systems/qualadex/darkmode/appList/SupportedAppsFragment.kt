/*
 * Builds the list screen by observing an AppListViewModel. Each appList emission is diffed into
 * one RecyclerViewAdapter, and once done turns true the empty notice shows if the list has no
 * rows. Both observers are tied to viewLifecycleOwner, so they stop when the fragment's view is
 * destroyed.
 */
package systems.qualadex.darkmode.appList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import systems.qualadex.darkmode.R

class SupportedAppsFragment : Fragment() {

    private val TAG = "SupportedAppsFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_app_list, container, false)

        val phoneSupported = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            getString(R.string.PHONE_SUPPORTED_KEY), false)

        // viewModels() scopes the model to this fragment, so it outlives view recreation.
        val appListViewModel: AppListViewModel by viewModels()
        // With no context, no adapter or observers are set up and the bare layout is returned.
        context?.let {
            val adapter = RecyclerViewAdapter(it)
            appListViewModel.appList.observe(viewLifecycleOwner) { appList ->
                view.findViewById<RecyclerView>(R.id.app_list).let { recyclerView ->
                    adapter.updateItems(recyclerView, appList)
                }
            }
            appListViewModel.done.observe(viewLifecycleOwner) { done ->
                if (done) {
                    // itemCount is null when no adapter is attached; the notice shows only for an
                    // exact count of 0.
                    val size = view.findViewById<RecyclerView>(R.id.app_list).adapter?.itemCount
                    view.findViewById<TextView>(R.id.empty_notice).visibility =
                        if (size != null && size == 0) View.VISIBLE else View.GONE
                }
            }
            // The adapter is attached after the observers are registered; LiveData delivers values
            // only once the view lifecycle is started, which is after onCreateView returns.
            view.findViewById<RecyclerView>(R.id.app_list).adapter = adapter
        }

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() = SupportedAppsFragment()
    }
}
