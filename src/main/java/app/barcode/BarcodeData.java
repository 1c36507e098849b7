package app.barcode;

/**
 * The Generate action's output: the code's image URL and, once downloaded, the image file's path.
 */
public class BarcodeData {
    private String barcodeUrl;
    private String barcodePath;

    public void setBarcodeUrl(String barcodeUrl) {
        this.barcodeUrl = barcodeUrl;
    }

    public void setBarcodePath(String barcodePath) {
        this.barcodePath = barcodePath;
    }
}
