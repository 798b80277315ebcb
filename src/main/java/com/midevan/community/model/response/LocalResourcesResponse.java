/*
 * Declares an empty response type with no fields, methods or parsing.
 */
package com.midevan.community.model.response;

public class LocalResourcesResponse {
}
