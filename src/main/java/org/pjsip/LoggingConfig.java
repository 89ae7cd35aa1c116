/*
 * Mutable holder for logging settings: a console level, a general level, two integer flag fields,
 * a log file name and a switch for logging every SIP message. Setters store values unchecked.
 */
package org.pjsip;

public class LoggingConfig {

    //LOG控制台输出
    private int consoleLevel = 4;
    private int decor;
    /**
     * level and consoleLevel default independently to 5 and 4, and neither setter adjusts the
     * other.
     */
    private int level = 5;
    private int logFileFlags;
    /**
     * Starts null, since no default file name is assigned.
     */
    private String logFileName;
    //是否需要打印所有的SIP消息
    private boolean msgLogging = true;

    public int getConsoleLevel() {
        return consoleLevel;
    }

    public void setConsoleLevel(int consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public int getDecor() {
        return decor;
    }

    public void setDecor(int decor) {
        this.decor = decor;
    }

    public int getLevel() {
        return level;
    }

    //设置log输出等级
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLogFileFlags() {
        return logFileFlags;
    }

    public void setLogFileFlags(int logFileFlags) {
        this.logFileFlags = logFileFlags;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public boolean getMsgLogging() {
        return msgLogging;
    }

    public void setMsgLogging(boolean msgLogging) {
        this.msgLogging = msgLogging;
    }
}
