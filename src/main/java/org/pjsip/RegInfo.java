/*
 * Carries a registration callback result: a nested CbParam with status code, reason, expiration,
 * contact data and an unregister flag, plus a renew flag on the outer object. Both levels are
 * plain mutable holders. Their toString output nests, so logging a RegInfo also prints the CbParam
 * and its contact list.
 */
package org.pjsip;

import java.util.ArrayList;

public class RegInfo {

    /**
     * Null until setCbParam is called, and toString then prints the word null in its place.
     */
    private CbParam cbParam;
    //是否重新注册
    private boolean renew;

    public CbParam getCbParam() {
        return cbParam;
    }

    public void setCbParam(CbParam cbParam) {
        this.cbParam = cbParam;
    }

    public boolean isRenew() {
        return renew;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    @Override
    public String toString() {
        // The concatenation calls cbParam.toString, which prints contactHeaders through
        // ArrayList.toString and so through each ContactHeader's own toString.
        return "RegInfo{" +
                "cbParam=" + cbParam +
                ", renew=" + renew +
                '}';
    }

    /**
     * register_callback
     */
    public static class CbParam {
        /**
         * 收到的register状态码
         */
        private int code;
        /**
         * Contact信息个数
         */
        private int contactCount;
        /**
         * contact header chain
         */
        private ArrayList<ContactHeader> contactHeaders;
        /**
         * register过期时间
         */
        private int expiration;
        /**
         * 收到register回复
         */
        private String reason;
        /**
         * register状态
         */
        private int status;
        /**
         * 是否是unregister
         */
        private boolean unReg;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public int getContactCount() {
            return contactCount;
        }

        /**
         * contactCount is stored separately from contactHeaders, and nothing here keeps it equal
         * to contactHeaders.size(), so readers should not assume the two match.
         */
        public void setContactCount(int contactCount) {
            this.contactCount = contactCount;
        }

        public ArrayList<ContactHeader> getContactHeaders() {
            return contactHeaders;
        }

        /**
         * Stores the caller's list itself, and the field stays null until this setter runs.
         */
        public void setContactHeaders(ArrayList<ContactHeader> contactHeaders) {
            this.contactHeaders = contactHeaders;
        }

        public int getExpiration() {
            return expiration;
        }

        public void setExpiration(int expiration) {
            this.expiration = expiration;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public boolean isUnReg() {
            return unReg;
        }

        /**
         * unReg is independent of code and status here; setting one does not change the others.
         */
        public void setUnReg(boolean unReg) {
            this.unReg = unReg;
        }

        @Override
        public String toString() {
            return "CbParam{" +
                    "code=" + code +
                    ", status='" + status + '\'' +
                    ", reason='" + reason + '\'' +
                    ", expiration=" + expiration +
                    ", contactCount=" + contactCount +
                    ", unReg=" + unReg +
                    ", contactHeaders=" + contactHeaders +
                    '}';
        }
    }
}
