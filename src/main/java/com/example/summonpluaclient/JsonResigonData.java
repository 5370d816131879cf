/*
 * Holds one parsed account-server answer: a status code, a message and, under data, a session id
 * with the stored ID card number, readable through getters only.
 */
package com.example.summonpluaclient;

public class JsonResigonData {
    private int status;
    private String msg;
    private UserData data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public UserData getData() {
        return data;
    }

    public static class UserData {
        private String sid;
        private String idCard;

        public String getSid() {
            return sid;
        }

        public String getIdCard() {
            return idCard;
        }
    }
}
