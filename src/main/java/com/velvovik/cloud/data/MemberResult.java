/*
 * Wraps a member id and name parsed from a JSON object, together with the error_code and error_msg
 * from that same object. Null input gives null, and missing keys give 0 or "".
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class MemberResult extends ResponseData{
    private int memberId;
    private String memberName;
    
    public MemberResult(){
        
    }

    public void setMemberId(int memberId){
        this.memberId=memberId;
    }
    
    public void setMemberName(String memberName){
        this.memberName=memberName;
    }

    public String getMemberName(){
        return memberName;
    }

    /**
     * Both the member fields and the error fields are read on every call, since no status code
     * selects between them.
     */
    public static MemberResult fromJson(JSONObject json){
        if(json==null){
            return null;
        }

        MemberResult memberResult=new MemberResult();
        
        memberResult.setMemberId(json.optInt("member_id"));
        memberResult.setMemberName(json.optString("member_name"));
        memberResult.setErrorCode(json.optInt("error_code"));
        memberResult.setErrorMsg(json.optString("error_msg"));
        
        return memberResult;
    }
}
