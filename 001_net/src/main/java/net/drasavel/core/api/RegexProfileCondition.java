/*
 * Spring condition behind RegexProfile. It joins the annotation's patterns into one alternation
 * and accepts the bean when any active profile matches it.
 */
package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

/**
 * @see RegexProfile
 */
class RegexProfileCondition implements Condition {
    @Override
    public boolean matches(@NotNull ConditionContext conditionContext, @NotNull AnnotatedTypeMetadata annotatedTypeMetadata) {
        MultiValueMap<String, Object> attributes = annotatedTypeMetadata.getAllAnnotationAttributes(RegexProfile.class.getName());

        if (attributes != null) {
            // Only the first attribute value is used. String.matches needs a whole-string match,
            // so {"dev.*", "test"} becomes "dev.*|test", which accepts "dev-eu" and "test" but not
            // "mytest".
            String regular = String.join("|", (String[]) attributes.get("value").get(0));

            for (String activeProfile : conditionContext.getEnvironment().getActiveProfiles()) {
                if (activeProfile.matches(regular)) {
                    return true;
                }
            }
        }

        // The result is false when there is no annotation or no active profile. Default profiles
        // are not consulted.
        return false;
    }
}
