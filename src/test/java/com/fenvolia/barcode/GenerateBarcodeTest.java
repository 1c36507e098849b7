/*
 * Drives the Generate Barcode action and the barcode conditions as the automation host would,
 * through TaskerHost broadcasts, and checks StorageFolders.downloadFile against a local HTTP
 * server. The condition tests set the current rule with BarcodeRuleHolder, then read the query's
 * result code and variables bundle. In the plug-in protocol the result code is 16 for satisfied
 * and 17 for unsatisfied.
 */
package com.fenvolia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.BarcodeMatchRule;
import app.barcode.BarcodeRuleHolder;

import com.fenvolia.common.StorageFolders;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GenerateBarcodeTest {
    private final TaskerHost host = new TaskerHost();

    @Test
    public void firedGenerateActionReportsTheCodesUrlToTheHost() {
        host.fire(host.bundle(IntentGenerateBarcode.class, R.string.config_qrtext, "hello world", R.string.config_qrsize, "250"));
        // The fire starts a service or activity that Robolectric only records; running it lets the
        // plug-in send its completion.
        host.startStarted();
        Intent completion = host.completion();
        // -1 is the success code that the completion carries.
        assertEquals(-1, completion.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        Bundle vars = completion.getBundleExtra(IntentTaskerPlugin.EXTRA_VARIABLES);
        // The URL carries the size as a square, 250x250, and the text form-encoded, hello+world.
        assertTrue(vars.getString("%abbarcodeurl").endsWith("size=250x250&data=hello+world"));
    }

    @Test
    public void sizeDefaultsTo300() {
        // Built directly from an intent that holds the bundle, with no size key, so fire and
        // fillLocalVarsAndValues run without the host round trip.
        IntentGenerateBarcode action = new IntentGenerateBarcode(host.app,
                new Intent().putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, host.bundle(IntentGenerateBarcode.class, R.string.config_qrtext, "hello world")));
        action.fire();
        HashMap vars = new HashMap();
        action.fillLocalVarsAndValues(vars);
        assertTrue(((String) vars.get("%abbarcodeurl")).endsWith("size=300x300&data=hello+world"));
    }

    @Test
    public void downloadWritesTheFileOrCallsBackOnFailure() throws Exception {
        // Port 0 takes any free port on the loopback address. Only /code.png is served, with the 4
        // bytes of "code", so other paths get the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/code.png", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("code".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ArrayList<Exception> failures = new ArrayList<>();
        try {
            // The file lands in the "codes" subfolder of the current storage folder, and its path
            // is returned.
            String path = StorageFolders.downloadFile(host.app, base + "/code.png", "codes", "barcode.png", failures::add);
            assertEquals(new File(StorageFolders.getCurrentFolder(host.app), "codes/barcode.png").getPath(), path);
            assertEquals("code", new String(Files.readAllBytes(new File(path).toPath())));
            // A failed download returns null and hands its exception to the callback once, which
            // the size of 1 confirms.
            assertNull(StorageFolders.downloadFile(host.app, base + "/missing.png", "codes", "barcode.png", failures::add));
            assertEquals(1, failures.size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Queries with a fresh bundle and keeps only the result code.
     */
    private int query(Class<? extends IntentTaskerPlugin> condition, Bundle passThroughData, Object... values) {
        return (Integer) host.query(host.bundle(condition, values), passThroughData)[0];
    }

    @Test
    public void conditionAnswersSatisfiedWithVariablesForAMatchingRule() {
        BarcodeRuleHolder.setRule(host.app, new BarcodeMatchRule("open door 2", "key"));
        Object[] result = host.query(host.bundle(IntentBarcode.class, R.string.config_message2, "door", R.string.config_hint, "code",
                R.string.config_command, "cmd", R.string.config_parameters, "par"), null);
        assertEquals(16, result[0]);
        Bundle vars = (Bundle) result[1];
        assertEquals("open door 2", vars.getString("%code"));
        // The code is split at its first space: the first word becomes the command variable and
        // the rest becomes the parameters.
        assertEquals("open", vars.getString("%cmd"));
        assertEquals("door 2", vars.getString("%par"));
        // A filter that the rule's code doesn't contain leaves the condition unsatisfied.
        assertEquals(17, query(IntentBarcode.class, null, R.string.config_message2, "close"));
    }

    @Test
    public void filterRules() {
        // With no rule set, a filter fails but an empty bundle is satisfied.
        assertEquals("no rule matches no filter", 17, query(IntentBarcode.class, null, R.string.config_message2, "open"));
        assertEquals("no rule matches all when unfiltered", 16, query(IntentBarcode.class, null));
        BarcodeRuleHolder.setRule(host.app, new BarcodeMatchRule("Open door 2", null));
        // Each row holds the expected result code followed by key resource and value pairs.
        // Against "Open door 2", a plain filter matches as a substring and only case-sensitively
        // unless insensitive is set, while exact match needs the whole code. A regex is found
        // anywhere in the code unless exact match is also set, so "d..r \d" fails as exact while
        // "open.*" matches the whole code insensitively.
        Object[][] cases = {
                {16, R.string.config_message2, "door"},
                {17, R.string.config_message2, "door", R.string.config_exactmatch, true},
                {16, R.string.config_message2, "Open door 2", R.string.config_exactmatch, true},
                {17, R.string.config_message2, "OPEN"},
                {16, R.string.config_message2, "OPEN", R.string.config_insensitive, true},
                {16, R.string.config_message2, "d..r \\d", R.string.config_regex, true},
                {17, R.string.config_message2, "d..r \\d", R.string.config_regex, true, R.string.config_exactmatch, true},
                {16, R.string.config_message2, "open.*", R.string.config_regex, true, R.string.config_exactmatch, true, R.string.config_insensitive, true},
        };
        for (Object[] values : cases) {
            // Drops the expected code so that the rest forms the bundle's pairs.
            Object[] condition = java.util.Arrays.copyOfRange(values, 1, values.length);
            assertEquals(java.util.Arrays.toString(values), values[0], query(IntentBarcode.class, null, condition));
        }
    }

    @Test
    public void eventIsSatisfiedOnceAfterANewRule() {
        BarcodeRuleHolder.setRule(host.app, new BarcodeMatchRule("open door 2", null));
        Intent requestQuery = null;
        // Setting a rule broadcasts a request to query the event, addressed by its config
        // activity's class name; the last such intent is kept.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (ActivityConfigConditionTaskerBarcodeEvent.class.getName().equals(intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))) requestQuery = intent;
        }
        // The pass-through data from that request is what lets the event answer satisfied.
        Bundle passThroughData = requestQuery.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
        assertEquals(16, query(IntentBarcodeEvent.class, passThroughData, R.string.config_message2, "door"));
        // The same query without the pass-through data is unsatisfied, so the event is satisfied
        // only for the request sent for the new rule.
        assertEquals(17, query(IntentBarcodeEvent.class, null, R.string.config_message2, "door"));
    }
}
