/*
 * Static UI helpers: one probes whether the soft keyboard is up, and one checks an EditText's text
 * against an email format.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Tool_UI
{
    static String Tool_TAG = "Log_Tool_TAG";
    
    public static final int VerifcodeTimeout = 300;
    
    /** 判斷鍵盤是否顯示：先隱藏，若原本有顯示就再顯示回來 */
    public static boolean isSHowKeyboard(Context c, View v)
    {
        try
        {
            // A true result from hiding is taken to mean the keyboard was up, so it is shown again
            // to leave the screen unchanged; any exception along the way yields false.
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.hideSoftInputFromWindow(v.getWindowToken(), 0))
            {
                imm.showSoftInput(v, 0);                                    // 原本有顯示，就顯示回來
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            Log.d(Tool_TAG, "isSHowKeyboard err");
            return false;
        }

    }

    public static boolean isVaildEmailFormat(EditText et_A)
    {
        String str = et_A.getText().toString();
        // The whole text must match Android's email pattern, so an empty field or surrounding
        // spaces give false.
        if (Patterns.EMAIL_ADDRESS.matcher(str).matches()) return true;      // 判斷輸入框的輸入格式
        return false;
    }

    
}
