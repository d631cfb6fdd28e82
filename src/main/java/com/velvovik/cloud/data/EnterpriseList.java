/*
 * Turns a response Bundle into a list of EnterpriseInfo. The "response" string is parsed as a JSON
 * object and the "code" int is stored. On code 200, each entry of the "list" array is converted. A
 * null bundle or an unparseable response gives null, and on any other code the list stays null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class EnterpriseList extends ResponseData {

    private ArrayList<EnterpriseInfo> enterprises;

    public EnterpriseList(){
    }

    public static EnterpriseList fromBundle(Bundle bundle){
        JSONObject json=null;
        try{
            json=new JSONObject(bundle.getString("response"));
        }catch (Exception e){}

        if(json==null){
            return null;
        }

        EnterpriseList el=new EnterpriseList();
        int code=bundle.getInt("code");
        el.setCode(code);
        // The list is filled only on 200. A missing "list" array gives an empty list, and elements
        // that are not JSON objects are dropped because fromJson returns null for them.
        if(code==200){
            JSONArray jArray=json.optJSONArray("list");

            if(jArray!=null){
                ArrayList<EnterpriseInfo> entList=new ArrayList<EnterpriseInfo>();
                for(int i=0;i<jArray.length();i++){
                    EnterpriseInfo info=EnterpriseInfo.fromJson(jArray.optJSONObject(i));
                    if(info!=null)
                        entList.add(info);
                }
                el.setEnterprises(entList);
            }
            else{
                el.setEnterprises(new ArrayList<EnterpriseInfo>());
            }
        }

        return el;
    }

    public ArrayList<EnterpriseInfo> getEnterprises() {
        return enterprises;
    }

    public void setEnterprises(ArrayList<EnterpriseInfo> enterprises) {
        this.enterprises = enterprises;
    }

}
