/*
 * A Custom Tabs service connection that ignores the client it receives and only logs the package
 * name, possibly null, when the service disconnects.
 */
package app.customtab

import android.content.ComponentName
import android.util.Log
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection

class CustomTabsConnection : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d("MMS", "CustomTabService disconnected, " + name?.packageName)
    }
}
