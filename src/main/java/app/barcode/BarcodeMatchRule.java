package app.barcode;

import java.io.Serializable;

/**
 * A scanned code that matched, with the result key it was scanned under.
 */
public class BarcodeMatchRule implements Serializable {
    private final String code;
    private final String key;

    public BarcodeMatchRule(String code, String key) {
        this.code = code;
        this.key = key;
    }

    public String getParameters() {
        return code;
    }
}
