/*
 * Holds one shortcut record with a type, a value, a hash and a dateline, read either from a
 * response Bundle or from a plain JSON object. The Bundle form returns null for "response" text
 * that cannot be parsed. It copies the four fields on code 200 and records error_code and
 * error_msg otherwise. The JSON form copies the fields directly, and any missing key becomes 0 or
 * "".
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class ShortCutsData extends ResponseData {
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    private static final String KEY_HASH = "hash";
    private static final String KEY_DATELINE = "dateline";

    private int type;
    private int value;

    private String hash;
    private long dateline;

    public ShortCutsData(){
        super();
    }

    /**
     * Sets the four fields directly without touching the response code or error fields.
     */
    public ShortCutsData(int type,int value,String hash,long dateline){
        this.type=type;
        this.value=value;
        this.hash=hash;
        this.dateline=dateline;
    }

    public static ShortCutsData create(Bundle result)
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(result.getString("response"));
        }
        catch (Exception e)
        {
        }
        if(jsonObject==null){
            return null;
        }
        ShortCutsData shortCutsData=new ShortCutsData();
        int code = result.getInt("code");
        shortCutsData.setCode(code);
        if (code == 200)
        {
            shortCutsData.setType(jsonObject.optInt(KEY_TYPE));
            shortCutsData.setValue(jsonObject.optInt(KEY_VALUE));
            shortCutsData.setHash(jsonObject.optString(KEY_HASH));
            shortCutsData.setDateline(jsonObject.optLong(KEY_DATELINE));
        }
        else
        {
            shortCutsData.setErrorCode(jsonObject.optInt("error_code"));
            shortCutsData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return shortCutsData;
    }

    /**
     * Reads an item that carries no status code, so only the four data fields are filled. A null
     * object gives null.
     */
    public static ShortCutsData create(JSONObject jsonObject)
    {
        if(jsonObject==null){
            return null;
        }
        ShortCutsData shortCutsData=new ShortCutsData();
        shortCutsData.setType(jsonObject.optInt(KEY_TYPE));
        shortCutsData.setValue(jsonObject.optInt(KEY_VALUE));
        shortCutsData.setHash(jsonObject.optString(KEY_HASH));
        shortCutsData.setDateline(jsonObject.optLong(KEY_DATELINE));
        return shortCutsData;
    }

    public int getType(){
        return this.type;
    }

    public void setType(int type){
        this.type=type;
    }

    public int getValue(){
        return this.value;
    }

    public void setValue(int value){
        this.value=value;
    }

    public String getHash(){
        return this.hash;
    }

    public void setHash(String hash){
        this.hash=hash;
    }

    /**
     * Boxes the stored primitive long, so the result is never null.
     */
    public Long getDateline(){
        return this.dateline;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException.
     */
    public void setDateline(Long dateline){
        this.dateline=dateline;
    }

}
