package com.Authentication;

/**
 * A way of signing in: its GUID and the credentials a new login status starts from.
 */
public class MINAuthenticationDefinition {

    public String authenticationDefinitionGUID;
    public String defaultUsername;
    public String defaultPassword;
}
