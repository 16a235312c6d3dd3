/*
 * Contract for checking a login token against a Shiro configuration.
 */
package com.jalnovia.rspc.auth.authc;

public interface Authenticate {

    public boolean authc(String token, String shiroConf);

}
