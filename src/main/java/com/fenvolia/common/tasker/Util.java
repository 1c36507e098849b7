package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fenvolia.common.CommonHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The plug-in's global variables, which every result to the host carries beside its own.
 */
public class Util {
    private static SharedPreferences getGlobalVars(Context context) {
        return context.getSharedPreferences("TaskerGlobalVars", Context.MODE_PRIVATE);
    }

    // A global variable's name starts with a capital letter: %hint is kept as %Hint.
    public static void updateGlobalVars(Context context, HashMap<String, String> vars) {
        SharedPreferences.Editor editor = getGlobalVars(context).edit();
        for (Map.Entry<String, String> var : vars.entrySet()) {
            editor.putString("%" + CommonHelpers.getCapitalizeDefaultLocale(var.getKey().substring(1)), var.getValue());
        }
        editor.apply();
    }

    // The global variables and vars, as the host reads them.
    static Bundle getVariables(Context context, HashMap<?, ?> vars) {
        Bundle variables = new Bundle();
        for (Map.Entry<String, ?> var : getGlobalVars(context).getAll().entrySet()) variables.putString(var.getKey(), (String) var.getValue());
        for (Map.Entry<?, ?> var : vars.entrySet()) variables.putString((String) var.getKey(), String.valueOf(var.getValue()));
        return variables;
    }
}
