/*
 * Builds an account profile from a server reply held in a Bundle. create parses the "response"
 * JSON string and reads the status from the Bundle's "code" int. On 200 it fills the profile
 * fields; on any other code it keeps only the error code and message from the body. Folder names
 * fall back to a string array from app resources when the reply has none, and the favourites
 * labels, edit-password flag and oauth list are set only when their sections are present. Callers
 * must check for a null result and getCode before reading profile fields.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfoData {

    /**
     * JSON keys of the reply; the two error keys are read only on the non-200 path and the rest
     * only on the 200 path.
     */
    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_EMAIL = "member_email";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_PHOTOURL = "avatar";
    private static final String KEY_MEMBER_PHONE = "member_phone";
    private static final String KEY_FAVOURITE_NAME = "favorite_names";
    private static final String KEY_YUNKU_COUNT = "yunku_count";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PRODUCT_NAME = "product_name";
    private static final String KEY_EDIT_PASSWORD = "edit_password";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_OAUTHS = "oauths";
    private static final String KEY_PROPERTY = "property";
    private static final String KEY_MEMBER_ACCOUNT = "member_account";

    /**
     * Status copied from the Bundle, not from the JSON body; Bundle.getInt gives 0 when "code" is
     * absent.
     */
    private int code;
    private int error_code;
    private String error_msg;
    //结果
    private int memberId = -1;
    private String email;
    private String memberName;
    private String photourl;
    private String memberPhone;
    /**
     * Folder names in the order of keys "1", "2", ...; never null after a 200 reply because of the
     * resource fallback.
     */
    private ArrayList<String> favourNamesList;
    private int yunkuCount;
    private int productId;
    private String productName;
    private boolean isEditPassword = false;
    /**
     * Stays null when the reply has no favorites array, so callers must null-check it; oauthList
     * below behaves the same way.
     */
    private LabelList favourites;
    private ArrayList<String> oauthList;
    private String memberAccount;


    /**
     * Returns null when the response string cannot be parsed as a JSON object; otherwise always
     * returns an object whose filled fields depend on code.
     */
    public static AccountInfoData create(Bundle b) {

        JSONObject jResponse = null;

        // Any exception while parsing leaves jResponse null, which the next check turns into a
        // null result.
        try {
            jResponse = new JSONObject(b.getString("response"));
        } catch (Exception e) {

        }

        if (jResponse == null) {
            return null;
        }

        AccountInfoData data = new AccountInfoData();

        int code = b.getInt("code");
        data.setCode(code);

        // optInt and optString give 0 and "" for missing keys, so absent fields take those
        // defaults instead of failing.
        if (code == 200) {
            data.setMemberId(jResponse.optInt(KEY_MEMBER_ID));
            data.setEmail(jResponse.optString(KEY_EMAIL));
            data.setMemberName(jResponse.optString(KEY_MEMBER_NAME));
            data.setMemberId(jResponse.optInt(KEY_MEMBER_ID));
            data.setPhotourl(jResponse.optString(KEY_PHOTOURL));
            data.setMemberPhone(jResponse.optString(KEY_MEMBER_PHONE));
            data.setYunkuCount(jResponse.optInt(KEY_YUNKU_COUNT));
            data.setProductId(jResponse.optInt(KEY_PRODUCT_ID));
            data.setProductName(jResponse.optString(KEY_PRODUCT_NAME));
            data.setMemberAccount(jResponse.optString(KEY_MEMBER_ACCOUNT));

            // optJSONObject gives null both for a missing key and for a value that is not an
            // object, and either case takes the resource fallback.
            JSONObject jFavourName = jResponse.optJSONObject(KEY_FAVOURITE_NAME);
            ArrayList<String> favourNamesList = new ArrayList<>();
            if (jFavourName != null) {
                // keys are 1-based
                for (int i = 0; i < jFavourName.length(); i++) {
                    // Keys are read from "1" up to the object's size, so {"1":"Work","2":"Home"}
                    // gives [Work, Home]; with {"1":"A","3":"B"} the size is 2, key "2" yields ""
                    // and "3" is never read.
                    int index = i + 1;
                    favourNamesList.add(jFavourName.optString("" + index));
                }
            } else {
                // Needs the application instance to be running, since the default names come from
                // its resources.
                String[] names = GKApplication.getInstance().getResources().getStringArray(R.array.yk_user_default_favorite_name_array);
                for (int i = 0; i < names.length; i++) {
                    favourNamesList.add(names[i]);
                }
            }

            data.setFavourNamesList(favourNamesList);

            // Each element becomes a Label carrying name, id, type and color; fields missing from
            // an element take the optString and optInt defaults.
            JSONArray array = jResponse.optJSONArray(KEY_FAVORITES);

            if(array != null) {
                int size = array.length();
                ArrayList<Label> labelArrayList = new ArrayList<>();
                Label label;

                for(int i = 0; i < size; i++) {
                    JSONObject object = array.optJSONObject(i);
                    String name = object.optString("name");
                    int id = object.optInt("id");
                    int type = object.optInt("type");
                    String color = object.optString("color");
                    label = new Label();
                    label.setId(id);
                    label.setName(name);
                    label.setType(type);
                    label.setColor(color);
                    labelArrayList.add(label);
                }

                // Set only when the array exists; an empty array still yields a LabelList with no
                // labels.
                LabelList labelList = new LabelList();
                labelList.setLabels(labelArrayList);
                data.setFavourites(labelList);
            }

            JSONObject property = jResponse.optJSONObject(KEY_PROPERTY);

            if(property != null) {
                // Only the value 1 means the password may be edited; 0, a missing key or any other
                // number leaves the flag false.
                int editPassword = property.optInt(KEY_EDIT_PASSWORD);
                data.setEditPassword(editPassword == 1);
            }

            JSONArray oauthArray = jResponse.optJSONArray(KEY_OAUTHS);

            if(oauthArray != null){
                int length = oauthArray.length();
                ArrayList<String> oauthList = new ArrayList<>();
                for(int i = 0; i < length; i++){
                    // Each element is taken as text, so a numeric element is stored in its string
                    // form.
                    oauthList.add(oauthArray.optString(i));
                }

                data.setOauthList(oauthList);
            }

        } else {
            // On an error reply every profile field keeps its default, including memberId of -1.
            data.setErrorCode(jResponse.optInt(KEY_ERRORCODE));
            data.setErrorMsg(jResponse.optString(KEY_ERRORMSG));
        }
        return data;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return error_code;
    }

    public void setErrorCode(int error_code) {
        this.error_code = error_code;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrorMsg(String error_msg) {
        this.error_msg = error_msg;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public ArrayList<String> getFavourNamesList() {
        return favourNamesList;
    }

    public void setFavourNamesList(ArrayList<String> favourNamesList) {
        this.favourNamesList = favourNamesList;
    }

    public int getYunkuCount() {
        return yunkuCount;
    }

    public void setYunkuCount(int yunkuCount) {
        this.yunkuCount = yunkuCount;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEditPassword() {
        return isEditPassword;
    }

    public void setEditPassword(boolean editPassword) {
        isEditPassword = editPassword;
    }

    public LabelList getFavourites() {
        return favourites;
    }

    public void setFavourites(LabelList favourites) {
        this.favourites = favourites;
    }

    public ArrayList<String> getOauthList() {
        return oauthList;
    }

    public void setOauthList(ArrayList<String> oauthList) {
        this.oauthList = oauthList;
    }

    public String getMemberAccount() {
        return memberAccount;
    }

    public void setMemberAccount(String memberAccount) {
        this.memberAccount = memberAccount;
    }
}
