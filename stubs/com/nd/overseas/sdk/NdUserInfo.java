// Stand-in for the sign-in SDK's signed-in user; never created, as nobody signs in.
package com.nd.overseas.sdk;

public class NdUserInfo {
}
