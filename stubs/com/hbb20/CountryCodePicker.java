// Stand-in for the country code picker (com.hbb20 CountryCodePicker): shows "+<code>" of the
// device region and builds the full number from the phone field it is given.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryCodePicker extends TextView {
    private static final Map<String, String> CALLING_CODES = new HashMap<>();

    static {
        CALLING_CODES.put("US", "1");
        CALLING_CODES.put("CA", "1");
        CALLING_CODES.put("GB", "44");
        CALLING_CODES.put("DE", "49");
        CALLING_CODES.put("FR", "33");
        CALLING_CODES.put("IL", "972");
    }

    private final String countryCode;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        String code = CALLING_CODES.get(Locale.getDefault().getCountry());
        countryCode = code == null ? "1" : code;
        setText("+" + countryCode);
    }

    public void registerCarrierNumberEditText(EditText editText) {
        this.carrierNumberEditText = editText;
    }

    /** "+" and the calling code and the digits typed; empty when no digit is typed. */
    public String getFullNumberWithPlus() {
        String digits = carrierNumberEditText == null ? ""
                : carrierNumberEditText.getText().toString().replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + countryCode + digits;
    }
}
