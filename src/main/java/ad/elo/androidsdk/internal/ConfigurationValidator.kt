/*
 * Checks an EloConfiguration's publisher and ad unit IDs and returns every problem found as a list
 * instead of throwing.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloConfiguration

/**
 * Validates SDK configuration for common mistakes.
 */
public object ConfigurationValidator {
    /**
     * Validate the given configuration and return a list of issues.
     * An empty list means the configuration is valid.
     */
    public fun validate(config: EloConfiguration): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        // isBlank treats both "" and whitespace-only values such as "  " as blank; both checks
        // always run, so two issues can be reported together.
        if (config.elo.publisherId.isBlank()) issues.add(ValidationIssue("publisherId is empty or blank"))
        if (config.elo.adUnitId.isBlank()) issues.add(ValidationIssue("adUnitId is empty or blank"))
        return issues
    }
}
