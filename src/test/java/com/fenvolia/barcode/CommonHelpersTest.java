/*
 * Exercises CommonHelpers under Robolectric in four areas: a permission request that goes through
 * an explanation dialog and a proxy activity, an activity result turned into an Rx value, helpers
 * for separated lists, URL encoding and Base64, and reading a content provider's rows into maps.
 * The permission and result flows each start an activity. Robolectric only records that start, so
 * the test builds the activity with TaskerHost.startStarted. The observers get their value after
 * that activity receives its answer.
 */
package com.fenvolia.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fenvolia.common.CommonHelpers;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {
    /**
     * Building the host waits for the app's start-up tasks, so each test here runs after them.
     */
    private final TaskerHost host = new TaskerHost();

    // Asks for activity recognition, pressing OK in the explanation dialog, and answers as the user would.
    private TestObserver<Boolean> requestActivityRecognition(Activity activity, boolean grant) {
        TestObserver<Boolean> granted = CommonHelpers.requestActivityRecognition(activity, "count steps", "Why").test();
        TaskerHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TaskerHost.idle();
        // Pressing OK starts an activity that makes the system request, and that activity has to
        // be built here before the request can be seen.
        Activity proxy = host.startStarted();
        ShadowActivity.PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
        if (grant) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // The grant results array is empty. The value the observer gets still follows whether the
        // shadow application was granted the permission just before, as the two calls in the next
        // test show.
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        return granted;
    }

    @Test
    public void permissionRequestAnsweredDeniedThenGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        requestActivityRecognition(activity, false).assertValue(false);
        // After one denial in this flow, the helper reports the permission as permanently denied,
        // yet the following request still goes through the dialog and can be granted.
        assertTrue(CommonHelpers.isPermissionPermanentlyDenied(activity, Manifest.permission.ACTIVITY_RECOGNITION));
        requestActivityRecognition(activity, true).assertValue(true);
    }

    @Test
    public void resultOfAnotherActivityIsTransformed() {
        Intent pick = new Intent(Intent.ACTION_PICK);
        // Uses request code 7, and the mapper reads the "code" extra out of the returned data.
        TestObserver<String> picked = CommonHelpers.startActivityForResultRx(pick, 7, data -> data.getStringExtra("code")).test();
        Activity proxy = host.startStarted();
        // The result reaches the proxy activity started for it, which passes the mapped extra on
        // to the observer.
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("code", "HELLO"));
        picked.assertValue("HELLO");
    }

    @Test
    public void csvUrlAndBase64Helpers() throws Exception {
        // With these arguments, items are trimmed and the empty item after the last separator is
        // kept, so " a;b ;" gives a, b and "".
        assertEquals(Arrays.asList("a", "b", ""), CommonHelpers.csvToArrayList(" a;b ;", ";", true));
        assertTrue(CommonHelpers.csvToArrayList(null, ",", false).isEmpty());
        assertEquals("1|2", CommonHelpers.toCsv(Arrays.asList(1, 2), "|", String::valueOf));
        // Form encoding turns a space into '+' and '&' into %26, and decoding reverses both.
        assertEquals("a+b%26c", CommonHelpers.encodeForUrl("a b&c"));
        assertEquals("a b&c", CommonHelpers.decodeFromUrl("a+b%26c"));
        // The Base64 form of the two bytes of "hi" is "aGk=", with padding and no line break.
        assertEquals("aGk=", CommonHelpers.getBase64String("hi".getBytes()));
        assertArrayEquals("hi".getBytes(), CommonHelpers.getBase64Bytes("aGk="));
    }

    /**
     * Answers every query with the same two rows of mixed types, and its other operations do
     * nothing.
     */
    public static class CodesProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"code", "count", "note", "lat"});
            // The long is too large for an int and the double has more digits than a float holds,
            // so the map values show which typed getter read each column.
            cursor.addRow(new Object[]{"HELLO", 1765000000000L, null, 52.123456789});
            cursor.addRow(new Object[]{"BYE", 1, "second", 0.5});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void queryToMapsReadsTypedColumnsUpToTheLimit() {
        Robolectric.setupContentProvider(CodesProvider.class, "codes");
        // A limit of 1 keeps only the first row.
        List<HashMap<String, Object>> rows = CommonHelpers.queryToMaps(host.app, Uri.parse("content://codes"), null, null, null, 1);
        assertEquals(1, rows.size());
        assertEquals("HELLO", rows.get(0).get("code"));
        assertEquals(1765000000000L, rows.get(0).get("count"));
        assertNull(rows.get(0).get("note"));
        assertEquals(52.123456789, rows.get(0).get("lat"));
        // The null note is still stored under its key, so all four columns appear.
        assertEquals(4, rows.get(0).size());
    }
}
