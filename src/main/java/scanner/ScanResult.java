package scanner;

/**
 * What a scan read: the code's contents.
 */
public class ScanResult {
    private final String contents;

    public ScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
