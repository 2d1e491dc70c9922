/*
 * Holds the answer of the verify call: one signature flag, read through isValidSignature.
 */
package com.valdator.rdservice;

public class Response {

    private boolean isValidSignature;

    public boolean isValidSignature(){
        return isValidSignature;
    }


}
