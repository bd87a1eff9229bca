/*
 * Checks the values in one ConfigManager instance against limits declared by ConfigValidation
 * annotations on its fields, and reports findings through a Logger. validate reflects over
 * ConfigManager's declared fields, reads each annotated one from the held instance and hands it to
 * validateField, which yields at most one ValidationResult per field. printResults then logs such
 * a list by level and ends with counts.
 */
package dev.synozo.neurolag.validation;

import dev.synozo.neurolag.ConfigManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Validates configuration values.
 * Reports warnings and errors for invalid configuration values.
 */
public class ConfigValidator {
    
    /**
     * One finding; message already contains the field name, so printResults logs only message.
     */
    public record ValidationResult(
        ValidationLevel level, 
        String field, 
        String message
    ) {}
    
    public enum ValidationLevel {
        WARNING,
        ERROR
    }
    
    private final Logger logger;
    /**
     * Only the field values come from this object; the field list comes from the ConfigManager
     * class itself, not from the runtime type.
     */
    private final ConfigManager config;
    
    public ConfigValidator(Logger logger, ConfigManager config) {
        this.logger = logger;
        this.config = config;
    }
    
    /**
     * Validates all configuration values.
     * @return List of validation results
     */
    public List<ValidationResult> validate() {
        List<ValidationResult> results = new ArrayList<>();
        
        // Use reflection to find validated fields
        for (Field field : ConfigManager.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigValidation.class)) {
                try {
                    // Lets private fields be read; a field that still throws
                    // IllegalAccessException is logged and skipped, and the loop continues.
                    field.setAccessible(true);
                    Object value = field.get(config);
                    
                    ConfigValidation annotation = field.getAnnotation(ConfigValidation.class);
                    ValidationResult result = validateField(field, value, annotation);
                    
                    // A null result means the field passed or was optional and absent, so only
                    // findings are collected.
                    if (result != null) {
                        results.add(result);
                    }
                } catch (IllegalAccessException e) {
                    logger.warning("[ConfigValidator] Cannot access field: " + field.getName());
                }
            }
        }
        
        return results;
    }
    
    /**
     * Checks run in a fixed order and the first that fails returns: missing required, below min,
     * above max, then near boundary, so a value below min never also yields a warning.
     */
    private ValidationResult validateField(Field field, Object value, ConfigValidation annotation) {
        String fieldName = field.getName();
        
        // Check required
        if (annotation.required() && value == null) {
            return new ValidationResult(
                ValidationLevel.ERROR, 
                fieldName, 
                "Required field is missing: " + fieldName
            );
        }
        
        if (value == null) {
            return null;
        }
        
        // Check numeric range
        if (value instanceof Number numValue) {
            // Every Number type is compared as a double; a non-null value of any other type gets
            // no result.
            double doubleValue = numValue.doubleValue();
            
            if (doubleValue < annotation.min()) {
                // A non-empty annotation message replaces the default text but is appended after
                // the generated detail, which prints both numbers to two decimals.
                String msg = annotation.message().isEmpty() 
                    ? "Value is below minimum" 
                    : annotation.message();
                return new ValidationResult(
                    ValidationLevel.ERROR,
                    fieldName,
                    String.format("%s is below minimum (%.2f < %.2f): %s", 
                        fieldName, doubleValue, annotation.min(), msg)
                );
            }
            
            if (doubleValue > annotation.max()) {
                String msg = annotation.message().isEmpty() 
                    ? "Value is above maximum" 
                    : annotation.message();
                return new ValidationResult(
                    ValidationLevel.ERROR,
                    fieldName,
                    String.format("%s is above maximum (%.2f > %.2f): %s", 
                        fieldName, doubleValue, annotation.max(), msg)
                );
            }
            
            // Warn if near boundary
            if (annotation.warnAtBoundary()) {
                // The zone is a ten percent margin taken as multiples of the limits: with min 10
                // and max 100, 11 is flagged (11 <= 11.0) and so is 90 (90 >= 90.0), while 50 is
                // not.
                if (doubleValue <= annotation.min() * 1.1 || doubleValue >= annotation.max() * 0.9) {
                    String msg = annotation.message().isEmpty() 
                        ? "Value is near boundary" 
                        : annotation.message();
                    return new ValidationResult(
                        ValidationLevel.WARNING,
                        fieldName,
                        String.format("%s is near boundary (%.2f): %s", fieldName, doubleValue, msg)
                    );
                }
            }
        }
        
        return null;
    }
    
    /**
     * Logs validation results.
     */
    public void printResults(List<ValidationResult> results) {
        // An empty list logs one all-valid line and returns, so no zero-count summary follows.
        if (results.isEmpty()) {
            logger.info("[ConfigValidator] All configuration values are valid.");
            return;
        }
        
        int errors = 0;
        int warnings = 0;
        
        for (ValidationResult result : results) {
            if (result.level() == ValidationLevel.ERROR) {
                logger.severe("[ConfigValidator] " + result.message());
                errors++;
            } else {
                logger.warning("[ConfigValidator] " + result.message());
                warnings++;
            }
        }
        
        logger.info(String.format("[ConfigValidator] Validation complete: %d errors, %d warnings", 
            errors, warnings));
    }
}
