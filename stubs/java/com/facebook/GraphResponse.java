// Stand-in for the Facebook SDK (sign-in): the response handed beside the JSON object of a
// GraphRequest. The code reads nothing from it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
