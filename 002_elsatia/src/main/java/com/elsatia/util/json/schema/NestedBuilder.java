/*
 * Child builder whose finish returns the parent P, so chaining resumes there.
 */
package com.elsatia.util.json.schema;

public interface NestedBuilder<P extends NestingBuilder> {
    P finish();
}
