package com.zenvavan.glocomgo.pw;

public interface ResponsePipe {
    void registerListener(PwResponseListener telnetListener);
    void unregisterListener(PwResponseListener telnetListener);
}
