package com.elsatia.util.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
 * Indicates ranges for parameters of management bean methods.
 * <p>
 * At least <code>defaultValue</code> should be specified.
 * All values expressed as strings.
 * <p>
 * Specifies the <code>defaultValue</code>, <code>legalValues</code>,
 * <code>minValue</code>, and <code>maxValue</code> descriptor
 * fields of the annotated element. In case of methods, this
 * refers to return value of the methods.
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RangeInfo
{
    /**
     * Default value.
     *
     * @return
     *          string representation of the default value
     */
    @DescriptorKey("defaultValue")
    String defaultValue();

    /**
     * Minimum value.
     * 
     * @return
     *          string representation of the minimum value
     */
    @DescriptorKey("minValue")
    String minValue() default "";

    /**
     * Maximum value.
     * 
     * @return
     *          string representation of the maximum value
     */
    @DescriptorKey("maxValue")
    String maxValue() default "";

    /**
     * Legal values (choice).
     * 
     * @return
     *          array of string representation of legal values
     */
    @DescriptorKey("legalValues")
    String[] legalValues() default {};
}
