package com.elsatia.util.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
 * Indicates display name for elements of management beans
 * (attributes, methods, parameters, etc.).
 * <p>
 * This annotation is simply a marker for {@link DescriptorKey} for the
 * <em>description</em> field.
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayInfo
{
    /**
     * Display name, description or localization key.
     *
     * @return
     *          descriptive name, description or localization key
     */
    @DescriptorKey(ManagementUtil.DESCRIPTION_FIELD)
    String value();
}
