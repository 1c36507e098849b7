package com.fenvolia.reactive.rx.startactivityforresult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvolia.common.App
import com.fenvolia.common.Util
import io.reactivex.rxjava3.core.Single

/**
 * An intent to start for a result.
 */
class StartActivityIntent(val intent: Intent)

/**
 * What to start for a result, and what turns the result's data into the value emitted.
 */
class StartActivityForResultArgs<T>(val requestCode: Int, val intent: StartActivityIntent, val transformer: (Intent?) -> T)

/**
 * Starts intents for a result, and asks for permissions, through one transparent activity, since only an
 * activity gets those answers; each is emitted by a Single.
 */
object RxActivityForResult {
    private const val EXTRA_REQUEST_CODE = "requestCode"
    private const val EXTRA_INTENT = "intent"
    private const val EXTRA_PERMISSIONS = "permissions"
    private const val PERMISSIONS_REQUEST_CODE = 255
    private val pending = HashMap<Int, (Intent?) -> Unit>()

    @JvmStatic
    fun <T> start(args: StartActivityForResultArgs<T>): Single<T> = Single.create { emitter ->
        launch(App.getInstance(), args.requestCode, Intent().putExtra(EXTRA_INTENT, args.intent.intent)) {
            emitter.onSuccess(args.transformer(it))
        }
    }

    // Emits whether all the permissions are held after the system's answer
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<out String>): Single<Boolean> = Single.create { emitter ->
        launch(activity, PERMISSIONS_REQUEST_CODE, Intent().putExtra(EXTRA_PERMISSIONS, permissions)) {
            emitter.onSuccess(Util.hasPermissions(activity, *permissions))
        }
    }

    private fun launch(context: Context, requestCode: Int, request: Intent, onResult: (Intent?) -> Unit) {
        pending[requestCode] = onResult
        context.startActivity(request.setClass(context, ProxyActivity::class.java)
            .putExtra(EXTRA_REQUEST_CODE, requestCode)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    class ProxyActivity : Activity() {
        @Suppress("DEPRECATION")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) return
            val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
            if (permissions != null) requestPermissions(permissions, requestCode)
            else startActivityForResult(intent.getParcelableExtra(EXTRA_INTENT), requestCode)
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = deliver(requestCode, data)

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
            deliver(requestCode, null)

        private fun deliver(requestCode: Int, data: Intent?) {
            pending.remove(requestCode)?.invoke(data)
            finish()
        }
    }
}
