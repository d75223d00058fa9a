package com.elsatia.connector.api;

/**
 * Kind of content an object definition takes in or gives out.
 */
public enum ContentType {
    /** no content */
    NONE,
    /** JSON content, described by a JSON schema */
    JSON
}
