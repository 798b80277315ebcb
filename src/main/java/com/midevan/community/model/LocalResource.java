package com.midevan.community.model;

/**
 * A local resource as read from local_resources/search. Nothing reads its fields yet.
 */
public class LocalResource {
}
