/*
 * Holds where and under which id to answer a guest's request. Each subclass's send supplies the
 * transport and can use convertEnumToString for the word.
 */
package com.teltetix.quattropod.hostcontrol;

/**
 * A guest's stream request waiting for the host's answer: whom to answer and under which RPC id.
 */
public abstract class BaseStampedEnvelope {
    public enum REPLY {
        ALLOW,
        DENY,
        FULLSCREEN
    }

    protected final String replyTo;
    protected final int replyId;

    public BaseStampedEnvelope(String replyTo, int replyId) {
        this.replyTo = replyTo;
        this.replyId = replyId;
    }

    public int getReplyId() {
        return replyId;
    }

    public abstract void send(REPLY reply);

    /** The word the receiver reads in an answer. */
    protected String convertEnumToString(REPLY reply) {
        switch (reply) {
            case ALLOW:
                return "allow";
            case FULLSCREEN:
                return "fullscreen";
            // Only DENY reaches this branch, since the other two constants have their own cases.
            default:
                return "deny";
        }
    }
}
