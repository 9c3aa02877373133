// Stand-in for the Facebook sign-in SDK's access token: no registry serves it here. The stand-in
// never signs anyone in, so no token is ever made.
package com.facebook;

public class AccessToken {
}
