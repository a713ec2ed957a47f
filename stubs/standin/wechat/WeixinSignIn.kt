// Stand-in for WeChat sign-in: the WeChat app would ask the user and hand back a one-time auth code;
// here a new code is handed back on the main looper at once.
package standin.wechat

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object WeixinSignIn {
    fun authorize(context: Context, listener: (code: String) -> Unit) {
        val code = UUID.randomUUID().toString().replace("-", "")
        // The listener always gets a code here; this stub never reports the user refusing or
        // cancelling, which real WeChat sign-in can.
        Handler(Looper.getMainLooper()).post { listener(code) }
    }
}
