// Stand-in for the sign-in SDK's main login type.
package com.nd.overseas.sdk;

public enum MainLoginType {
    ACCOUNT
}
