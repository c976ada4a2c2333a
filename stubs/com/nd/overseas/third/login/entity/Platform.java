// Stand-in for the sign-in SDK's third-party login platforms.
package com.nd.overseas.third.login.entity;

public enum Platform {
    GOOGLE,
    FACEBOOK,
    VK
}
