/*
 * Holds one signed attestation string, set through its only setter.
 */
package com.valdator.rdservice;

public class JWSRequest {

    public void setSignedAttestation(String signedAttestation) {
        this.signedAttestation = signedAttestation;
    }

    private String signedAttestation;


}
