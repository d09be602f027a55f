/*
 * Produces one placeholder's replacement text from a resolution context.
 */
package org.bralevan.axomines.placeholders;

@FunctionalInterface
public interface PlaceholderResolver {
    String resolve(PlaceholderContext context);
}
