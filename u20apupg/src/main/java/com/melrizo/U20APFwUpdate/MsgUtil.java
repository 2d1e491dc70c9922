/*
 * Plain holder for an integer, a string and a time value.
 */
package com.melrizo.U20APFwUpdate;

public class MsgUtil {
    public int iMsg;
    public String sMsg;
    public long time;
    private boolean ready = false;
}
