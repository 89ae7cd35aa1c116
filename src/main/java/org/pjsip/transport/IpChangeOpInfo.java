/*
 * Carries the details of one IP change step as up to five independent records: a listener restart
 * keyed by transport id, plus account-level transport shutdown, contact update, call hangup and
 * call re-invite. Each record is a plain nested bean, and the outer object only holds references
 * to them. All five start as null, and nothing limits how many are set at once, so a caller can
 * tell which steps are filled in by which getters return non-null. toString gives a one-line dump
 * of the whole set for logging.
 */
package org.pjsip.transport;

/**
 * Information about an IP change operation.
 */
public class IpChangeOpInfo
{
    /**
     * Each of these five references stays null until its setter is called; setters store the given
     * object itself, so later changes made to that record through another reference show through
     * here too.
     */
    private ListenerRestartInfo listenerRestartInfo;
    private AccountShutdownTransportInfo accountShutdownTransportInfo;
    private AccountUpdateContactInfo accountUpdateContactInfo;
    private AccountHangupCallsInfo accountHangupCallsInfo;
    private AccountReinviteCallsInfo accountReinviteCallsInfo;

    public IpChangeOpInfo()
    {
    }

    public ListenerRestartInfo getListenerRestartInfo()
    {
        return listenerRestartInfo;
    }

    public void setListenerRestartInfo(final ListenerRestartInfo listenerRestartInfo)
    {
        this.listenerRestartInfo = listenerRestartInfo;
    }

    public AccountShutdownTransportInfo getAccountShutdownTransportInfo()
    {
        return accountShutdownTransportInfo;
    }

    public void setAccountShutdownTransportInfo(
            final AccountShutdownTransportInfo accountShutdownTransportInfo)
    {
        this.accountShutdownTransportInfo = accountShutdownTransportInfo;
    }

    public AccountUpdateContactInfo getAccountUpdateContactInfo()
    {
        return accountUpdateContactInfo;
    }

    public void setAccountUpdateContactInfo(
            final AccountUpdateContactInfo accountUpdateContactInfo)
    {
        this.accountUpdateContactInfo = accountUpdateContactInfo;
    }

    public AccountHangupCallsInfo getAccountHangupCallsInfo()
    {
        return accountHangupCallsInfo;
    }

    public void setAccountHangupCallsInfo(
            final AccountHangupCallsInfo accountHangupCallsInfo)
    {
        this.accountHangupCallsInfo = accountHangupCallsInfo;
    }

    public AccountReinviteCallsInfo getAccountReinviteCallsInfo()
    {
        return accountReinviteCallsInfo;
    }

    public void setAccountReinviteCallsInfo(
            final AccountReinviteCallsInfo accountReinviteCallsInfo)
    {
        this.accountReinviteCallsInfo = accountReinviteCallsInfo;
    }

    @Override
    public String toString()
    {
        // Unset records appear as the text null, because string concatenation turns a null
        // reference into "null"; set records are rendered by their own toString, for example
        // listenerRestartInfo=ListenerRestartInfo{transportId=3}.
        return "IpChangeOpInfo{" +
                "listenerRestartInfo=" + listenerRestartInfo +
                ", accountShutdownTransportInfo=" + accountShutdownTransportInfo +
                ", accountUpdateContactInfo=" + accountUpdateContactInfo +
                ", accountHangupCallsInfo=" + accountHangupCallsInfo +
                ", accountReinviteCallsInfo=" + accountReinviteCallsInfo +
                '}';
    }

    /**
     * Names the transport whose listener is restarted; transportId is package-private, so code in
     * this package can read or write it without the accessors, and it defaults to 0 with no range
     * check.
     */
    public static class ListenerRestartInfo
    {
        int transportId;

        public ListenerRestartInfo()
        {
        }

        public int getTransportId()
        {
            return transportId;
        }

        public void setTransportId(final int transportId)
        {
            this.transportId = transportId;
        }

        @Override
        public String toString()
        {
            return "ListenerRestartInfo{" +
                    "transportId=" + transportId +
                    '}';
        }
    }

    /**
     * Same shape as the listener record but keyed by account id, which is also package-private and
     * defaults to 0.
     */
    public static class AccountShutdownTransportInfo
    {
        int accountId;
        public AccountShutdownTransportInfo()
        {
        }

        public int getAccountId()
        {
            return accountId;
        }

        public void setAccountId(final int accountId)
        {
            this.accountId = accountId;
        }

        @Override
        public String toString()
        {
            return "AccountShutdownTransportInfo{" +
                    "accountId=" + accountId +
                    '}';
        }
    }

    /**
     * Holds an account id plus two more int values, register and code, stored exactly as given
     * with no validation; all three default to 0 and are package-private.
     */
    public static class AccountUpdateContactInfo
    {
        int accountId;
        int register;
        int code;

        public AccountUpdateContactInfo()
        {

        }

        @Override
        public String toString()
        {
            return "AccountUpdateContactInfo{" +
                    "accountId=" + accountId +
                    ", register=" + register +
                    ", code=" + code +
                    '}';
        }

        public int getAccountId()
        {
            return accountId;
        }

        public void setAccountId(int accountId)
        {
            this.accountId = accountId;
        }

        public int getRegister()
        {
            return register;
        }

        public void setRegister(int register)
        {
            this.register = register;
        }

        public int getCode()
        {
            return code;
        }

        public void setCode(int code)
        {
            this.code = code;
        }
    }

    /**
     * Pairs a call id with its account id; unlike the records above, both fields are private, so
     * only the accessors reach them, and their default of 0 cannot be told apart from an id
     * explicitly set to 0.
     */
    public static class AccountHangupCallsInfo
    {
        private int callId;
        private int accountId;

        public AccountHangupCallsInfo()
        {
        }

        @Override
        public String toString()
        {
            return "AccountHangupCallsInfo{" +
                    "callId=" + callId +
                    ", accountId=" + accountId +
                    '}';
        }

        public int getCallId()
        {
            return callId;
        }

        public void setCallId(final int callId)
        {
            this.callId = callId;
        }

        public int getAccountId()
        {
            return accountId;
        }

        public void setAccountId(final int accountId)
        {
            this.accountId = accountId;
        }
    }

    /**
     * Has the same fields and rules as the hangup record; because they are separate types, both
     * can be set on one holder and toString labels them differently.
     */
    public static class AccountReinviteCallsInfo
    {
        private int callId;
        private int accountId;
        public AccountReinviteCallsInfo()
        {
        }

        public int getCallId()
        {
            return callId;
        }

        public void setCallId(final int callId)
        {
            this.callId = callId;
        }

        public int getAccountId()
        {
            return accountId;
        }

        public void setAccountId(final int accountId)
        {
            this.accountId = accountId;
        }

        @Override
        public String toString()
        {
            // Prints the call id before the account id, for example
            // AccountReinviteCallsInfo{callId=2, accountId=1}.
            return "AccountReinviteCallsInfo{" +
                    "callId=" + callId +
                    ", accountId=" + accountId +
                    '}';
        }
    }
}
