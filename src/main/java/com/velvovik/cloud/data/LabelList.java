/*
 * Parses a response Bundle into a list of labels. A null bundle or an unparseable "response" gives
 * null. Code 200 reads each element of the "list" array into a Label, and any other code records
 * error_code and error_msg. On every non-null path, labels is a list, empty when there is nothing
 * to show.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class LabelList extends ResponseData {
    private ArrayList<Label> labels;

    public LabelList(){

    }

    public static LabelList fromBundle(Bundle bundle){
        JSONObject json=null;
        try{
            json=new JSONObject(bundle.getString("response"));
        }catch (Exception e){}

        if(json==null){
            return null;
        }

        LabelList labelList=new LabelList();
        int code=bundle.getInt("code");
        labelList.setCode(code);
        if(code==200){
            JSONArray jArray=json.optJSONArray("list");

            // A missing or empty array and the error branch both give an empty list rather than
            // null.
            if(jArray!=null && jArray.length()>0){
                ArrayList<Label> labels=new ArrayList<Label>();
                for(int i=0;i<jArray.length();i++){
                    // Each element must be a JSON object, because the cast throws
                    // ClassCastException for any other value. Weight is not read, so each Label
                    // here has weight 0.
                    JSONObject jTmp=(JSONObject) jArray.opt(i);
                    int id = jTmp.optInt("id");
                    int type = jTmp.optInt("type");
                    String color = jTmp.optString("color");
                    String name = jTmp.optString("name");
                    Label label=new Label();
                    label.setId(id);
                    label.setType(type);
                    label.setColor(color);
                    label.setName(name);
                    labels.add(label);
                }
                labelList.setLabels(labels);
            }
            else{
                labelList.setLabels(new ArrayList<Label>());
            }
        }
        else{
            labelList.setErrorCode(json.optInt("error_code"));
            labelList.setErrorMsg(json.optString("error_msg"));
            labelList.setLabels(new ArrayList<Label>());
        }

        return labelList;
    }

    public ArrayList<Label> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<Label> labels) {
        this.labels = labels;
    }

}
