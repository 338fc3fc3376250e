package com.fendabex.pkard.sdk;

/** Lets the app pick the client certificate for a host: 0 = authorized (choice set in out), 1 = not. */
public interface PKCertChoice {
    int clientCertificateRequestedForHost(String host, CertChoiceValue out);
}
