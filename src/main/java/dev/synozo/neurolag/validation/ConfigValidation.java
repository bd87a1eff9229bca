package dev.synozo.neurolag.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for validating configuration field values.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigValidation {
    /**
     * Minimum allowed value (inclusive).
     */
    double min() default Double.NEGATIVE_INFINITY;
    
    /**
     * Maximum allowed value (inclusive).
     */
    double max() default Double.POSITIVE_INFINITY;
    
    /**
     * Whether the field is required (cannot be null).
     */
    boolean required() default true;
    
    /**
     * Custom message appended to validation results.
     */
    String message() default "";
    
    /**
     * Whether to warn when a value lies near the min or max boundary.
     */
    boolean warnAtBoundary() default false;
}
