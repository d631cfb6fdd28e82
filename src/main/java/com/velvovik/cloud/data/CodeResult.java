/*
 * Wraps a request result that carries only a status code, read from the bundle's "code" int and
 * stored in this class's own field through the overridden accessors.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

public class CodeResult extends ResponseData {
    private int code;

    public static CodeResult fromBundle(Bundle bundle) {
        CodeResult codeResult = new CodeResult();
        codeResult.setCode(bundle.getInt("code"));
        return codeResult;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }
}
