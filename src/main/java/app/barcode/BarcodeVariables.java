package app.barcode;

import java.util.HashMap;

/**
 * The variables of a matched code.
 */
public interface BarcodeVariables {
    // "open door 2" gives %hintName "open door 2", %commandName "open" and %paramsName "door 2".
    default void fillLocalVarsAndValues(String text, HashMap vars, String hintName, String commandName, String paramsName) {
        if (text == null) return;
        int space = text.indexOf(' ');
        vars.put("%" + hintName, text);
        vars.put("%" + commandName, space < 0 ? text : text.substring(0, space));
        vars.put("%" + paramsName, space < 0 ? "" : text.substring(space + 1));
    }
}
