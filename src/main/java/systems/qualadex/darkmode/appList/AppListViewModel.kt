/*
 * Keeps the matched app list across configuration changes. The first read of appList creates its
 * LiveData and starts a single background fill on the IO dispatcher.
 */
package systems.qualadex.darkmode.appList

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppListViewModel (application: Application) :
    AndroidViewModel(application) {

    /**
     * Turns true once the fill ends, whether or not any app matched.
     */
    val done =  MutableLiveData(false)
    val appList: MutableLiveData<List<App>> by lazy {
        MutableLiveData<List<App>>().also {
            viewModelScope.launch (Dispatchers.IO){
                AppListManager.fillInstalledApps(application, it, done)
            }
        }
    }
}
