/*
 * One label parsed from a response Bundle or carried through a Parcel. fromBundle reads "response"
 * as a JSON object and "code" as an int. Code 200 fills the label fields, any other code fills the
 * error fields, and a null bundle or unparseable response gives null. Weight is never read from
 * JSON, so it stays 0 unless it is set directly or read from a Parcel.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class Label extends ResponseData implements Parcelable {
    private int id;
    private int type;
    private String color;
    private String name;
    private int weight;

    public Label(){

    }

    public static Label fromBundle(Bundle bundle){
        JSONObject json=null;
        try{
            json=new JSONObject(bundle.getString("response"));
        }catch (Exception e){}

        if(json==null){
            return null;
        }

        Label label=new Label();
        int code=bundle.getInt("code");
        label.setCode(code);
        // Either the label fields or the error fields are filled, never both; missing keys give 0
        // or an empty string.
        if(code==200){
            label.setId(json.optInt("id"));
            label.setType(json.optInt("type"));
            label.setName(json.optString("name"));
            label.setColor(json.optString("color"));
        }
        else{
            label.setErrorCode(json.optInt("error_code"));
            label.setErrorMsg(json.optString("error_msg"));
        }

        return label;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, color, type, name, weight. createFromParcel reads in the same order, so
     * both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(color);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(weight);
    }

    public static final Creator<Label> CREATOR = new Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel source) {
            // Rebuilds through the setters in write order. type has no getter in this class but
            // still survives the round trip.
            Label label = new Label();
            label.setId(source.readInt());
            label.setColor(source.readString());
            label.setType(source.readInt());
            label.setName(source.readString());
            label.setWeight(source.readInt());
            return label;
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };

}
