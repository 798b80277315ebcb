package com.midevan.community.model.response;

/**
 * The answer to toggle_like. Nothing in it is read.
 */
public class ToggleResponse {
}
