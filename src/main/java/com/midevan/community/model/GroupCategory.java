package com.midevan.community.model;

/**
 * A group category as read from the server under "group_category". Nothing reads its fields yet.
 */
public class GroupCategory {
}
