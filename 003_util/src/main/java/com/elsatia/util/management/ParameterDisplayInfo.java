package com.elsatia.util.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
 * Indicates display name and optional name override
 * for parameters of management bean methods.
 * <p>
 * This annotation is simply a marker for {@link DescriptorKey} for
 * the <em>description</em> and <em>name</em> fields.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterDisplayInfo
{
    /**
     * Display name, description or localization key.
     *
     * @return
     *          descriptive name, description or localization key
     */
    @DescriptorKey(ManagementUtil.DESCRIPTION_FIELD)
    String value();

    /**
     * Optional parameter name override.
     *
     * @return
     *          parameter name
     * @see ManagementUtil#NAME_FIELD
     */
    @DescriptorKey(ManagementUtil.NAME_FIELD)
    String name() default "";
}
