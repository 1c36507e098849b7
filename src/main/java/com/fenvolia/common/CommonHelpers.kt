/*
 * Top-level extensions and helpers for strings, URIs, intents, permissions, preferences, media
 * playback and Rx, exposed to Java as the class CommonHelpers. The preference helpers work as a
 * chain: preferenceListView finds a PreferenceScreen's list by reflection or through its dialog,
 * fixPreferenceWindowInsets uses that list's parent FrameLayout to turn on system-window fitting
 * or else pads the screen with spacer preferences that a later pass removes, and
 * fixAllWindowInsets walks the tree built by getPreferenceTree. Permission requests show an
 * explanation dialog before asking the system. Flags stored under prefixed keys record which
 * permissions were asked, which lets isPermissionPermanentlyDenied tell a first request from a
 * refusal. Helpers that need a Context but take none get it through App.getInstance or
 * getAppContext.
 */
@file:JvmName("CommonHelpers")

package com.fenvolia.common

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceGroup
import android.preference.PreferenceScreen
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.FrameLayout
import android.widget.ListView

import com.fenvolia.common.tasker.ActionFireResult
import com.fenvolia.common8.ApiLevel
import com.fenvolia.log.ActivityLogTabs
import com.fenvolia.log.Logger
import com.fenvolia.reactive.rx.startactivityforresult.RxActivityForResult
import com.fenvolia.reactive.rx.startactivityforresult.StartActivityForResultArgs
import com.fenvolia.reactive.rx.startactivityforresult.StartActivityIntent
import com.fenvolia.reactive.rx.util.DialogRx

import e2.i_2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.CompletableSubject
import io.reactivex.rxjava3.subjects.SingleSubject
import kotlinx.coroutines.CancellationException

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

/**
 * Falls back to "Unknown App" both when context is null and when the lookup by package name gives
 * null.
 */
fun getAppName(context: Context?): String {
    if (context != null) {
        val name = Util.getAppName(context, context.packageName, null)
        if (name != null) return name
    }
    return "Unknown App"
}

/**
 * Compares with ==, so equals is used and null matches a null argument; with no arguments the
 * result is false.
 */
fun Any?.containsAny(vararg other: Any?) = other.any { this == it }

/**
 * The component is set only for a non-null cls, and it points at that class inside this app's
 * package; otherwise the intent from Util.getIntentFromObject is returned unchanged.
 */
fun createIntentForClass(data: Any?, cls: Class<*>?): Intent = Util.getIntentFromObject(data).also {
    if (cls != null) {
        it.component = ComponentName(App.getInstance(), cls)
    }
}

/**
 * Only the first character is uppercased; for example "hello WORLD" gives "Hello world" when
 * restToLowerCase is true and "Hello WORLD" when it is false.
 */
fun String.capitalize(locale: Locale, restToLowerCase: Boolean): String{
    if(isEmpty()) return this
    return substring(0,1).uppercase(locale) + (if(restToLowerCase) substring(1).lowercase(locale) else substring(1))
}

val String.capitalizeDefaultLocale get() = capitalize(Locale.getDefault(), false)

fun PreferenceScreen.getPreferenceFrameLayout(): FrameLayout?{
    return preferenceListView?.parent as? FrameLayout
}

/**
 * Tries the private field first and falls back to the list inside the screen's dialog, which is
 * only there once the screen is shown as a dialog.
 */
val PreferenceScreen.preferenceListView: ListView? get() {
    return findListViewByReflection() ?: getDialogListView()
}

private fun PreferenceScreen.getDialogListView(): ListView? {
    return dialog?.findViewById<ListView>(android.R.id.list)
        ?.also { logSettings("Via Dialog for $title: $it") }
}

/**
 * Looks up the field by name, so it gives null when the platform class has no field called
 * mListView; setting isAccessible is needed because the field is private.
 */
private fun PreferenceScreen.findListViewByReflection(): ListView? {
    val field = ReflectionUtils.getFields(PreferenceScreen::class.java)
        .find { it.name == "mListView" }
        ?: return null
    field.isAccessible = true
    return (field.get(this) as ListView?)
        ?.also { logSettings("Via Field for $title: $it") }
}

/**
 * A null group gives null rather than an empty list, and null children are dropped by mapNotNull.
 */
fun PreferenceGroup?.getPreferenceList() : List<Preference>?{
    return if(this == null) null
    else (0 until this.preferenceCount).mapNotNull { this@getPreferenceList.getPreference(it) }
}

/**
 * Builds the tree recursively: each PreferenceGroup becomes a node holding its children's nodes,
 * and any other preference becomes a leaf node.
 */
fun Preference?.getPreferenceTree() : PreferenceNode?{
    return if(this == null) null
    else {
        if(this is PreferenceGroup){
            val children = this.preferenceCount.let { count ->
                (0 until count).mapNotNull { this@getPreferenceTree.getPreference(it).getPreferenceTree() }
            }
            return PreferenceNode(this, children)
        }
        return PreferenceNode(this)
    }
}

@Suppress("DEPRECATION")
fun PreferenceActivity.fixWindowInsets() = preferenceScreen?.fixAllWindowInsets()

fun PreferenceGroup.fixAllWindowInsets() {
    // The group itself is handled first, then every PreferenceScreen found in its tree, so nested
    // screens that open as dialogs get the same treatment.
    fixPreferenceWindowInsets(true)
    getPreferenceTree()?.getAllPreferences()?.filter { it is PreferenceScreen }?.forEach { it.fixPreferenceWindowInsets(true) }
}

// Spacer preferences that were added while the screen had no frame layout yet
private fun PreferenceGroup.getDynamicPreferenceElements(): List<Preference>?{
    // Spacers are recognized only by this title and summary pair, so a real preference with the
    // same texts would be removed too.
    return getPreferenceList()?.filter { it.title == SPACER_TITLE && it.summary == SPACER_SUMMARY }
}

fun Preference.fixPreferenceWindowInsets(addSpacers: Boolean){
    (this as? PreferenceScreen)?.let{ preferenceScreen ->
        val preferenceFrameLayout = preferenceScreen.getPreferenceFrameLayout()
        // When the list's frame is not there yet, two spacers are added: one with order 0, which
        // puts it at the top, and one with the default order. A later call that does find the
        // frame removes them again.
        if (preferenceFrameLayout != null) {
            logSettings("Root: $preferenceFrameLayout")
            preferenceFrameLayout.fitsSystemWindows = true
            preferenceScreen.getDynamicPreferenceElements()?.forEach {
                preferenceScreen.removePreference(it)
            }
        } else if (addSpacers) {
            preferenceScreen.addPreference(createSpacerPreference(0))
            preferenceScreen.addPreference(createSpacerPreference())
        }
        val dialogFitsSystemWindowsField = ReflectionUtils.getFields(PreferenceScreen::class.java).find { it.name == "mDialogFitsSystemWindows" }
        if (dialogFitsSystemWindowsField != null) {
            logSettings("${dialogFitsSystemWindowsField.name} exists for ${preferenceScreen.title}")
        }
        // The flag is written through the FieldRef delegate whether or not the lookup above found
        // the field; that lookup only decides whether the log line is written.
        var fieldFitsSystemWindows: Boolean? by FieldRef(this, "mDialogFitsSystemWindows")
        fieldFitsSystemWindows = true
    }
}
/**
 * With order null the preference keeps its default order; createSpacerPreference(0) gives the top
 * spacer.
 */
private fun createSpacerPreference(order: Int? = null) = Preference(getAppContext()).apply {
    title = SPACER_TITLE
    summary = SPACER_SUMMARY
    if(order != null) {
        this.order = order
    }
}

private const val SPACER_TITLE = "    "
private const val SPACER_SUMMARY = "\n\n\n"

private fun logSettings(message:String){
    ActivityLogTabs.log(App.getInstance(), message, true, LogKeys.SETTINGS, "SettingsList")
}

/**
 * Below Android Q this is an empty array; from Q on it holds the platform permission and the Play
 * services one.
 */
private val activityRecognitionPermissions: Array<String>
    get() {
        return if (ApiLevel.isAtLeast(Build.VERSION_CODES.Q)) arrayOf(
            Manifest.permission.ACTIVITY_RECOGNITION,
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
        ) else arrayOf()
    }

/**
 * A null activity gives an error and a granted permission gives true without any dialog; otherwise
 * the info dialog is shown first and the permission request runs only after it emits. The default
 * text is built from the app name and reasons.
 */
fun Activity?.requestActivityRecognition(
    reasons: String,
    fullSentence: String = "${getAppName(this)} checks your physical activity to enable certain features like the ability to $reasons, even when the app is closed or not in use so that it can automate whatever you need.\n\n${getAppName(this)} will never get your phsyical activity data unless you explicitly set it up to do so in your profiles/tasks."
): Single<Boolean> {
    return when {
        this == null -> Single.error(RuntimeException("No activity"))
        hasActivityRecognitionPermission() -> Single.just(true)
        else -> {
            DialogRx.showInfoDialog(
                this,
                "Activity Recognition Permission",
                fullSentence
            ).flatMap {
                Util.requestPermissions(this, *activityRecognitionPermissions)
            }
        }
    }
}
fun Context.hasActivityRecognitionPermission(): Boolean{
    return Util.hasPermissions(
        this,
        *activityRecognitionPermissions
    )
}

/**
 * Same flow as requestActivityRecognition, but it checks and requests locationPermissions, which
 * include background location from Android Q on.
 */
fun Activity?.requestBackgroundLocation(reasons: String, fullSentence: String): Single<Boolean> {
    return when {
        this == null -> Single.error(RuntimeException("No activity"))
        hasLocationPermissions() -> Single.just(true)
        else -> {
            DialogRx.showInfoDialog(
                this,
                "Background Location Permission",
                fullSentence
            ).flatMap {
                Util.requestPermissions(this, *locationPermissions)
            }
        }
    }
}
fun Context.hasLocationPermissions(): Boolean{
    return Util.hasPermissions(
        this,
        *locationPermissions
    )
}

/**
 * Below Q this gives the fine and coarse permissions; from Q on ACCESS_BACKGROUND_LOCATION is
 * added as a third entry.
 */
val Context.locationPermissions: Array<String>
    get() {
        val locationPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        return if (ApiLevel.isAtLeast(Build.VERSION_CODES.Q)) {
            locationPermissions + Manifest.permission.ACCESS_BACKGROUND_LOCATION
        } else locationPermissions
    }

fun getAppContext(): Context = App.getContext()

fun getAppContentResolver(): ContentResolver = getAppContext().contentResolver

/**
 * When n() is true the result succeeds at once; otherwise the returned subject succeeds or fails
 * from inside the callback given to b, so it emits only once that callback runs.
 */
fun i_2.fireActionRx(): Single<ActionFireResult> {
    if (n())
        return Single.just(
            ActionFireResult()
        )
    val subject = SingleSubject.create<ActionFireResult>()
    b {
        try {
            it.k(w1.b_2::class.java)
            subject.onSuccess(ActionFireResult())
        } catch (e: Exception) {
            subject.onError(e)
        }
    }
    return subject
}

@Suppress("DEPRECATION")
fun getDrawableCompat(drawableRes: Int, theme: Resources.Theme? = null): Drawable {
    val resources = App.getInstance().resources
    // The !! turns a null drawable into a NullPointerException; below Lollipop the theme argument
    // is ignored.
    return if (ApiLevel.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) resources.getDrawable(drawableRes, theme)!!
    else resources.getDrawable(drawableRes)!!
}

/**
 * If nothing is playing it completes at once. Otherwise it replaces any completion listener
 * already set on the player and completes when playback ends.
 */
fun MediaPlayer.waitForPlaybackComplete(): Completable {
    return if (!isPlaying)
        Completable.complete()
    else {
        val subject = CompletableSubject.create()
        setOnCompletionListener { subject.onComplete() }
        subject
    }
}
/**
 * Uses form encoding, so a space becomes "+", not "%20".
 */
fun String.encodeForUrl(): String = URLEncoder.encode(this, "UTF-8")

@Throws(UnsupportedEncodingException::class)
fun String.decodeFromUrl(): String = URLDecoder.decode(this, Charsets.UTF_8.name())

/**
 * Follows the order MediaPlayer needs: data source, then a blocking prepare, then start. The data
 * URI declares the payload as base64 MP3.
 */
fun MediaPlayer.playBase64Mp3(base64EncodedString: String){
    setDataSource("data:audio/mp3;base64,$base64EncodedString")
    prepare()
    start()
}

/**
 * A null disposable is skipped, and the same composite is returned so calls can be chained.
 */
fun CompositeDisposable.addDisposable(disposable: Disposable?): CompositeDisposable {
    if (disposable != null) {
        add(disposable)
    }
    return this
}

fun hasAllFilesAccess(): Boolean{
    // Below Android R no special permission exists for this, so access is reported as granted.
    return if(ApiLevel.isBelow(Build.VERSION_CODES.R)) true else Environment.isExternalStorageManager()
}

val String.base64Bytes: ByteArray get() = Util.decodeBase64(this)

val ByteArray.base64String: String get() = Util.encodeBase64(this)

@Suppress("DEPRECATION")
fun String.capitalizeWords() = Regex("[_ ]").split(this, 0).joinToString(" ") { it.capitalize(Locale.getDefault()) }

/**
 * Positive when the receiver is later than other.
 */
fun Date.millisDifference(other: Date) = time - other.time

fun Intent.hasNoComponent() = this.component == null

/**
 * From Android S on, a mutability flag must be given: an intent with no component gets
 * FLAG_IMMUTABLE and an explicit one gets FLAG_MUTABLE. For example, flags 0 with an explicit
 * intent gives FLAG_MUTABLE on S and 0 below S.
 */
fun getPendingIntentFlags(flags: Int, intent: Intent): Int {
    return if(ApiLevel.isBelow(Build.VERSION_CODES.S)){
        flags
    } else{
        flags or if(intent.hasNoComponent()){
            PendingIntent.FLAG_IMMUTABLE
        } else{
            PendingIntent.FLAG_MUTABLE
        }
    }
}

fun Context.getBrowserComponent(): ComponentName? {
    // Queries activities that can view a plain https URL and takes the first match; null when none
    // match.
    val activities = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example")), PackageManager.MATCH_DEFAULT_ONLY)
    if (activities.size == 0) return null
    val activityInfo = activities[0].activityInfo
    return ComponentName(activityInfo.packageName, activityInfo.name)
}

fun String?.csvToArrayList(separator: String = ",", trim: Boolean = false): ArrayList<String> =
    Util.getArrayListFromCsv(this, separator, trim)

/**
 * Returns the text after the last occurrence of str, for example "a/b/c" with "/" gives "c"; a
 * null receiver gives "" and no occurrence gives the whole string.
 */
fun String?.substringAfterLastOccurrence(str: String): String {
    if (this == null) return ""
    if (contains(str)) return substring(lastIndexOf(str) + str.length)
    return this
}

/**
 * Adds a fixed prefix so these flags don't clash with other preference keys.
 */
private fun getPermissionPrefKey(key: String) = "peramsmds:$key"

fun getPermissionAskedPref(key: String) = BooleanPreference(false, key = getPermissionPrefKey(key))

/**
 * Writes true through the BooleanPreference delegate for the prefixed key, which is the flag
 * isPermissionPermanentlyDenied reads.
 */
fun setPermissionAsked(key: String) {
    var pref by getPermissionAskedPref(key)
    pref = true
}

fun setPermissionsAsked(vararg keys: String) {
    for (key in keys) {
        setPermissionAsked(key)
    }
}

// Asked before but the system no longer shows a rationale: the user chose not to be asked again
fun Activity.isPermissionPermanentlyDenied(permission: String): Boolean {
    if (ApiLevel.isBelow(Build.VERSION_CODES.M)) return false
    if (Util.hasPermissions(this, permission)) return false
    val wasUserAskedPermission by getPermissionAskedPref(permission)
    if (!wasUserAskedPermission) return false
    val shouldShowRationale = shouldShowRequestPermissionRationale(permission)
    // wasUserAskedPermission is always true at this point, so this is true exactly when the system
    // no longer offers a rationale.
    return wasUserAskedPermission != shouldShowRationale
}

/**
 * Parse errors give null instead of being thrown; toUriOrNull below only handles null.
 */
fun String?.toUriSafe(): Uri? {
    if (this == null) return null
    return try {
        Uri.parse(this)
    } catch (e: Throwable) {
        null
    }
}

fun String?.toUriOrNull(): Uri? = if (this != null) Uri.parse(this) else null

@JvmOverloads
fun Bitmap.toByteArray(compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100): ByteArray {
    val stream = ByteArrayOutputStream()
    compress(compressFormat, quality, stream)
    return stream.toByteArray()
}

/**
 * The default request code is random in 0 to 254, and transformer maps the result Intent to the
 * emitted value.
 */
fun <T> Intent.startActivityForResultRx(requestCode: Int = Random().nextInt(255), transformer: (Intent?) -> T): Single<T> =
    RxActivityForResult.start(StartActivityForResultArgs(requestCode, StartActivityIntent(this), transformer))

/**
 * A folder becomes a subdirectory of cacheDir; neither the folder nor the file is created here.
 */
fun Context.getCacheFile(name: String, folder: String? = null): File {
    if (folder != null) {
        return File("$cacheDir/$folder", name)
    }
    return File(cacheDir, name)
}

@JvmOverloads
fun Service.startForegroundCompat(id: Int, notification: Notification, foregroundServiceType: Int? = null) {
    // Below Android 14 no type is passed; from Android 14 on the special-use type is used when
    // none is given.
    if (ApiLevel.isBelow(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
        startForeground(id, notification)
        return
    }
    // The given type, or else the special use foreground service type
    startForeground(id, notification, foregroundServiceType ?: ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
}

fun String.withColor(color: Int): SpannableString {
    val string = SpannableString(this)
    // The span covers the whole string, from 0 to length.
    string.setSpan(ForegroundColorSpan(color), 0, length, 0)
    return string
}

fun <T> List<T>.toCsv(separator: String = ",", toStringFunc: (T) -> String = { it.toString() }): String =
    Util.getCsvFromArrayListObject(this, separator) { toStringFunc(it) }

fun ByteArray.toByteArrayInputStream() = ByteArrayInputStream(this)

fun showToast(text: String?) {
    Util.showToast(App.getInstance(), text)
}

/**
 * Gives null when block throws and no onError is given; otherwise gives onError's result.
 */
fun <T> tryCatch(onError: ((Throwable) -> T)? = null, block: () -> T): T? {
    return try {
        block()
    } catch (e: Throwable) {
        onError?.invoke(e)
    }
}

/**
 * CancellationException is rethrown so that coroutine cancellation still propagates instead of
 * being turned into onError's result.
 */
suspend fun <T> tryCatchSuspend(onError: ((Throwable) -> T)? = null, block: suspend () -> T): T? {
    return try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError?.invoke(e)
    }
}

fun nowMillis(): Long = Date().time

fun getAppString(id: Int): String = App.getInstance().getString(id)

// Splits camel case words, treating underscores as spaces
fun String.splitCamelCase(): Array<String> =
    Regex("(?<=[a-z])(?=[A-Z])").split(replace("_", " ").capitalizeDefaultLocale, 0).toTypedArray()

/**
 * Joins the parts with spaces, so "my_fieldName" gives "My field Name".
 */
fun String.camelCaseToWords() = splitCamelCase().joinToString(" ")

/**
 * Runs block for its side effect and returns the receiver unchanged.
 */
fun <T> T.doAlso(block: (T) -> Unit): T {
    block(this)
    return this
}

fun String?.isEmptyText(): Boolean = Util.isEmpty(this)

// Reads at most limit rows, mapping each column name to its value
fun Context.queryToMaps(
    uri: Uri,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    projection: Array<String>? = null,
    limit: Int = Int.MAX_VALUE
): ArrayList<HashMap<String, Any?>> {
    val result = ArrayList<HashMap<String, Any?>>()
    // A null cursor gives an empty list.
    val cursor = contentResolver.query(uri, projection, selection, selectionArgs, null) ?: return result
    var count = 0
    try {
        // The limit is checked after moving the cursor; for example with limit 2, reading stops
        // once two rows have been counted.
        while (cursor.moveToNext() && count < limit) {
            val row = HashMap<String, Any?>()
            try {
                for (i in 0 until cursor.columnCount) {
                    val columnName = cursor.getColumnName(i)
                    // Each value keeps its column's storage type: integers become Long, floats
                    // Double, and blobs ByteArray.
                    val value: Any? = when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                        else -> cursor.getString(i)
                    }
                    row[columnName] = value
                }
                count++
            } catch (e: Exception) {
            }
            result.add(row)
        }
    } finally {
        // Closed in finally so the cursor is released even when reading fails.
        cursor.close()
    }
    return result
}

fun String.removeString(string: String): String = replace(string, "")

/**
 * A null string leaves the receiver unchanged.
 */
fun String.removeIfNotNull(string: String?): String = string?.let { replace(it, "") } ?: this

/**
 * Hands func to Util.runOnce with controlPref as its key.
 */
fun doOnce(controlPref: String, func: () -> Unit) {
    Util.runOnce(App.getInstance(), controlPref) { func() }
}

// Gives null, after writing it to the app's log, when block throws
inline fun <T> runSafely(block: () -> T): T? = try {
    // Catches Exception only, unlike tryCatch, so Errors still propagate; the exception text goes
    // to the app's Logger before null is returned.
    block()
} catch (e: Exception) {
    Logger.get(getAppContext()).log(e.toString())
    null
}
