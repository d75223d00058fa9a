package com.elsatia.util.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;
import javax.management.MBeanOperationInfo;

/**
 * Indicates display name and impact for operations
 * of management beans.
 * <p>
 * This annotation is simply a marker for {@link DescriptorKey} for the
 * <em>description</em> and <em>impact</em> fields.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperationDisplayInfo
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
     * The impact of the operation. The values are as defined in
     * {@link MBeanOperationInfo#INFO} (0),
     * {@link MBeanOperationInfo#ACTION} (1),
     * {@link MBeanOperationInfo#ACTION_INFO} (2),
     * {@link MBeanOperationInfo#UNKNOWN} (3).
     *
     * @return
     *          operation impact
     */
    @DescriptorKey(ManagementUtil.IMPACT_FIELD)
    int impact() default MBeanOperationInfo.UNKNOWN;
}
