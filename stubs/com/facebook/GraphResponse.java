// Stand-in for the Facebook SDK's profile response: no registry serves it here. Never made, since
// the request stand-in never answers.
package com.facebook;

public class GraphResponse {
}
