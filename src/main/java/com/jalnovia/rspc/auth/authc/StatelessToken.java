/*
 * Carries a username, the request fields and the client's digest into Shiro; StatelessRealm
 * accepts only this token type and reads the "body" field of params to compute its own digest for
 * comparison.
 */
package com.jalnovia.rspc.auth.authc;

import java.util.Map;

import org.apache.shiro.authc.AuthenticationToken;

public class StatelessToken implements AuthenticationToken {

    private String username;

    private Map<String, String> params;

    private String clientDigest;

    public StatelessToken(String username, Map<String, String> params, String clientDigest) {
        this.username = username;
        this.params = params;
        this.clientDigest = clientDigest;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return clientDigest;
    }
}
