/*
 * Evaluates PreventProfile. It returns false, so the annotated element is not registered, when any
 * listed profile is active, and it returns true otherwise or when the annotation is absent.
 */
package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

class PreventProfileCondition implements Condition {

    @Override
    public boolean matches(@NotNull ConditionContext context, @NotNull AnnotatedTypeMetadata metadata) {
        MultiValueMap<String, Object> attributes = metadata.getAllAnnotationAttributes(PreventProfile.class.getName());
        if (attributes != null) {
            boolean regex = (boolean) attributes.get("regex").get(0);

            String[] values = (String[]) attributes.get("value").get(0);
            if (regex) {
                // Values are joined into one alternation, and each active profile must match it
                // entirely; for example {"dev", "test.*"} gives "dev|test.*", which "testing"
                // matches but "mydev" does not.
                String regular = String.join("|", values);

                for (String activeProfile : context.getEnvironment().getActiveProfiles()) {
                    if (activeProfile.matches(regular)) {
                        return false;
                    }
                }
            } else {
                for (String value : values) {
                    // Without regex, Spring's acceptsProfiles decides, and it also honours
                    // expressions such as "!prod".
                    if (context.getEnvironment().acceptsProfiles(value)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public PreventProfileCondition() {
    }
}
