/*
 * Sends the init request body through the given request and reply pipes, and the reply is parsed
 * into InitResponse, with the main-thread handler passed on to PwCommand.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

/**
 * The "init" request. The server answers with one "init" reply that carries the replies to all
 * sub-actions, so the plain action name matching of PwCommand applies.
 */
public class InitCommand extends PwCommand<InitResponse> {

    public InitCommand(PwRequestPipe pwRequestPipe, PwResponsePipe pwResponsePipe,
                       PwCommandBody pwCommandBody, Handler mainThreadHandler) {
        // InitResponse.class tells the base class which type the reply is parsed into.
        super(pwRequestPipe, pwResponsePipe, pwCommandBody, InitResponse.class, mainThreadHandler);
    }
}
