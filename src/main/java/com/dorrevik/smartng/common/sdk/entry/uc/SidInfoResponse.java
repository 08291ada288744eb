/*
 * Maps a JSON reply made of an id, a state block with a numeric code and message, and a data block
 * with a ucid and nickname onto nested objects. The two inner classes are non-static, so each
 * instance belongs to an enclosing SidInfoResponse.
 */
package com.dorrevik.smartng.common.sdk.entry.uc;

public class SidInfoResponse {
    /**
     * Primitive, so it reads as 0 rather than null when never set.
     */
    long id;
    SidInfoResponseState state;
    SidInfoResponseData data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SidInfoResponseState getState() {
        return state;
    }

    public void setState(SidInfoResponseState state) {
        this.state = state;
    }

    public SidInfoResponseData getData() {
        return data;
    }

    public void setData(SidInfoResponseData data) {
        this.data = data;
    }

    public class SidInfoResponseState {
        /**
         * Primitive as well, so an unset code reads as 0 and cannot be told apart from an explicit
         * 0.
         */
        int code;
        String msg;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    public class SidInfoResponseData {
        private int ucid;
        private String nickName;

        public int getUcid() {
            return ucid;
        }

        public void setUcid(int ucid) {
            this.ucid = ucid;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }

}
